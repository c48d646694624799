/*
 * Shows a list of images full screen in a swipeable pager, with a page counter, a save action, and
 * a progress or retry state on each page. onImageLoaded hands in an image: it replaces the list
 * and marks page 0 as pending, and the list reaches the pager only when updateAdapter runs as the
 * dialog is shown. Each page binds from the bitmap cache or asks the LargeImageLoader. The
 * loader's progress comes back through postProgress and the weak handler, and its result through
 * onBitmap; both are matched against the pages attached to the pager. onStop empties the list and
 * the pager again.
 */
package com.ss.android.sdk.minusscreen.ui.detail.essay;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.cache.LruCache;
import com.ss.android.common.ui.view.ImageViewTouchViewPager;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ResultCallback;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.ImageDataHolder;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.lifecycle.widget.ZoomableImageView;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.control.LargeImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImageViewerDialog extends Dialog implements WeakHandler.HandlerCallback, ResultCallback<String>,
        LargeImageLoader.ImageLoadListener {
    final Context context;
    final boolean fitToWidth;
    final WeakHandler handler = new WeakHandler(this);
    final List<ImageInfo> images = new ArrayList<ImageInfo>();
    /**
     * Page to select on the next updateAdapter; -1 means none, and updateAdapter resets it to -1
     * after each use.
     */
    int pendingPage = -1;
    /**
     * Last page reported by the pager's selection listener, so onPageChanged can find the page
     * being left; it is -1 before any selection.
     */
    int currentPage = -1;

    ImageViewTouchViewPager imagePager;
    TextView pageNumberText;
    View saveButton;

    ImagePagerAdapter pagerAdapter;

    /**
     * Bitmaps keyed by ImageInfo.mKey; only onImageLoaded fills it, and bindHolder reads it before
     * falling back to the loader.
     */
    LruCache<String, Bitmap> bitmapCache;

    /**
     * Every page view and its image view share this listener, so a tap anywhere on a page closes
     * the dialog.
     */
    final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    final ImageDataHolder imageStore;

    /**
     * May stay null, and then any page whose bitmap is not cached shows the retry state instead of
     * loading.
     */
    LargeImageLoader loadController;

    public ImageViewerDialog(Context context, ImageDataHolder imageStore) {
        this(context, imageStore, false);
    }

    public ImageViewerDialog(Context context, ImageDataHolder imageStore, boolean fitToWidth) {
        super(context, 16973830);
        this.context = context;
        this.imageStore = imageStore;
        this.fitToWidth = fitToWidth;
        bitmapCache = new LruCache<String, Bitmap>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime through ResourceUtils, so these
        // names must match resources that exist in the package.
        setContentView(ResourceUtils.getInstance().getIdentifier("layout", "full_image_dlg"));
        setCancelable(true);
        saveButton = findViewById(ResourceUtils.getInstance().getIdentifier("id", "save_textview"));
        pageNumberText = (TextView) findViewById(ResourceUtils.getInstance().getIdentifier("id", "page_number"));

        imagePager = (ImageViewTouchViewPager) findViewById(ResourceUtils.getInstance().getIdentifier("id", "image_pager"));
        pagerAdapter = new ImagePagerAdapter(context);
        imagePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        imagePager.setAdapter(pagerAdapter);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadCurrentImage();
                reportAction("download");
            }
        });

        // The pager is refilled on each show, so an image set through onImageLoaded before show()
        // appears; changes made while the dialog is already showing wait for the next show.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateAdapter();
            }
        });
    }

    public void setLoadController(LargeImageLoader loadController) {
        this.loadController = loadController;
    }

    /**
     * Replaces the whole list with the single given image, or leaves it empty when info is null,
     * and queues page 0. The bitmap is cached only when it and a non-empty key are both present,
     * so a null bitmap sends bindHolder to the loader.
     */
    public void onImageLoaded(ImageInfo info, Bitmap bitmap) {
        if (bitmap != null && info != null && !StringUtils.isEmpty(info.mKey)) {
            bitmapCache.put(info.mKey, bitmap);
        }
        images.clear();
        if (info != null) {
            images.add(info);
        }
        pendingPage = 0;
    }

    public void onLoadFinished() {
    }

    @SuppressWarnings("deprecation")
    void onPageChanged(int position) {
        if (imagePager == null) {
            return;
        }
        updatePageNumber(position);
        int lastPage = currentPage;
        currentPage = position;

        if (lastPage < 0 || lastPage >= pagerAdapter.getCount()) {
            return;
        }

        ImageInfo image = pagerAdapter.getItem(lastPage);
        if (image == null) {
            return;
        }

        int k = imagePager.getChildCount();
        for (int i = 0; i < k; i++) {
            View v = imagePager.getChildAt(i);
            ImageViewHolder holder = null;
            Object tag = v.getTag();
            if (tag instanceof ImageViewHolder) {
                holder = (ImageViewHolder) tag;
            }
            if (holder != null && holder.image == image) {
                if (holder.fullImageView.getDrawable() != null) {
                    holder.fullImageView.zoomTo(1f, 300);
                }
            }
        }
    }

    void updateAdapter() {
        if (imagePager == null) {
            return;
        }
        // Emptying the adapter first makes getItemPosition return POSITION_NONE, so the pager
        // destroys and recycles every existing page before the new list is bound. Replacing the
        // list directly would leave the default POSITION_UNCHANGED in force, and old pages could
        // keep their old images.
        pagerAdapter.setItems(null);
        pagerAdapter.notifyDataSetChanged();
        pagerAdapter.setItems(images);
        pagerAdapter.notifyDataSetChanged();

        int count = pagerAdapter.getCount();
        // pendingPage is applied only when it lies inside the new count; for example, pendingPage
        // 0 with an empty list is skipped and then discarded.
        if (pendingPage >= 0 && pendingPage < count) {
            imagePager.setCurrentItem(pendingPage);
        }
        updatePageNumber(imagePager.getCurrentItem());
        pendingPage = -1;

        if (count > 0) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a 1-based counter: position 0 of 3 items gives "1/3", while an out-of-range position
     * or an empty adapter gives an empty string.
     */
    void updatePageNumber(int position) {
        if (pagerAdapter == null || pageNumberText == null) {
            return;
        }
        int totalCount = pagerAdapter.getCount();
        position++;

        String str;
        if (position <= 0 || position > totalCount || totalCount <= 0) {
            str = "";
        } else {
            str = position + "/" + totalCount;
        }

        pageNumberText.setText(str);
    }

    /**
     * Saves the current page through imageStore using its key and URI. A missing page or an empty
     * key does nothing, while a null URI is still passed on.
     */
    void downloadCurrentImage() {
        if (imagePager == null) {
            return;
        }

        int position = imagePager.getCurrentItem();
        ImageInfo image = pagerAdapter.getItem(position);
        if (image == null) {
            return;
        }
        String uri = image.mUri;
        String key = image.mKey;

        if (StringUtils.isEmpty(key)) {
            return;
        }
        imageStore.saveImage(context, key, uri);
    }

    /**
     * Each page is a whole view that also serves as the pager's key object, which is why
     * isViewFromObject compares identity.
     */
    class ImagePagerAdapter extends PagerAdapter {

        LayoutInflater inflater;
        /**
         * destroyItem pushes views onto the front and instantiateItem takes from the front, so the
         * most recently removed view is reused first.
         */
        final LinkedList<View> recycledViews = new LinkedList<View>();
        final List<ImageInfo> items = new ArrayList<ImageInfo>();

        public ImagePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setItems(List<ImageInfo> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
        }

        public ImageInfo getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Reports POSITION_NONE only while the list is empty; updateAdapter and onStop rely on
         * this to drop all current pages.
         */
        @Override
        public int getItemPosition(Object object) {
            if (items.isEmpty()) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = null;
            if (recycledViews.size() > 0) {
                v = recycledViews.removeFirst();
            }
            v = createOrBindView(position, v, container);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object == null) {
                return;
            }
            View view = (View) object;
            container.removeView(view);
            recycledViews.addFirst(view);
            // Clearing nulls the holder's image and key and calls clear on its image view before
            // the view waits in the pool.
            clearHolder(view);
        }

        /**
         * With no recycled view, inflates a new page and tags it with its holder; otherwise it
         * reuses the holder from the tag. holder.key becomes the imageStore download path for the
         * image key, and progress messages are matched against it, whereas bitmaps are matched on
         * image.mKey.
         */
        View createOrBindView(int position, View v, ViewGroup container) {
            ImageViewHolder holder;
            if (v == null) {
                holder = new ImageViewHolder();
                v = inflater.inflate(ResourceUtils.getInstance().getIdentifier("layout", "full_image_page"), container,
                        false);
                holder.initViews(v, fitToWidth);
                v.setTag(holder);
            } else {
                holder = (ImageViewHolder) v.getTag();
            }

            ImageInfo image = items.get(position);
            holder.needsReload = false;
            holder.image = image;
            holder.key = null;
            if (image.mKey != null) {
                holder.key = imageStore.getDownloadPath(image.mKey);
            }

            bindHolder(holder);
            return v;
        }

        void clearHolder(View v) {
            if (v == null) {
                return;
            }
            ImageViewHolder holder = null;
            Object tag = v.getTag();
            if (tag instanceof ImageViewHolder) {
                holder = (ImageViewHolder) tag;
            }
            if (holder == null) {
                return;
            }
            holder.image = null;
            holder.key = null;
            holder.fullImageView.clear();
        }

        /**
         * Resets the page to the loading state, then either shows a cached bitmap at once or asks
         * the loader, whose result arrives later through onBitmap. The retry button also calls
         * this, so a retry repeats the same cache check before loading again. A page with no image
         * or no key shows nothing at all.
         */
        void bindHolder(ImageViewHolder holder) {
            holder.fullImageView.setVisibility(View.GONE);
            holder.retryView.setVisibility(View.GONE);
            if (holder.image == null || holder.image.mKey == null) {
                holder.progressBar.setVisibility(View.GONE);
                return;
            }
            // show progressbar first
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.progressText.setText("");

            Bitmap bitmap = null;
            if (bitmapCache != null) {
                bitmap = bitmapCache.get(holder.image.mKey);
            }
            if (bitmap != null) {
                showBitmap(holder, bitmap);
            } else {
                // With no loader the page goes straight to the failure state.
                if (loadController == null) {
                    showBitmap(holder, null);
                } else {
                    loadController.load(holder.image);
                }
                return;
            }
        }

        /**
         * Only pages currently attached to the pager are updated. A bitmap for a key that is not
         * on screen is dropped, and a null bitmap puts the matching pages into the retry state.
         */
        void updateBitmapForKey(String key, Bitmap bitmap) {
            if (imagePager == null) {
                return;
            }
            if (key == null) {
                return;
            }
            int k = imagePager.getChildCount();
            for (int i = 0; i < k; i++) {
                View v = imagePager.getChildAt(i);
                ImageViewHolder holder = null;
                Object tag = v.getTag();
                if (tag instanceof ImageViewHolder) {
                    holder = (ImageViewHolder) tag;
                }
                if (holder == null || holder.image == null || !key.equals(holder.image.mKey)) {
                    continue;
                }

                showBitmap(holder, bitmap);
            }
        }

        /**
         * A null bitmap means failure: the retry view is shown and a fail event is logged on each
         * such call.
         */
        void showBitmap(ImageViewHolder holder, Bitmap bitmap) {
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);

            if (bitmap == null) {
                holder.fullImageView.setVisibility(View.GONE);
                holder.retryView.setVisibility(View.VISIBLE);
                EventLogger.onEvent(context, "image", "fail");
            } else {
                holder.retryView.setVisibility(View.GONE);
                holder.fullImageView.setImageBitmap(bitmap);
                holder.fullImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    class ImageViewHolder {
        boolean needsReload = false;
        String key;
        ImageInfo image;
        ZoomableImageView fullImageView;
        ProgressBar progressBar;
        View retryView;
        TextView progressText;

        public void initViews(View v, boolean fitToWidth) {
            // Tapping the page or the image dismisses the dialog, a double tap only logs a zoom
            // event, and the retry view rebinds this holder.
            v.setOnClickListener(dismissListener);
            progressBar = (ProgressBar) v.findViewById(ResourceUtils.getInstance().getIdentifier("id", "progress"));
            progressText = (TextView) v.findViewById(ResourceUtils.getInstance().getIdentifier("id", "progress_text"));
            retryView = v.findViewById(ResourceUtils.getInstance().getIdentifier("id", "retry"));
            fullImageView = (ZoomableImageView) v.findViewById(ResourceUtils.getInstance().getIdentifier("id", "full_image"));
            if (fitToWidth) {
                fullImageView.setFitToWidth(true);
            }
            fullImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            progressBar.setVisibility(View.GONE);

            fullImageView.setMyOnClickListener(dismissListener);
            fullImageView.setDoubleTapListener(new ZoomableImageView.DoubleTapListener() {

                @Override
                public void onDoubleTap() {
                    reportAction("zoom_in");
                }
            });

            retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad(ImageViewHolder.this);
                }
            });
        }
    }

    @Override
    public void postProgress(int progress, String key) {
        // Progress is passed to the weak handler so that handleMsg touches the page views on the
        // handler's thread; the key travels in obj.
        Message msg = handler.obtainMessage(257);
        msg.arg1 = progress;
        msg.obj = key;
        handler.sendMessage(msg);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStop() {
        super.onStop();
        if (imagePager == null) {
            return;
        }
        // Emptying the adapter lets getItemPosition drop all pages; any views still attached with
        // a keyed image then have their image views cleared.
        images.clear();
        pagerAdapter.setItems(images);
        pagerAdapter.notifyDataSetChanged();

        int k = imagePager.getChildCount();
        for (int i = 0; i < k; i++) {
            View v = imagePager.getChildAt(i);
            ImageViewHolder holder = null;
            Object tag = v.getTag();
            if (tag instanceof ImageViewHolder) {
                holder = (ImageViewHolder) tag;
            }
            if (holder == null || holder.image == null || holder.image.mKey == null) {
                continue;
            }
            holder.fullImageView.clear();
        }
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 257: {
                if (imagePager == null || pagerAdapter == null) {
                    return;
                }
                int progress = msg.arg1;
                String key = null;
                if (msg.obj instanceof String) {
                    key = (String) msg.obj;
                }
                if (key == null) {
                    return;
                }
                if (!isShowing()) {
                    return;
                }
                // Progress is clamped to 0..99, so 120 shows 99% and -5 shows 0%, and the bar
                // never shows 100%.
                if (progress < 0) {
                    progress = 0;
                }
                if (progress >= 100) {
                    progress = 99;
                }
                int k = imagePager.getChildCount();
                for (int i = 0; i < k; i++) {
                    View v = imagePager.getChildAt(i);
                    ImageViewHolder holder = null;
                    Object tag = v.getTag();
                    if (tag instanceof ImageViewHolder) {
                        holder = (ImageViewHolder) tag;
                    }
                    // Matched on holder.key, the download path set in createOrBindView, not on the
                    // raw image key.
                    if (holder == null || !key.equals(holder.key)) {
                        continue;
                    }
                    holder.progressBar.setProgress(progress);
                    holder.progressText.setText(progress + "%");
                }
                break;
            }
        }
    }

    @Override
    public void onBitmap(String key, Bitmap bitmap) {
        // Results that arrive while the dialog is hidden are ignored and not cached, so the next
        // bind for that image goes to the loader again.
        if (!isShowing()) {
            return;
        }
        if (pagerAdapter != null) {
            pagerAdapter.updateBitmapForKey(key, bitmap);
        }
    }

    public void reportAction(String label) {
        EventLogger.onEvent(context, "image", label);
    }

    void retryLoad(ImageViewHolder holder) {
        if (pagerAdapter != null) {
            pagerAdapter.bindHolder(holder);
        }
    }

}
