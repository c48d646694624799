/*
 * Extends the shared image loader for feed essay cards. Its callbacks fire when a load finishes,
 * while a GIF downloads and once the GIF is ready. Each one finds the card holder stored on the
 * ImageView under the tag_image_holder id. It then checks that the holder still shows the image
 * whose key arrived, so results for a view rebound to another item are dropped. Finished loads
 * reveal the hidden image area, progress drives the level of the GIF progress drawable, and a
 * ready GIF file is decoded and sized to the loader's maximum width.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ss.android.common.util.CancelSignal;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.app.ImageLoader;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.minusscreen.ui.feed.card.EssayImageHolder;
import com.ss.android.sdk.minusscreen.ui.feed.card.EssayItemViewHolder;

import pl.droidsonroids.gif.GifDrawable;

public class FeedImageLoader extends ImageLoader {

	/**
	 * All arguments go straight to the base loader, with true added as its final flag.
	 */
	public FeedImageLoader(Context context, CancelSignal cancelSignal, int cacheSize,
			int networkThreadCount, int localThreadCount, ImageDataHolder pathResolver, int maxWidth,
			int maxHeight, int placeholderResId) {
		super(context, cancelSignal, cacheSize, networkThreadCount, localThreadCount, pathResolver, maxWidth,
				maxHeight, placeholderResId, true);
	}

	@Override
	protected void onLoadFinished(String key, ImageView imageView,
			boolean success) {
		if (key == null || imageView == null) {
			return;
		}
		EssayItemViewHolder holder = null;
		Object tagObject = imageView
				.getTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_holder"));
		if (tagObject instanceof EssayItemViewHolder) {
			holder = (EssayItemViewHolder) tagObject;
		}
		if (holder == null) {
			return;
		}
		if (holder.itemData == null) {
			return;
		}

		if (holder.currentImage == null) {
			return;
		}
		ImageInfo info = holder.currentImage;
		if (holder.imageLayout.getVisibility() == View.VISIBLE) {
			return; // already shown, no need to show again.
		}
		if (info == null) {
			return;
		}
		// A key that differs from the holder's current image means the view now shows another
		// item, so the result is ignored.
		if (!key.equals(info.mKey)) {
			return;
		}
		// On a failed load the image area simply stays hidden.
		if (success) {
			holder.imageLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onProgress(ImageView imageView, String key, int progress) {
		if (key == null || imageView == null) {
			return;
		}
		EssayImageHolder holder = null;
		Object tagObject = imageView
				.getTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_holder"));
		if (tagObject instanceof EssayImageHolder) {
			holder = (EssayImageHolder) tagObject;
		}
		if (holder == null) {
			return;
		}
		if (holder.itemData == null) {
			return;
		}
		ImageInfo info = holder.gifImage;
		if (info == null) {
			return;
		}
		if (holder.imageLayout.getVisibility() != View.VISIBLE) {
			return;
		}
		if (!key.equals(info.mKey)) {
			return;
		}
		if (holder.gifProgress.getVisibility() != View.VISIBLE) {
			holder.gifProgress.setVisibility(View.VISIBLE);
		}
		Drawable gifProgressDrawable = holder.gifProgress.getDrawable();
		if (gifProgressDrawable != null) {
			// Drawable levels run from 0 to 10000, so a progress of 0 to 100 is scaled by 100; a
			// progress of 45 becomes level 4500.
			gifProgressDrawable.setLevel(progress * 100);
		}
	}


	@Override
	protected boolean isGifEnabled() {
		return true;
	}

	@Override
	protected void onGifReady(String key, ImageView imageView, String path) {
		if (key == null || imageView == null) {
			return;
		}
		EssayImageHolder holder = null;
		Object tagObject = imageView
				.getTag(ResourceUtils.getInstance().getIdentifier("id", "tag_image_holder"));
		if (tagObject instanceof EssayImageHolder) {
			holder = (EssayImageHolder) tagObject;
		}
		if (holder == null) {
			return;
		}
		if (holder.itemData == null) {
			return;
		}
		ImageInfo info = holder.gifImage;
		if (info == null) {
			return;
		}
		if (holder.imageLayout.getVisibility() != View.VISIBLE) {
			return;
		}
		// The progress indicator is hidden as soon as the card is visible, even when the key
		// checks below then reject this GIF.
		holder.gifProgress.setVisibility(View.INVISIBLE);
		// The ImageView's plain tag holds the key it was last asked to show; it must match the
		// ready key as well as the holder's GIF key.
		Object tag = imageView.getTag();
		if (!key.equals(tag)) {
			return;
		}
		info = holder.gifImage;
		if (!key.equals(info.mKey)) {
			return;
		}
		GifDrawable gif = null;
		if (path != null) {
			// A decode failure of any kind leaves gif null, so the view keeps its current
			// drawable.
			try {
				gif = new GifDrawable(path);
			} catch (Throwable e) {
				gif = null;
			}
		}
		ToastUtils.setViewVisibility(holder.gifProgress, View.INVISIBLE);
		if (gif != null) {
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			if (params != null) {
				int width = this.maxWidth;
				// Height keeps the image's aspect ratio at the loader's maximum width, using
				// integer division: a width of 720 and a 400 by 300 image give 720*300/400 = 540.
				int height = width * info.mHeight / info.mWidth;
				// Layout params are reassigned only when the size changes, since setLayoutParams
				// requests a new layout pass.
				if (params.width != width || params.height != height) {
					params.width = width;
					params.height = height;
					imageView.setLayoutParams(params);
				}
			}
			imageView.setImageDrawable(gif);
		}
	}
}
