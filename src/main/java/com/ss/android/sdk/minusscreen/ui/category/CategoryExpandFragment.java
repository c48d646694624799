/*
 * Full-screen dialog for managing feed channels in a draggable grid. onActivityCreated wires the
 * grid, its adapter and the click handlers, and registers the fragment as a CategoryManager
 * listener; onStart fades it in. Tapping one of the user's channels records it and closes the
 * dialog, and a long press puts the adapter in edit mode. Other taps let the adapter change the
 * items and mark the set as changed. The close icon, a dialog cancel and a channel tap all end in
 * dismissWithAnimation. It unregisters the listener, fades out, removes the fragment, tells the
 * FeedHost which channel to switch to and saves an edited selection.
 */
package com.ss.android.sdk.minusscreen.ui.category;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ss.android.common.util.ResourceHelper;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.ThemeResHelper;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.FeedHost;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.app.UrlDayModeHelper;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.browser.MiscBrowserActivity;
import com.ss.android.sdk.minusscreen.ui.view.DragSortGridView.CategoryGridAdapter;
import com.ss.android.sdk.minusscreen.ui.view.DragSortGridView.ChildAnimationController;
import com.ss.android.sdk.minusscreen.ui.view.DragSortGridView.DragGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CategoryExpandFragment extends DialogFragment
                         implements CategoryManager.CategoryListener {
    /**
     * Channel to switch to after closing; set by a tap on a user channel or by a subscription
     * callback.
     */
    private ChannelItem selectedCategory;

    View rootView;
    ImageView collapseIcon;
    private ImageView bottomCoverImage;

    private DragGridView gridView;
    private CategoryGridAdapter adapter;

    private AppData appConfig;
    private CategoryManager categoryManager;
    /**
     * Set by any edit in the grid; it decides how the host switches and whether saveCategories
     * writes anything.
     */
    private boolean categoryChanged = false;
    /**
     * Stops dismissWithAnimation from running again while the fade-out is in progress.
     */
    private boolean dismissing = false;
    private boolean editing;
    /**
     * Holds the result of AppData.isNightMode; passed to the adapter, to applyTheme and to the
     * day-mode URL helper.
     */
    private boolean dayMode;

    public static CategoryExpandFragment newInstance() {
        CategoryExpandFragment fragment = new CategoryExpandFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, ResourceHelper.getInstance().getId("style", "TransparentTheme"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
       rootView = inflater.inflate(ResourceHelper.getInstance().getId("layout", "category_expand_fragment_new"),
                container, false);

        collapseIcon = (ImageView) rootView.findViewById(ResourceHelper.getInstance().getId("id", "icon_collapse"));
        bottomCoverImage = (ImageView) rootView.findViewById(ResourceHelper.getInstance().getId("id", "bottom_cover_image"));
        gridView = (DragGridView) rootView.findViewById(ResourceHelper.getInstance().getId("id", "dragGridView"));
        return rootView;
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appConfig = AppData.getInstance();
        // The layout's own colors stay in place unless isNightMode returns true, in which case
        // applyTheme swaps in the themed resources.
        dayMode = appConfig.isNightMode();
        if (dayMode) {
            applyTheme(dayMode);
        }

        categoryManager = CategoryManager.getInstance(getActivity());

        collapseIcon.setOnClickListener(closeListener);

        adapter = new CategoryGridAdapter(getActivity(), gridView, dayMode, appConfig);
        gridView.setAreHeadersSticky(false);
        // Header clicks are taken from the edit_btn view inside the grid headers.
        gridView.setHeaderClickViewId(ResourceHelper.getInstance().getId("id", "edit_btn"));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int count = adapter.getCount();
                // Positions outside the adapter's range are ignored.
                if (adapter == null || position < 0 || position >= count) {
                    return;
                }
                ChannelItem item = adapter.getItemAt(position);
                if (item == null) {
                    return;
                }

                // Reads the adapter's mode, since the adapter owns it.
                editing = adapter.isEditMode();
                if (StringUtils.isEmpty(item.category)) {
                    return;
                }
                // "__more__" first leaves edit mode, then opens the category group page, with the
                // day mode appended to the URL, in MiscBrowserActivity. The grid itself is not
                // changed.
                if ("__more__".equals(item.category)) {
                    if (editing) {
                        toggleEditMode();
                    }
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Intent intent = new Intent(activity, MiscBrowserActivity.class);
                    Uri uri = Uri.parse(UrlDayModeHelper.appendDayMode(ApiUrls.categoryGroupPage, dayMode));
                    intent.setData(uri);
                    intent.putExtra("title", getString(ResourceHelper.getInstance().getId("string", "search_category_title")));
                    intent.putExtra("from", 3);
                    intent.putExtra("show_toolbar", true);
                    intent.putExtra("swipe_mode", 2);
                    startActivity(intent);
                    activity.overridePendingTransition(ResourceHelper.getInstance().getId("anim", "slide_in_right"),
                            ResourceHelper.getInstance().getId("anim", "slide_out_left"));
                    logEvent("more_channel");
                    return;
                }
                // Outside edit mode, positions below the count of type-1 items select that channel
                // and close. Otherwise "__all__" is ignored, and every other tap goes to
                // adapter.onItemClick and marks the set as changed.
                if (!editing && position < adapter.countOfType(1L)) {
                    selectedCategory = item;
                    logChannelEvent("click_mine", selectedCategory.category);
                    dismissWithAnimation();
                    return;
                } else if ("__all__".equals(item.category)) {
                    return;
                }
                adapter.onItemClick(position);
                categoryChanged = true;
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Only positions below the count of type-1 items react to a long press. Returning
                // true in every case consumes the event.
                int count = adapter.countOfType(1L);
                if (adapter == null || position < 0 || position >= count) {
                    return true;
                }
                editing = adapter.isEditMode();
                // The first long press enters edit mode; later ones leave it on.
                if (!editing) {
                    logEvent("long_press");
                    toggleEditMode();
                }

                adapter.getItemAt(position);
                categoryChanged = true;

                return true;
            }
        });

        if (Build.VERSION.SDK_INT > 8) {
            gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // The grid's drag response time is 500 ms.
        gridView.setDragResponseMS(500L);
        gridView.setAdapter(adapter);

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {}
            public void onAnimationEnd(final Animation animation) {}
            public void onAnimationRepeat(final Animation animation) {}
        };

        // Child animations use 4 columns and run for 400 ms, finding each label by item_text; the
        // listener does nothing.
        gridView.setChildAnimationController(new ChildAnimationController.Builder().setColumnCount(4).setDuration(400)
                .setAnimationType(1).setTextViewId(ResourceHelper.getInstance().getId("id", "item_text"))
                .setResources(getResources()).setAnimationListener(listener).setGridView(gridView).build());
        // Registered after the adapter exists, since onCategoryListRefreshed reloads it;
        // dismissWithAnimation unregisters it.
        categoryManager.registerListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once before the first draw, because the listener removes itself. It hides the root,
        // fades the root and close icon in over 200 ms and makes the root visible after 50 ms.
        // Returning false cancels that first frame, so the unanimated layout is not drawn.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);

                AnimatorSet animatorSet = new AnimatorSet();
                rootView.setVisibility(View.INVISIBLE);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(rootView, "alpha", 0f, 1f),
                        ObjectAnimator.ofFloat(collapseIcon, "alpha", 0f, 1f)
                       );
                rootView.postOnAnimationDelayed(new Runnable() {
                    public void run() {
                        rootView.setVisibility(View.VISIBLE);
                    }
                }, 50L );
                animatorSet.setDuration(200L);
                animatorSet.start();

                return false;
            }
        });
    }

    private void applyTheme(boolean isDark) {
        // isDark picks the themed variant of the background, the close icon and the bottom cover.
        ToastUtils.setViewBackground(rootView,
                ThemeResHelper.getThemedResId(ResourceHelper.getInstance().getId("color", "category_edit_background"), isDark));
        collapseIcon.setImageResource(
                ThemeResHelper.getThemedResId(ResourceHelper.getInstance().getId("drawable", "category_edit_close"), isDark));
        bottomCoverImage.setBackgroundResource(
                ThemeResHelper.getThemedResId(ResourceHelper.getInstance().getId("drawable", "add_channels_bg"), isDark));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding cancel sends dialog cancels through the animated close instead of an
        // immediate dismiss.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void cancel() {
                dismissWithAnimation();
            }
        };
        return dialog;
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            logEvent("close");
            dismissWithAnimation();
        }
    };

    private void dismissWithAnimation() {
        // A second call returns at once while the fade runs; the flag is set after the animation
        // starts and cleared when it ends.
        if (dismissing) {
            return;
        }
        // The listener and the new-tip and new-subscription markers are cleared before the fade,
        // so no refresh reaches the closing grid.
        categoryManager.unregisterListener(this);
        categoryManager.clearTipNew();
        categoryManager.clearSubNewCategories();

        try {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(rootView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(collapseIcon, "alpha", 1f, 0f)
                   );
            animatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    dismissing = false;
                    // commitAllowingStateLoss lets the removal go through even if the activity
                    // state was saved while the animation ran.
                    getFragmentManager().beginTransaction().remove(CategoryExpandFragment.this).commitAllowingStateLoss();

                    FeedHost feedHost = appConfig.getHost();
                    // With a chosen channel, an edited grid passes it to setSwitchCategory, while
                    // an unedited one calls switchCategory with mode 3. Without one, the adapter's
                    // selected category, if any, is logged as "enter_flip_" plus its category and
                    // passed to setSwitchCategory.
                    if (feedHost != null && selectedCategory != null) {
                        if (categoryChanged) {
                            feedHost.setSwitchCategory(selectedCategory);
                        } else {
                            feedHost.switchCategory(selectedCategory, 3);
                        }
                    } else if (feedHost != null && adapter != null) {
                        ChannelItem item = adapter.getSelectedCategory();
                        if (item != null) {
                            EventLogger.onEvent(getActivity(), "category", "enter_flip_" + item.category);
                            feedHost.setSwitchCategory(item);
                        }
                    }
                    // Saving runs after the host call and is skipped when nothing changed.
                    saveCategories();
                }
            });
            animatorSet.setDuration(200L);
            animatorSet.start();
        } catch (Throwable e) { }
        dismissing = true;
    }

    private void toggleEditMode() {
        if (adapter == null) {
            return;
        }
        // Reads the adapter's mode first, so the flip is based on its actual state rather than on
        // the field.
        editing = adapter.isEditMode();
        editing = !editing;
        adapter.setEditMode(editing);
    }

    private void logEvent(String action) {
        Activity activity = getActivity();
        // Events are dropped when the fragment is detached, the activity is finishing or the
        // action is empty; all of them go under "channel_manage".
        if (activity == null || activity.isFinishing() || StringUtils.isEmpty(action)) {
            return;
        }
        EventLogger.onEvent(activity, "channel_manage", action);
    }

    private void logChannelEvent(String action, String channelName) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || StringUtils.isEmpty(action)) {
            return;
        }

        // Nothing is logged without a channel name; JSON errors are swallowed.
        if (!StringUtils.isEmpty(channelName)) {
            try {
                JSONObject extra = new JSONObject();
                extra.put("channel_name", channelName);
                EventLogger.onEvent(activity, "channel_manage", action, 0L, 0L, extra);
            } catch (Exception e) {
            }
        }
    }


    private void saveCategories() {

        // Nothing is written unless the grid was edited.
        if (!categoryChanged) {
            return;
        }

        List<ChannelItem> channelItemList = null;
        if (adapter != null) {
            channelItemList = adapter.getItemsOfType(1L);
        }

        if (channelItemList != null) {

            List<String> selectedCategories = new ArrayList<String>();
            String category;
            // Keeps the categories of type-1 items that are pinned or "__all__". For [__all__,
            // news pinned, sports unpinned] the list is ["__all__", "news"].
            for (ChannelItem item : channelItemList) {
                if (item != null) {
                    if (item.pinnedFlag || "__all__".equals(item.category)) {
                        category = item.category;
                        selectedCategories.add(category);
                    }
                }
            }

            // A selection that is empty or only "__all__" is still saved, but it is also logged as
            // "save_empty".
            if (selectedCategories.isEmpty() || (selectedCategories.size() == 1 && selectedCategories.contains("__all__"))) {
                logEvent("save_empty");
            }

            // All type-1 items go in as server categories before the selection is set; listeners
            // are notified last.
            categoryManager.addServerCategories(channelItemList);
            categoryManager.setSelectedCategories(selectedCategories, true);
            categoryManager.notifyListRefreshed();
        }

    }

    @Override
    public void onCategoryListRefreshed() {
        // Keeps the open grid in step with CategoryManager.
        if (adapter != null) {
            adapter.reload();
        }
    }

    @Override
    public void onCategoryBadgeChanged() {
    }

    @Override
    public void onCategorySubscribed(ChannelItem item) {
        // A subscribed channel becomes the one to switch to on close; null is ignored.
        if (item != null) {
            selectedCategory = item;
        }
    }
}
