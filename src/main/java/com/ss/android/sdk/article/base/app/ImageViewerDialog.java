/*
 * Full-screen dialog that pages through a list of images and loads each full-size image through a
 * LargeImageLoader, showing download progress until the image arrives. setImages only stores the
 * list and the start position; both reach the ViewPager when the dialog is shown, through
 * updateAdapter. Each page view carries an ImageViewHolder as its tag. Progress messages, load
 * results and page changes all find their page by walking the pager's attached children and
 * matching that holder's task key, URI or ImageInfo. Progress reports pass through a WeakHandler,
 * and stopping the dialog empties the list and clears every attached page's image.
 */
package com.ss.android.sdk.article.base.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.android.common.cache.MemoryCache;
import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.ui.view.ImageViewTouchViewPager;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ResultCallback;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.UrlUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.ImageInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Serves as the loader's LoadCallback through onResult and as the download progress callback
 * through postProgress.
 */
public class ImageViewerDialog extends Dialog implements WeakHandler.HandlerCallback,
        ResultCallback<String>, LargeImageLoader.LoadCallback {

    final Context context;
    final WeakHandler handler = new WeakHandler(this);
    /**
     * Supplies the image names used as progress task keys and performs the save of the current
     * image.
     */
    final ImageDataHolder imageSaver;

    final boolean fitToWidth;

    LargeImageLoader imageLoader;
    ImageLoader thumbLoader;
    /**
     * bindPage checks this cache before any network load, and a hit shows the bitmap at once.
     */
    MemoryCache<String, Bitmap> bitmapCache;

    View saveView;

    TextView pageNumberView;
    ImageViewTouchViewPager pager;
    ImagePagerAdapter adapter;

    /**
     * images holds what the caller set, while the adapter keeps its own copy in imageList,
     * refreshed by updateAdapter.
     */
    final List<ImageInfo> images = new ArrayList<ImageInfo>();
    /**
     * Matched to images by index; a page whose index is past the end of this list gets no
     * thumbnail.
     */
    final List<ImageInfo> thumbs = new ArrayList<ImageInfo>();

    /**
     * pendingPosition is the page to open on the next show; updateAdapter consumes it once and
     * resets it to -1. currentPosition is the last page reported to onPageChanged, and -1 before
     * any.
     */
    int pendingPosition = -1;
    int currentPosition = -1;

    private boolean showPageNumber = true;

    public ImageViewerDialog(Context context, ImageDataHolder saver, boolean fitToWidth) {
        super(context, 16973830);
        this.context = context;
        this.imageSaver = saver;
        this.fitToWidth = fitToWidth;

        bitmapCache = new MemoryCache<String, Bitmap>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getInstance().getId("layout", "full_image_dlg"));
        setCancelable(true);
        saveView = findViewById(ResourceUtils.getInstance().getId("id", "save_textview"));
        pageNumberView = (TextView)findViewById(ResourceUtils.getInstance().getId("id", "page_number"));

        pager = (ImageViewTouchViewPager)findViewById(ResourceUtils.getInstance().getId("id", "image_pager"));
        adapter = new ImagePagerAdapter(context);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int pos) {
                onPageChanged(pos);
            }
        });
        pager.setAdapter(adapter);

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentImage();
                // The event is logged even when saveCurrentImage finds nothing to save.
                trackEvent("download");
            }
        });

        // The pager is filled only once the dialog is visible, so images given to setImages before
        // show() are bound on each show.
        setOnShowListener(new OnShowListener(){
            @Override
            public void onShow(DialogInterface dialog) {
                updateAdapter();
            }
        });
    }

    public void setImageLoader(LargeImageLoader imgLoader) {
        this.imageLoader = imgLoader;
    }

    /**
     * Stores a copy of the list without touching the pager; nothing changes on screen until the
     * next show. A null list leaves the copy empty.
     */
    public void setImages(List<ImageInfo> imgs, int pendingPosition) {
        images.clear();
        if (imgs != null) {
            images.addAll(imgs);
        }

        this.pendingPosition = pendingPosition;
    }

    public void onEmpty() {
    }

    /**
     * Runs on each page selection. It updates the counter, then zooms the page left behind back to
     * scale 1 and restarts a GIF on the newly selected page. When there is no valid previous page,
     * as on the first selection, it only updates the counter and the position.
     */
    void onPageChanged(int index) {
        if (pager == null) return;

        updatePageNumber(index);

        final int prevPosition = currentPosition;
        currentPosition = index;

        // The previous index is checked against the adapter, so a stale index left after the list
        // shrank is ignored.
        if (prevPosition < 0 || prevPosition >= adapter.getCount()) {
            return;
        }

        ImageInfo prevImage = adapter.getImage(prevPosition);
        ImageInfo currImage = adapter.getImage(index);
        if (prevImage == null || currImage == null) return;

        ImageViewHolder prevHolder = null;
        ImageViewHolder currHolder = null;
        int N = pager.getChildCount();
        for (int i = 0; i < N; i++) {
            View v = pager.getChildAt(i);
            ImageViewHolder holder = null;
            Object tag = v.getTag();
            if (tag instanceof ImageViewHolder) {
                holder = (ImageViewHolder)tag;
            }
            if (holder == null) continue;

            // Identity comparison: holders are matched to the exact ImageInfo objects the adapter
            // holds, not to equal content.
            if (holder.imageInfo == prevImage) {
                prevHolder = holder;
            }
            if (holder.imageInfo == currImage) {
                currHolder = holder;

            }
        }

        if (prevHolder != null && prevHolder.fullImage.getDrawable() != null) {
            prevHolder.fullImage.zoomTo(1f, 300f);
        }

        if (currHolder != null && currHolder.fullImage.getDrawable() != null) {
            if (currHolder.fullImage.getDrawable() instanceof GifDrawable) {
                // Restarts the animation from its first frame each time its page comes into view;
                // failures are swallowed so paging continues.
                try {
                    ((GifDrawable)currHolder.fullImage.getDrawable()).reset();
                    ((GifDrawable)currHolder.fullImage.getDrawable()).start();
                } catch (Throwable ignored) {
                }
            }
        }

    }

    void updateAdapter() {
        if (pager == null) return;

        // The empty pass makes getItemPosition return POSITION_NONE, so the pager discards every
        // existing page, and the second pass rebuilds pages from the current images. Without it,
        // the default item position would leave old pages bound to stale images.
        adapter.setItems(null);
        adapter.notifyDataSetChanged();
        adapter.setItems(images);
        adapter.notifyDataSetChanged();

        int count = adapter.getCount();

        // An out-of-range pending position is dropped and the pager stays where it is. Example:
        // pending 7 with 5 images keeps the current item.
        if (pendingPosition >= 0 && pendingPosition < count) {
            pager.setCurrentItem(pendingPosition, false);
        }
        updatePageNumber(pager.getCurrentItem());

        pendingPosition = -1;

        // The save action is offered only when there is at least one image.
        if (count > 0) {
            saveView.setVisibility(View.VISIBLE);
        } else {
            saveView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a one-based counter. Example: index 2 of 5 images shows 3/5. An empty adapter or an
     * out-of-range index clears the text.
     */
    void updatePageNumber(int index) {
        if (adapter == null || pageNumberView == null) return;
        if (showPageNumber) {
            int count = adapter.getCount();
            index += 1;//0 based -> 1 based
            final String text;
            if (index > 0 && index <= count && count > 0) {
                text = index + "/" + count;
            } else {
                text = "";
            }
            pageNumberView.setText(text);
        }
    }

    /**
     * Saves the page currently on screen under the cache key of its URI. It does nothing when
     * there is no image or no URI.
     */
    void saveCurrentImage() {
        if (pager == null) return;

        int position = pager.getCurrentItem();
        ImageInfo info = adapter.getImage(position);
        if (info == null) return;

        String url = info.mUri;
        if (StringUtils.isEmpty(url)) return;

        String fileName = UrlUtils.getCacheKey(url);
        imageSaver.saveImage(context, fileName, url);
    }

    /**
     * Hands the values to the WeakHandler, so the views are updated in handleMsg on the handler's
     * thread rather than on the caller's.
     */
    @Override
    public void postProgress(int progress, String urlKey) {
        Message msg = handler.obtainMessage(PROGRESS);
        msg.arg1 = progress;
        msg.obj = urlKey;
        handler.sendMessage(msg);
    }

    private final static int PROGRESS = 0x101;

    /**
     * Empties both lists, so the pager drops its pages through POSITION_NONE. It then clears the
     * full image of each page still attached that had a URI bound.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (pager == null) return;

        images.clear();
        adapter.setItems(images);
        adapter.notifyDataSetChanged();

        int N = pager.getChildCount();
        for (int i = 0; i < N; i++) {
            View v = pager.getChildAt(i);
            ImageViewHolder holder = null;
            Object tag = v.getTag();
            if (tag instanceof ImageViewHolder) {
                holder = (ImageViewHolder)tag;
            }
            if (holder != null && holder.imageInfo != null && holder.imageInfo.mUri != null) {
                holder.fullImage.clear();
            }
        }

    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
        case PROGRESS:
            if (pager == null || adapter == null) return;
            int progress = msg.arg1;
            String urlKey = null;
            if (msg.obj instanceof String) {
                urlKey = (String)msg.obj;
            }
            if (urlKey == null) return;
            if (!isShowing()) return;

            // keep the shown percentage within 0..99
            progress = progress < 0 ? 0 : (progress >= 100 ? 99 : progress);

            int N = pager.getChildCount();
            for (int i = 0; i < N; i++) {
                View v = pager.getChildAt(i);
                ImageViewHolder holder = null;
                Object tag = v.getTag();
                if (tag instanceof ImageViewHolder) {
                    holder = (ImageViewHolder)tag;
                }
                // Matches on taskKey, the image name set in createPageView, so every attached page
                // bound to that download is updated.
                if (holder == null || !urlKey.equals(holder.taskKey)) continue;
                holder.progressBar.setProgress(progress);
                holder.progressText.setText(progress + "%");
            }

            break;
        }
    }

    /**
     * Results that arrive while the dialog is not showing are dropped; otherwise the URL is
     * matched to an attached page.
     */
    @Override
    public void onResult(String key, Object value) {
        if (isShowing() && adapter != null) {
            adapter.onImageLoaded(key, value);
        }
    }

    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private void setViewEnabled(View view, boolean enabled) {

        if (view != null) {
            if (view.isEnabled() != enabled) {
                view.setEnabled(enabled);
            }
        }

    }

    /**
     * Holds per-page view references and binding state; it is stored as the page view's tag, so a
     * recycled page keeps its views.
     */
    class ImageViewHolder {
        ImageViewTouch fullImage;
        ImageView thumbImage;
        ProgressBar progressBar;
        TextView progressText;
        View retryView;
        ImageInfo imageInfo;
        boolean needsReload = false;
        ImageInfo thumbnailInfo;
        /**
         * The name that progress messages are matched against; it is null when the image has no
         * mKey.
         */
        String taskKey;

        public void initViews(View content, boolean fitToWidth) {
            // A tap anywhere on the page, or on the image itself, closes the dialog.
            content.setOnClickListener(dismissListener);
            progressBar = (ProgressBar) content.findViewById(ResourceUtils.getInstance().getId("id", "progress"));
            progressText = (TextView)content.findViewById(ResourceUtils.getInstance().getId("id", "progress_text"));
            retryView = content.findViewById(ResourceUtils.getInstance().getId("id", "retry"));
            ToastUtils.setViewVisibility(retryView, View.GONE);
            fullImage = (ImageViewTouch) content.findViewById(ResourceUtils.getInstance().getId("id", "full_image"));
            thumbImage = (ImageView) content.findViewById(ResourceUtils.getInstance().getId("id", "thumb_image"));
            if (fitToWidth) {
                fullImage.setFitToWidth(true);
            }
            fullImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            progressBar.setVisibility(View.GONE);

            fullImage.setMyOnClickListener(dismissListener);
            fullImage.setDoubleTapListener(new ImageViewTouch.DoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    trackEvent("zoom_in");
                }
            });
        }
    }

    /**
     * Pages are plain Views that serve as their own key objects, and destroyed pages are reused in
     * last-in, first-out order.
     */
    class ImagePagerAdapter extends PagerAdapter {



        final LinkedList<View> recycledViews = new LinkedList<View>();
        final List<ImageInfo> imageList = new ArrayList<ImageInfo>();


        LayoutInflater inflater;

        public ImagePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        void setItems(List<ImageInfo> items) {
            imageList.clear();
            if (items != null) {
                imageList.addAll(items);
            }
        }

        public ImageInfo getImage(int index) {
            if (index >= 0 && index < imageList.size()) {
                return imageList.get(index);
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        /**
         * Returning POSITION_NONE for an empty list lets updateAdapter and onStop force the pager
         * to discard all pages; with items, the default keeps pages in place.
         */
        @Override
        public int getItemPosition(Object object) {
            if (imageList.isEmpty()) {
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Reuses the most recently destroyed page if there is one; otherwise createPageView
         * inflates a new page.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View recycledView = null;
            if (recycledViews.size() > 0) {
                recycledView = recycledViews.removeFirst();
            }
            View item = createPageView(position, recycledView, container);
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object == null) {
                return;
            }
            View page = (View) object;
            container.removeView(page);
            // addFirst here, paired with removeFirst in instantiateItem, hands back the newest
            // recycled page first.
            recycledViews.addFirst(page);
            recyclePageView(page);
        }

        View createPageView(int position, View recycled, ViewGroup parent) {
            View page = null;
            ImageViewHolder holder = null;

            // A new page gets a freshly built holder set as its tag, while a recycled page's
            // existing holder is rebound.
            if (recycled == null) {
                holder = new ImageViewHolder();
                page = inflater.inflate(ResourceUtils.getInstance().getId("layout", "full_image_page"), parent, false);
                holder.initViews(page, fitToWidth);
                page.setTag(holder);
            } else {
                holder = (ImageViewHolder) recycled.getTag();
                page = recycled;
            }
            // position must lie within imageList; the pager asks only for positions below
            // getCount.
            ImageInfo info = imageList.get(position);
            holder.needsReload = false;
            holder.imageInfo = info;
            // Resetting the key before rebinding keeps progress for the page's previous image from
            // reaching it.
            holder.taskKey = null;

            // Example: with 3 thumbs, position 3 needs a size of at least 4, so that page gets no
            // thumbnail.
            if (thumbs == null || thumbs.size() < (position + 1)) {
                holder.thumbnailInfo = null;
            } else {
                holder.thumbnailInfo = thumbs.get(position);
            }

            if (info.mKey != null) {
                holder.taskKey = imageSaver.getImageName(info.mKey);
            }

            bindPage(holder);

            return page;
        }

        void recyclePageView(View page) {
            if (page == null) {
                return;
            }

            Object tag = page.getTag();
            ImageViewHolder holder = null;
            if (tag instanceof ImageViewHolder) {
                holder = (ImageViewHolder) tag;
            }
            if (holder == null) {
                return;
            }
            holder.imageInfo = null;
            holder.taskKey = null;
            holder.fullImage.clear();
        }

        /**
         * Each bind starts with the image hidden and a zeroed progress bar. A cache hit shows the
         * bitmap at once, and a missing loader counts as a failed load. Otherwise the optional
         * thumbnail is shown and the full image is requested asynchronously; it arrives later
         * through onResult.
         */
        void bindPage(ImageViewHolder holder) {

            holder.fullImage.setVisibility(View.GONE);
            if (holder.imageInfo != null && holder.imageInfo.mUri != null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(0);
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressText.setText("");
                // Save stays disabled until a page shows a loaded image.
                setViewEnabled(saveView, false);

                Bitmap cachedBitmap = null;
                if (bitmapCache != null) {
                    cachedBitmap = bitmapCache.get(holder.imageInfo.mUri);
                }

                if (cachedBitmap != null) {
                    showLoadedImage(holder, cachedBitmap);
                } else {
                    if (imageLoader == null) {
                        showLoadedImage(holder, null);
                    } else {
                        if (thumbLoader != null && holder.thumbnailInfo != null) {
                            ToastUtils.setViewVisibility(holder.thumbImage, View.VISIBLE);
                            holder.thumbImage.setImageDrawable(null);
                            thumbLoader.bindImage(holder.thumbImage, holder.thumbnailInfo, false);
                        } else {
                            ToastUtils.setViewVisibility(holder.thumbImage, View.GONE);
                        }
                        // mUrlList goes to the loader's third task argument, which is forwarded to
                        // the download.
                        imageLoader.load(holder.imageInfo.mUri, holder.imageInfo.mUrlList);
                    }
                }
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Returns null when no attached page shows this URI, for example after the user paged far
         * away; showLoadedImage then ignores the late result.
         */
        ImageViewHolder findHolderByUri(String uri) {
            if (pager == null || StringUtils.isEmpty(uri))  return null;

            int N = pager.getChildCount();
            for (int i = 0; i < N; i++) {
                View v = pager.getChildAt(i);
                ImageViewHolder holder = null;
                Object tag = v.getTag();
                if (tag instanceof ImageViewHolder) {
                    holder = (ImageViewHolder)tag;
                }
                if (holder == null || holder.imageInfo == null) continue;
                if (uri.equals(holder.imageInfo.mUri)) {
                    return holder;
                }
            }
            return null;
        }

        void onImageLoaded(String uri, Object image) {
            ImageViewHolder holder = findHolderByUri(uri);
            showLoadedImage(holder, image);
        }

        /**
         * A null image counts as a failed load: the image is hidden, saving is disabled, a toast
         * is shown and a fail event is logged. An image that is neither a Bitmap nor a GifDrawable
         * leaves the view visible with no new content.
         */
        void showLoadedImage(ImageViewHolder holder, Object image) {
            if (holder == null) return;
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            if (image == null) {
                holder.fullImage.setVisibility(View.GONE);
                setViewEnabled(saveView, false);
                Toast.makeText(context, ResourceUtils.getInstance().getId("string", "image_loaded_failure"), Toast.LENGTH_SHORT).show();
                trackEvent("fail");
            } else {
                holder.fullImage.setVisibility(View.VISIBLE);
                holder.thumbImage.setVisibility(View.GONE);
                setViewEnabled(saveView, true);
                if (image instanceof Bitmap) {
                    holder.fullImage.setImageBitmap((Bitmap) image);
                } else if (image instanceof GifDrawable) {
                    holder.fullImage.setImageDrawable((GifDrawable)image);
                }
            }
        }

    }

    /**
     * Logs under the image category with the given label.
     */
    public void trackEvent(String tag) {
        EventLogger.onEvent(context, "image", tag);
    }
}
