/*
 * Provides a base activity that inflates a shared frame layout, finds the title bar widgets by
 * resource name through ResourceUtils, and routes back clicks and horizontal swipes to
 * onBackPressed. Subclasses tune it through overridable getters for layout mode, content layout,
 * background colours and swipe direction. On every resume, tryRefreshTheme compares SdkAppData's
 * night flag with the cached one and re-skins only when it changed. Depending on the mode, it
 * leaves the change to the subclass, toggles an overlay, or swaps the backgrounds and colours of
 * the bar and buttons. finishWithAnimation slides the root view out before finishing.
 */
package com.ss.android.sdk.article.base.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.ui.view.SwipeOverlayFrameLayout;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.SdkAppData;

/**
 * 有标题栏的Activity基类，支持夜间模式切换和滑动返回
 */
public class TitleBarActivity extends SSActivity {

    /**
     * 标题，对应 id:title
     */
    protected TextView titleText;

    /**
     * 后退按钮，对应 id:back
     */
    protected TextView backButton;

    /**
     * 右侧按钮，对应 id:right_text
     */
    protected TextView rightText;

    /**
     * 右侧进度条，对应 id:right_progress
     */
    protected ProgressBar rightProgress;

    /**
     * 标题栏，对应id: title_bar
     */
    protected View titleBar;

    /**
     * 所有布局的根容器，对应 id:root_view
     */
    protected View rootView;

    /**
     * 布局类型
     */
    protected int layoutMode;

    /**
     * 自定义内容布局
     */
    protected int customLayout;

    /**
     * Assigned in onCreate after setContentView, and dereferenced without a null check by
     * tryRefreshTheme from onResume.
     */
    protected SdkAppData appConfig;
    /**
     * The last theme applied. It starts false, so a first resume in day mode applies nothing, and
     * only a night start triggers applyNightTheme.
     */
    protected boolean nightMode = false;
    protected SwipeOverlayFrameLayout swipeOverlay;
    protected View nightOverlay;

    /**
     * Prevents the exit animation from starting twice. onAnimationEnd clears it.
     */
    private boolean exiting = false;

    /**
     * 选择子类的基础布局
     */
    protected int getLayoutMode() {
        // 0 swaps resources, 1 leaves night mode to the subclass and 2 toggles the overlay view.
        // initViews coerces any other value to 0.
        return 0;
    }

    /**
     * 自定义内容布局
     */
    protected int getContentLayout() {
        // Read once into customLayout, before super.onCreate runs.
        return 0;
    }

    protected int getLayoutResId() {
        return ResourceUtils.getInstance().getResourceId("layout", "fragment_activity");
    }

    /**
     * 背景色
     */
    protected int getWindowBgColor() {
        return ResourceUtils.getInstance().getResourceId("color", "default_window_bg");
    }

    /**
     * 夜间模式背景色
     */
    protected int getNightWindowBgColor() {
        return ResourceUtils.getInstance().getResourceId("color", "default_window_bg_night");
    }

    /**
     * Writes only into the title bar's text view. Calls made before initViews find titleText null
     * and are ignored.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 获取LayoutMode前先保存自定义的layout
        customLayout = getContentLayout();
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before content is added, so requestFeatures must
        // stay ahead of setContentView.
        requestFeatures();

        setContentView(getLayoutResId());
        appConfig = SdkAppData.getInstance();
        // initViews looks up views that exist only after setContentView has inflated the layout.
        initViews();
    }

    /**
     * 特征设置
     */
    protected void requestFeatures() {
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
    }

