/*
 * Carries out the user actions on feed essay cards: opening the detail screen, sharing as plain
 * text through the system chooser, and adding or removing favorites. It also logs play, pause and
 * share events. The list type and category set by the owner choose the event labels, and the
 * category also travels to the detail screen and into the share event's extra JSON. openDetail
 * fills the AppData and SpipeData singletons with the chosen item before starting the detail
 * activity. Favorite removal goes to the optional list listener, and favoriting is forwarded
 * through a FavoriteShareHelper built once in the constructor.
 */
package com.ss.android.sdk.minusscreen.control;

import android.app.Activity;
import android.content.Intent;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.app.ArticleDiggBuryHelper;
import com.ss.android.sdk.article.base.app.CommentEventListener;
import com.ss.android.sdk.article.base.app.FavoriteShareHelper;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.detail.essay.EssayDetailActivity;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleListAdapter;
import com.ss.android.sdk.minusscreen.ui.feed.card.EssayItemViewHolder;

import org.json.JSONObject;

public class FeedItemActions implements EssayItemViewHolder.ItemActionListener {

	Activity activity;

	AppData settings;

	SpipeData accountManager;

	/**
	 * Empty until setCategory is called; an empty category counts as category-specific and adds no
	 * extra JSON to share events.
	 */
	private String category = "";

	/**
	 * Stays -1 until setListType is called; only list types 1, 2 and 3 produce play events.
	 */
	private int listType = -1;

	private int sourceId;

	private final boolean allowDetail;

	private ArticleListAdapter.ArticleActionListener mListener;

	private int requestCode = 0;

	ArticleCard currentItem;

	private boolean isDetail = false;

	private JSONObject extraJson;

	private ArticleDiggBuryHelper detailHelper;

  private String shareEvent;

  final FavoriteShareHelper dispatcher;

  ActiveStateHolder host;

	CommentEventListener articleActivity;

	public FeedItemActions(Activity activity, ArticleListAdapter.ArticleActionListener listener,
			ActiveStateHolder host, int sourceId, boolean allowDetail,
			boolean isDetail) {
		this.activity = activity;
		mListener = listener;
		this.host = host;
		settings = AppData.getInstance();
		accountManager = SpipeData.getInstance();
		this.sourceId = sourceId;
		dispatcher = new FavoriteShareHelper(activity, host, settings, true);
		this.allowDetail = allowDetail;
		detailHelper = new ArticleDiggBuryHelper(this.activity, AppData.getInstance(),
				null, null);
		this.isDetail = isDetail;
		// Detail screens use request code 200 and lists 201; shareEvent follows the same
		// detail-or-list choice.
		requestCode = this.isDetail ? 200 : 201;
		shareEvent= isDetail ? "detail_share" : "list_share";
		// articleActivity is non-null only when the hosting activity itself implements
		// CommentEventListener.
		if (this.activity instanceof CommentEventListener) {
			articleActivity = (CommentEventListener) this.activity;
		}else {
			articleActivity = null;
		}
	}

	public FeedItemActions(Activity activity, ActiveStateHolder host, int sourceId, boolean allowDetail,
			boolean isDetail) {
		this(activity, null, host, sourceId, allowDetail, isDetail);
	}

