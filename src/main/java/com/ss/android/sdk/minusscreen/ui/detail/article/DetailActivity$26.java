package com.ss.android.sdk.minusscreen.ui.detail.article;

import android.annotation.TargetApi;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.account.model.SpipeItem;

/**
 * Click handler for the "more" button: builds a popup menu with favor and dislike entries that
 * match the item's current state.
 */
class DetailActivity$26
  implements View.OnClickListener
{
  final SpipeItem item;
  final DetailActivity outer;

  DetailActivity$26(DetailActivity activity, SpipeItem spipeItem)
  {
    this.outer = activity;
    this.item = spipeItem;
  }

  @TargetApi(11)
  public void onClick(View view)
  {
    try
    {
      // A new PopupMenu is built on every click and replaces outer.moreMenu, so titles always
      // reflect the latest flags.
      this.outer.moreMenu = new PopupMenu(this.outer.appContext, this.outer.moreButton);
      this.outer.moreMenu.getMenuInflater().inflate(ResourceUtils.getInstance().getIdentifier("menu", "menu_detail"), this.outer.moreMenu.getMenu());
      this.outer.moreMenu.getMenu().setGroupVisible(ResourceUtils.getInstance().getIdentifier("id", "group_invisible"), true);
      // The inflated favor item is removed before re-adding it with a title chosen from
      // mUserRepin. This keeps a single menu_favor entry. Order 1 keeps its position within the
      // group.
      this.outer.moreMenu.getMenu().removeItem(ResourceUtils.getInstance().getIdentifier("id", "menu_favor"));
      this.outer.moreMenu.getMenu().add(ResourceUtils.getInstance().getIdentifier("id", "group_invisible"), ResourceUtils.getInstance().getIdentifier("id", "menu_favor"), 1, this.item.mUserRepin ? ResourceUtils.getInstance().getIdentifier("string", "detail_menu_unfavor") : ResourceUtils.getInstance().getIdentifier("string", "detail_menu_favor"));
      // Same for dislike: rebuilt at order 4 with a title chosen from mUserDislike.
      this.outer.moreMenu.getMenu().removeItem(ResourceUtils.getInstance().getIdentifier("id", "menu_dislike"));
      this.outer.moreMenu.getMenu().add(ResourceUtils.getInstance().getIdentifier("id", "group_invisible"), ResourceUtils.getInstance().getIdentifier("id", "menu_dislike"), 4, this.item.mUserDislike ? ResourceUtils.getInstance().getIdentifier("string", "detail_menu_undislike") : ResourceUtils.getInstance().getIdentifier("string", "detail_menu_dislike"));

      this.outer.moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
      {
        public boolean onMenuItemClick(MenuItem menuItem) {
			int id=menuItem.getItemId();
			
			// Every click returns true, including ids not matched here. Dislike is ignored when
			// articleController is null.
			if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_favor"))
				outer.handleFavorClick(null);
			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_share"))
				outer.trackArticleView();
			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_setting"))
				outer.showPreferences();
			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_dislike"))
			{if(outer.articleController!=null)outer.articleController.handleDislike();}
			else if(id==ResourceUtils.getInstance().getIdentifier("id", "menu_report"))
				outer.onActionShare();
			
			return true;
		}
        });
      this.outer.moreMenu.show();
    } catch (Throwable ignored) {
    }
  }
}