    /**
     * 初始化根布局和内容布局
     */
    protected void initViews() {
        // The layout mode is fixed here, once per creation. Later changes to getLayoutMode have no
        // effect until the activity is recreated.
        layoutMode = getLayoutMode();
        if (layoutMode != 1 && layoutMode != 2) {
            layoutMode = 0;
        }
        rootView = findViewById(ResourceUtils.getInstance().getResourceId("id", "root_view"));
        titleBar = findViewById(ResourceUtils.getInstance().getResourceId("id", "title_bar"));
        nightOverlay = findViewById(ResourceUtils.getInstance().getResourceId("id", "night_mode_overlay"));
        if (titleBar != null) {
            // These lookups search only inside the title bar. A layout without title_bar leaves
            // all four widgets null, and every later use checks for that.
            backButton = (TextView) titleBar.findViewById(ResourceUtils.getInstance().getResourceId("id", "back"));
            rightText = (TextView) titleBar.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_text"));
            titleText = (TextView) titleBar.findViewById(ResourceUtils.getInstance().getResourceId("id", "title"));
            rightProgress = (ProgressBar) titleBar.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_progress"));
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClicked();
                }

            });
        }
        View view = findViewById(ResourceUtils.getInstance().getResourceId("id", "swipe_overlay"));
        // The swipe listener is attached only when the swipe_overlay view really is a
        // SwipeOverlayFrameLayout.
        if (view != null && view instanceof SwipeOverlayFrameLayout) {
            swipeOverlay = (SwipeOverlayFrameLayout) view;
        }
        // isSwipeBackEnabled is checked both here and inside each callback, so an override that
        // later returns false stops an already attached listener from going back.
        if (isSwipeBackEnabled() && swipeOverlay != null) {
            swipeOverlay.setOnSwipeListener(new SwipeOverlayFrameLayout.OnSwipeListener() {
                @Override
                public boolean onSwipeRight() {
                    // With the default reversed value of true, a right swipe goes back and a left
                    // swipe returns false, which leaves that gesture unhandled.
                    if (isSwipeBackEnabled() && isSwipeBackReversed()) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSwipeLeft() {
                    if (isSwipeBackEnabled() && !isSwipeBackReversed()) {
                        onBackPressed();
                        return true;
                    }
                    return false;
                }

            });
        }

    }

    protected boolean isSwipeBackEnabled() {
        return true;
    }

    protected boolean isSwipeBackReversed() {
        return true;
    }

    /**
     * 点击返回按钮
     */
    protected void onBackClicked() {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tryRefreshTheme();
    }

    @Override
    protected void tryRefreshTheme() {
        // This local shadows the field; the field is updated only when the two values differ,
        // which is what makes repeated resumes cheap.
        boolean nightMode = appConfig.isNightMode();
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            applyNightTheme();
        }
    }

    /**
     * 切换夜间模式
     */
    protected void applyNightTheme() {
        // In mode 1, night mode is left to the subclass, so this returns without touching any
        // views.
        if (layoutMode == 1) {
            // 子类自己实现切换
            return;
        }

        // In mode 2, only the night_mode_overlay view is shown or hidden; no backgrounds or
        // colours change.
        if (layoutMode == 2) {
            if (nightOverlay != null) {
                if (this.nightMode) {
                    nightOverlay.setVisibility(View.VISIBLE);
                } else {
                    nightOverlay.setVisibility(View.GONE);
                }
            }
            return;
        }
        Resources res = getResources();
        boolean nightMode = this.nightMode;
        // Each resource id is picked by name from a day/night pair. For example, night mode
        // resolves "bg_titlebar_night" instead of "bg_titlebar".
        int windowBg = nightMode ? getNightWindowBgColor() : getWindowBgColor();
        int titleBg = nightMode ? ResourceUtils.getInstance().getResourceId("drawable", "bg_titlebar_night") : ResourceUtils.getInstance().getResourceId("drawable", "bg_titlebar");
        int titleTextColor = nightMode ? ResourceUtils.getInstance().getResourceId("color", "title_text_color_night") : ResourceUtils.getInstance().getResourceId("color", "title_text_color");
        int btnCommon = nightMode ? ResourceUtils.getInstance().getResourceId("drawable", "btn_common_night") : ResourceUtils.getInstance().getResourceId("drawable", "btn_common");
        int btnBack = nightMode ? ResourceUtils.getInstance().getResourceId("drawable", "btn_back_night") : ResourceUtils.getInstance().getResourceId("drawable", "btn_back");
        ColorStateList rightTextColor = res.getColorStateList(nightMode ? ResourceUtils.getInstance().getResourceId("color", "btn_common_text_night") : ResourceUtils.getInstance().getResourceId("color", "btn_common_text"));
        if (rootView != null) {
            rootView.setBackgroundResource(windowBg);
        }
        if (titleText != null) {
            titleText.setTextColor(res.getColor(titleTextColor));
        }

        if (titleBar != null) {
            titleBar.setBackgroundResource(titleBg);
        }

        if (backButton != null) {
            // The back button gets the common button background only when isBackEnabled is true.
            // It gets the back arrow drawable only when isSwipeEnabled is true, and its text
            // colour is always set.
            if (appConfig.isBackEnabled()) {
                ToastUtils.setViewBackground(backButton, btnCommon);
            }
            backButton.setTextColor(rightTextColor);
            if (appConfig.isSwipeEnabled()) {
                backButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                backButton.setCompoundDrawablesWithIntrinsicBounds(btnBack, 0, 0, 0);
            }

        }

        if (rightText != null) {
            ToastUtils.setViewBackground(rightText, btnCommon);
            rightText.setTextColor(rightTextColor);
        }
    }

    /**
     * 显示标题栏
     */
    public void showTitleBar() {
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏标题栏
     */
    public void hideTitleBar() {
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the activity is already finishing or an exit animation is running. Without a
     * root view, or when loading the animation throws, it finishes at once.
     */
    protected void finishWithAnimation() {
        if (isFinishing()) {
            return;
        }
        if (rootView != null) {
            if (exiting) {
                return;
            }
            exiting = true;
            try {
                Animation anim = AnimationUtils.loadAnimation(this, ResourceUtils.getInstance().getResourceId("anim", "slide_out_right"));
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        exiting = false;
                        finish();
                        // overridePendingTransition(0, 0) after finish suppresses the default
                        // window transition, because the slide-out has already played.
                        overridePendingTransition(0, 0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                rootView.startAnimation(anim);
            } catch (Throwable e) {
                finish();
            }
        } else {
            finish();
        }
    }
}
