/*
 * Shows a compact list of articles fetched through MinusScreenCore, with refresh, error and
 * offline notice views. init wires the views and starts the first load; each load requests ten
 * articles with this activity as the callback, and onArticleListReceived feeds showArticles. The
 * activity and ArticleAdapter share one list instance, so showArticles updates the rows by editing
 * that list in place. Long presses are passed up to the root view's parent.
 */
package com.ss.android.sdk.minusscreen.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.app.RelativeTimeFormatter;
import com.ss.android.sdk.minusscreen.MinusScreenCore;
import com.ss.android.sdk.minusscreen.control.feed.ArticleListQueryCallBack;
import com.ss.android.sdk.minusscreen.model.Article;

import java.util.ArrayList;
import java.util.List;

public class WidgetActivity extends SSActivity implements
		ArticleListQueryCallBack {
	private View rootView;
	private View titleIcon;
	private View refreshButton;
	private View progressView;
	private TextView errorView;
	private TextView noticeView;
	private ListView articleListView;

	private ArticleAdapter adapter;
	/**
	 * Same instance as the adapter's list; only edited in place by showArticles.
	 */
	private List<Article> articles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getInstance().getResId("layout", "article_widget"));

		init(findViewById(ResourceUtils.getInstance().getResId("id", "root")));
	}

	public void init(View rootView) {
		this.rootView = rootView;
		titleIcon = rootView.findViewById(ResourceUtils.getInstance().getResId("id", "title_icon"));
		titleIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		// Long presses are handed to the container holding rootView; the click listener above does
		// nothing.
		titleIcon.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return ensureToastHelper();
			}
		});

		refreshButton = rootView.findViewById(ResourceUtils.getInstance().getResId("id", "refresh"));
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLoading(true);
			}
		});

		progressView = rootView.findViewById(ResourceUtils.getInstance().getResId("id", "progress"));
		errorView = (TextView) rootView.findViewById(ResourceUtils.getInstance().getResId("id", "error_info"));
		noticeView = (TextView) rootView.findViewById(ResourceUtils.getInstance().getResId("id", "notify_view"));

		articleListView = (ListView) rootView.findViewById(ResourceUtils.getInstance().getResId("id", "listview"));
		articleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// position is used directly as an index into articles, which matches the adapter
				// because both read the same list.
				Article item = articles.get(position);
				MinusScreenCore.getInstance().openDetailPage(WidgetActivity.this, item);
			}
		});

		articleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return ensureToastHelper();
			}
		});

		articles = new ArrayList<Article>();
		adapter = new ArticleAdapter(this, articles);
		articleListView.setAdapter(adapter);

		// The first load passes false; the refresh button passes true.
		startLoading(false);
	}

	/**
	 * Returns the parent's performLongClick result, or false when rootView's parent is not a View.
	 */
	boolean ensureToastHelper() {
		ViewParent p = rootView.getParent();
		if(p instanceof View) {
			return ((View)p).performLongClick();
		}

		return false;
	}

	private void startLoading(final boolean isUserClick) {

		// Requests 10 articles; the button and error views are switched to the loading state right
		// after the request call.
		MinusScreenCore.queryArticleList(this, this, 10);

		refreshButton.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The notice hides itself 2000 ms later; removing the old callback first restarts the timer
	 * when it is shown again.
	 */
	void showNotice() {
		if (noticeView == null)
			return;

		noticeView.setVisibility(View.VISIBLE);
		noticeView.removeCallbacks(hideNoticeTask);
		noticeView.postDelayed(hideNoticeTask, 2000);
	}

	private Runnable hideNoticeTask = new Runnable() {
		@Override
		public void run() {
			hideNotice();
		}
	};

	void hideNotice() {
		if (noticeView != null) {
			noticeView.setVisibility(View.GONE);
			noticeView.removeCallbacks(hideNoticeTask);
		}
	}

	private void showArticles(List<Article> articles, long time) {
		// A null, empty or failed result keeps the previously shown articles, so the error view
		// only appears when nothing has ever loaded.
		if (articles != null && !articles.isEmpty()) {
			this.articles.clear();
			this.articles.addAll(articles);
		}
		adapter.notifyDataSetChanged();

		refreshButton.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.INVISIBLE);

		boolean hasNetwork = NetworkUtils.isNetworkAvailable(WidgetActivity.this);

		// The error text depends on whether the network is available: one message for no network,
		// another otherwise.
		if (this.articles.isEmpty()) {
			articleListView.setVisibility(View.INVISIBLE);

			if(!hasNetwork) {
				errorView.setText(ResourceUtils.getInstance().getResId("string", "widget_error_info_no_network"));
			} else {
				errorView.setText(ResourceUtils.getInstance().getResId("string", "widget_error_info"));
			}
			errorView.setVisibility(View.VISIBLE);
		} else {
			articleListView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.INVISIBLE);
		}

		hideNotice();

		// The notice is hidden first, then shown again only when there is no network, which
		// restarts its 2000 ms timer.
		if (!hasNetwork) {
			showNotice();
		}

	}

	@Override
	public void onArticleListReceived(boolean isSuccess, List<Article> articles) {
		// A failure is passed as null, so it is handled like an empty result; the time argument is
		// not read by showArticles.
		showArticles(isSuccess ? articles : null, System.currentTimeMillis());
	}

	/**
	 * Binds Article rows to article_appwidget_row, reusing recycled rows through a ViewHolder kept
	 * in the view tag.
	 */
	public static class ArticleAdapter extends BaseAdapter {
		private Context context;
		private List<Article> articles;
		private RelativeTimeFormatter timeFormatter;
		private String commentFormat;
		
		public ArticleAdapter(Context context, List<Article> articles) {
			this.context = context;
			this.articles = articles;
			this.timeFormatter = new RelativeTimeFormatter(context);
			this.commentFormat = this.context.getString(ResourceUtils.getInstance().getResId("string", "widget_comment_fmt"));
		}

		public int getCount() {
			// A null list counts as zero rows.
			return articles != null ? articles.size() : 0;
		}

		public Object getItem(int position) {
			return articles != null ? articles.get(position) : null;
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and its child views cached only when no recycled view is
			// given; otherwise the holder is read back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						ResourceUtils.getInstance().getResId("layout", "article_appwidget_row"), parent, false);
				holder.titleView = (TextView) convertView
						.findViewById(ResourceUtils.getInstance().getResId("id", "item_title"));
				holder.sourceView = (TextView) convertView
						.findViewById(ResourceUtils.getInstance().getResId("id", "item_source"));
				holder.markView = (ImageView) convertView.findViewById(ResourceUtils.getInstance().getResId("id", "media_mark"));
				holder.commentCountView = (TextView) convertView
						.findViewById(ResourceUtils.getInstance().getResId("id", "comment_count"));
				holder.publishTimeView = (TextView) convertView.findViewById(ResourceUtils.getInstance().getResId("id", "publish_time"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Article item = articles.get(position);
			holder.titleView.setText(item.mTitle);
			holder.sourceView.setText(item.mSource);

			// Fills the comment count into the widget_comment_fmt string resource.
			holder.commentCountView.setText(String.format(commentFormat, item.mCommentCount));

			// mBehotTime is multiplied by 1000 before formatting, so it is treated as seconds and
			// passed on as milliseconds.
			holder.publishTimeView.setText(timeFormatter.formatTime(item.mBehotTime * 1000L));

			// setup mark
			int iconResId = 0;
			// Later checks override earlier ones, so video wins over many images, which wins over
			// a single image; "many" means more than one entry in mImageInfoList.
			if (item.mHasImage) {
				iconResId = ResourceUtils.getInstance().getResId("drawable", "ic_mark_pic");
			}
			if (item.mImageInfoList != null && item.mImageInfoList.size() > 1) {
				iconResId = ResourceUtils.getInstance().getResId("drawable", "ic_mark_pic_many");
			}
			if (item.mHasVideo) {
				iconResId = ResourceUtils.getInstance().getResId("drawable", "ic_mark_video");
			}

			// iconResId stays 0 when no flag matched, and the mark view is then hidden.
			if (iconResId > 0) {
				holder.markView.setImageResource(iconResId);
				holder.markView.setVisibility(View.VISIBLE);
			} else {
				holder.markView.setVisibility(View.GONE);
			}

			return convertView;
		}
		
		class ViewHolder {
			TextView titleView;
			ImageView markView;
			TextView sourceView;
			TextView commentCountView;
			TextView publishTimeView;
		}
	}
}