	/**
	 * Logs list_content with a label that joins the action prefix and the list location. Action 1
	 * with list type 1 and category __all__ gives play_gif_headline, and the default empty
	 * category gives play_gif_channel. An unknown action or list type logs nothing.
	 */
	public void reportPlayAction(int action) {
		String act = "";
		switch (action) {
			case 1:
				act = "play_gif_";
				break;
			case 0:
				act = "pause_";
				break;
			default:
				break;

		}
		if (StringUtils.isEmpty(act)) {
			return;
		}

		String loc = "";
		switch (listType) {
			case 1 :
				loc = isCategorySpecific() ? "channel" : "headline";
				break;
			case 2 :
				loc = "favor";
				break;
			case 3:
				loc = "search";
				break;
			default:
				break;
		}
		if (StringUtils.isEmpty(loc)) {
			return;
		}
		EventLogger.onEvent(activity, "list_content", act + loc);
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	private boolean isCategorySpecific() {
		return !"__all__".equals(category);
	}

  protected void reportShare(String mode)
  {
    if ((StringUtils.isEmpty(this.shareEvent)) || (this.activity == null))
      return;
    // Without a current item the event carries group id 0; shareItem sets the item before it
    // reports.
    long groupId = 0L;
    if (this.currentItem != null)
      groupId = this.currentItem.mGroupId;
    EventLogger.onEvent(this.activity, this.shareEvent, mode, groupId, 0L, getExtraJson());
  }

  private JSONObject getExtraJson()
  {
    // The extra JSON is built from the category on first use and then reused, so a later
    // setCategory does not change it; with an empty category it stays null.
    if ((this.extraJson == null) && (!StringUtils.isEmpty(this.category)))
    {
      this.extraJson = new JSONObject();
      try
      {
        this.extraJson.put("source", this.category);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return this.extraJson;
  }

	public void openDetail(ArticleCard item) {
		if (!allowDetail)
			return;
		if (item == null || activity == null)
			return;
		boolean isAllowPic = settings.isImageLoadAllowed(activity);
		// The item reaches the detail screen through the AppData and SpipeData singletons; the
		// intent carries only the display flags and the category.
		settings.setSelectedGroupId(item.mGroupId);
		settings.setCurrentFeedItem(item);
		accountManager.setCurrentItem(item);
		Intent intent = new Intent(activity, EssayDetailActivity.class);
		intent.putExtra("allow_network_image", isAllowPic);
		intent.putExtra("use_swipe", true);
		intent.putExtra("use_anim", true);
		intent.putExtra("category", category);
		activity.startActivity(intent);
		// The slide-in and slide-out animations are looked up by resource name at run time.
		activity.overridePendingTransition(ResourceUtils.getInstance().getIdentifier("anim", "slide_in_right"), ResourceUtils.getInstance().getIdentifier("anim", "slide_out_left"));
	}

	public void shareItem(ArticleCard item) {
		if (item == null)
			return;
		// currentItem is set before the content check so that the share event below logs this
		// item's group id.
		currentItem = item;
		if (StringUtils.isEmpty(item.content))
			return;
		reportShare("share_sms");

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String content = (item.content != null) ? item.content : "";
		String tip = "";
		// The photo tip is added only for items with a large image; otherwise an empty string
		// fills that slot of the format.
		if (item.largeImage != null) {
			tip = activity.getString(ResourceUtils.getInstance().getIdentifier("string", "share_photo_tip"));

		}
		String url = item.getShareUrlWithFrom("android_share", null);
		// The detail_share format string takes the content, the tip and the share URL, in that
		// order.
		String text = String.format(activity.getString(ResourceUtils.getInstance().getIdentifier("string", "detail_share")),
				content, tip, url);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		Intent chooserIntent = Intent.createChooser(intent,
				activity
						.getResources()
						.getString(ResourceUtils.getInstance().getIdentifier("string", "title_share")));
		chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any failure to start the chooser is swallowed, so sharing then ends without a message.
		try {
			activity.startActivity(chooserIntent);
		} catch (Throwable e) {
		}
	}



	public void collectItem(ArticleCard item) {
		// Favoriting forwards the item only when the share-on-favor setting is on; otherwise
		// nothing happens.
		if (item == null || !settings.isShareWhenFavor())
			return;
		dispatcher.forwardItem(item);
	}

	public void deleteFavor(CellRef item, boolean isVideo) {
		if (item != null && item.threadItem != null) {
			// Without a list listener, removing a favorite does nothing.
			if (mListener != null) {
				mListener.onDeleteFavorClick(item);
			}
		}

	}

	/**
	 * favor true collects the cell's thread item; false removes it from the favorites.
	 */
	public void handleCellAction(CellRef cell, boolean favor) {
		if (cell == null)
			return;
		if (favor) {
			collectItem(cell.threadItem);
		} else {
			deleteFavor(cell, false);
		}
	}

	@Override
	public void onItemAction(ArticleCard item) {
		openDetail(item);
	}
}
