package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.annotation.TargetApi;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.ss.android.common.util.ResourceUtils;

/**
 * Click handler for the lite "more" menu, offering only copy-link and open-in-browser.
 */
class DetailActivity$28
  implements View.OnClickListener
{
  final DetailActivity outer;

  DetailActivity$28(DetailActivity activity)
  {
    this.outer = activity;
  }

  @TargetApi(11)
  public void onClick(View view)
  {
    try
    {
      this.outer.moreMenu = new PopupMenu(this.outer.appContext, this.outer.moreButton);
      this.outer.moreMenu.getMenuInflater().inflate(ResourceUtils.getInstance().getIdentifier("menu", "menu_detail"), this.outer.moreMenu.getMenu());
      this.outer.moreMenu.getMenu().setGroupVisible(ResourceUtils.getInstance().getIdentifier("id", "group_lite"), true);
      this.outer.moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
      {
		public boolean onMenuItemClick(MenuItem menuItem) {
			int id=menuItem.getItemId();
			
			// The URL is resolved once per menu click and shared by both actions.
			String url=outer.getArticleUrl(outer.getArticle());
			
			if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_copylink"))
				outer.copyLink(url);
			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_browser"))
				DetailActivity.access$2600(outer, url);
			
			
			return true;
		}
	});
      this.outer.moreMenu.show();
    } catch (Exception ignored) {
    }
  }
}
