/*
 * A horizontally scrolling strip of channel tabs that follows a ViewPager: one tab is inflated per
 * adapter page, and the strip keeps the selected tab in view. The pager's scroll callbacks,
 * handled by PageChangeForwarder, update currentPosition and positionOffset. From those two values
 * computeIndicatorBounds finds the indicator rectangle, which is used both to scroll the strip and
 * to clip a highlight text drawn over the tabs. setViewPager must be called after the pager has an
 * adapter, and that adapter must also implement TabItemProvider. Tab taps are passed to an
 * OnTabClickListener, and pager events are passed on to externalPageListener.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.model.ChannelItem;

/**
 * Displays a horizontal scrollable widget that shows the opened tabs
 */
public class CategoryTabStrip extends HorizontalScrollView {
    private LinearLayout.LayoutParams otherTabParams;

    /**
     * The style of the tab strip
     */
    public enum Style {
        Light,
        Dark,
    }

    public interface OnTabClickListener {
        void onTabReselected(int position);
        void onTabSelected(int position);
    }

    /**
     * Object that provides additional {@link ChannelItem} item for each tab
     */
    public interface TabItemProvider {
        ChannelItem getTabItem(int position);
    }

    private OnTabClickListener tabClickListener;

    private ViewPager viewPager;

    private LinearLayout tabContainer;// 这是包裹住所有Tab的容器，用来做位置的运移

    private CategoryManager channelManager;

    /**
     * Number of tabs built by the last populateTabs call; refreshAllTabs and the indicator logic
     * use it as the tab count.
     */
    private int tabCount;

    /**
     * Index of the page the pager is scrolling from. The tab after it is the one being blended
     * toward by positionOffset.
     */
    private int currentPosition = 0;

    private Style style = Style.Light;// 样式

    private boolean nightMode;

    /**
     * Fraction in [0, 1) of the way from currentPosition toward the next page, as the pager
     * reports it.
     */
    private float positionOffset = 0f;

    private Paint paint;

    /**
     * Bounds of the current indicator in this view's coordinates. They are used both as the clip
     * for the highlight text and as the scroll target.
     */
    private Rect indicatorRect = new Rect();

    private Rect iconRect = new Rect();

    /**
     * Value is in dp here and becomes pixels in the constructor; it is the minimum gap kept
     * between the indicator and the visible edges.
     */
    private int scrollPadding = 10;// 两边的填充

    /**
     * Scroll X that scrollToIndicator last applied. A new scrollTo is issued only when the
     * computed target differs from it.
     */
    private int scrollTarget = 0;// 滑动的目标

    /**
     * Whether the channel in selected by click
     */
    private boolean clickScrolling;

    private int tabMargin = 0;//单元之间的边距 现在是0 即间距都没有

    /**
     * Installed on the pager in setViewPager; it updates this strip and then forwards every
     * callback to externalPageListener.
     */
    private final PageChangeForwarder pageListener = new PageChangeForwarder();

    /**
     * Last state reported by the pager. onPageSelected uses it to tell an unanimated jump from a
     * swipe.
     */
    private int pagerScrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * One drawable each for the tab before, at and after currentPosition, indexed 0 to 2 in draw.
     */
    private TextDrawable[] iconDrawables = new TextDrawable[3];

    public ViewPager.OnPageChangeListener externalPageListener;

    private Drawable leftEdgeDrawable;//复杂化的阴影，这里并未用到

    private Drawable rightEdgeDrawable;

    private LinearLayout.LayoutParams firstTabParams;

    private LayoutInflater inflater;

    public CategoryTabStrip(Context context) {
        this(context, null);
    }

    public CategoryTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        channelManager = CategoryManager.getInstance(context);
        inflater = LayoutInflater.from(context);

        setFillViewport(true);
        setWillNotDraw(false);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The container's right padding uses the top_category_height dimension, which reserves
        // space after the last tab. getScrollRange and scrollToIndicator subtract this padding
        // from the visible width.
        final int paddingRight = context.getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getResourceId("dimen","top_category_height"));
        tabContainer.setPadding(tabContainer.getPaddingLeft(), tabContainer.getPaddingTop(), paddingRight, tabContainer.getPaddingBottom());
        addView(tabContainer);

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dp-to-pixel conversion runs once, here; doing it again would scale the fields twice.
        scrollPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollPadding, dm);
        tabMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabMargin, dm);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        firstTabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        otherTabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        otherTabParams.leftMargin = tabMargin;

        // All three highlight drawables are created up front so that draw never allocates.
        for (int i = 0; i < iconDrawables.length; i++) {
            iconDrawables[i] = new TextDrawable(getContext());
        }
    }

    public void setStyle(Style style) {
        this.style = style;
        refreshTabs();
    }

    public void setNightMode(boolean isNightMode) {
        this.nightMode = isNightMode;
        refreshTabs();
    }

    /**
     * Returns the index just before the first tab whose right edge passes the visible width, or
     * the last index if all tabs fit. Example: tab right edges 100, 200, 300 with width 250 and no
     * padding give 1. The result is never below 1, even when the first tab already overflows or
     * there is a single tab.
     */
    public int getLastFullVisibleChildPosition() {
        int position = tabContainer.getChildCount() - 1;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            if (tabContainer.getChildAt(i).getRight() > getWidth() - getPaddingLeft()) {
                position = i - 1;
                break;
            }
        }
        return Math.max(1, position);
    }

    public void refreshTabAt(int position) {
        if (position < 0 || position >= tabContainer.getChildCount()) return;
        updateTabView(tabContainer.getChildAt(position));
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    /**
     * The pager must already have an adapter. Its existing page-change listener is replaced, so
     * other listeners must register through setOnPageChangeListener to keep receiving events.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;

        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager.setOnPageChangeListener(pageListener);

        populateTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        externalPageListener = listener;
    }

    /**
     * Rebuilds every tab from the adapter. The adapter is cast to TabItemProvider, so an adapter
     * that does not implement it throws a ClassCastException here.
     */
    public void populateTabs() {
        tabContainer.removeAllViews();

        tabCount = viewPager.getAdapter().getCount();
        final PagerAdapter adapter = viewPager.getAdapter();

        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            ChannelItem item = ((TabItemProvider) adapter).getTabItem(i);
            addTab(i, title, item);
        }

        refreshAllTabs();

        // Child positions are only known after layout, so the first scroll to the current tab
        // waits for the next global layout. The listener then removes itself so it runs only once;
        // each populateTabs call adds a new one.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                currentPosition = viewPager.getCurrentItem();
                scrollToIndicator(currentPosition, 0);//因为在populate之后执行，这里只是跳转到 ActiveTab所在位置去显示
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // After the normal drawing, the highlight text is drawn over the current tab and its two
        // neighbours, clipped to the indicator rectangle. Only the part of a title under the
        // moving indicator takes the highlight colour.
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            if (i < currentPosition - 1 || i > currentPosition + 1) {
                continue;
            }
            View tab = tabContainer.getChildAt(i);
            final TextView title = getTabTitle(tab);
            if (title == null) {
                continue;
            }
            // Maps tab i to 0, 1 or 2. Example: with currentPosition 4, tabs 3, 4 and 5 use
            // drawables 0, 1 and 2; the range check above keeps the index in bounds.
            TextDrawable d = iconDrawables[i - currentPosition + 1];
            int sc = canvas.save();
            canvas.clipRect(indicatorRect);

            applyIndicatorStyle(d, title);
            // Centres the drawable on the title, converting from title to tab to strip
            // coordinates, plus this view's padding.
            int left = tab.getLeft() + title.getLeft() + (title.getWidth()
                    - d.getIntrinsicWidth()) / 2 + getPaddingLeft();
            int top = tab.getTop() + title.getTop() + (title.getHeight()
                    - d.getIntrinsicHeight()) / 2 + getPaddingTop();
            iconRect.set(left, top, left + d.getIntrinsicWidth(), top + d.getIntrinsicHeight());
            d.setBounds(iconRect);
            d.draw(canvas);
            canvas.restoreToCount(sc);

        }

        // Draw Edge Drawable
        final int sc = canvas.save();
        final int scrollX = getScrollX();
        final int height = getHeight();
        final int rightEdgeWidth = getWidth() - tabContainer.getPaddingRight();
        // The edge drawables are drawn in viewport coordinates by cancelling the scroll. The left
        // one shows only when the strip is scrolled, and the right one only while more content
        // lies beyond the right edge.
        canvas.translate(scrollX, 0);
        if (leftEdgeDrawable != null && scrollX > 0) {
            leftEdgeDrawable.setBounds(0, 0, leftEdgeDrawable.getIntrinsicWidth(), height);
            leftEdgeDrawable.draw(canvas);
        }

        if (rightEdgeDrawable != null && scrollX < getScrollRange()) {
            rightEdgeDrawable.setBounds(rightEdgeWidth - rightEdgeDrawable.getIntrinsicWidth(), 0, rightEdgeWidth, height);
            rightEdgeDrawable.draw(canvas);
        }

        canvas.restoreToCount(sc);

    }

    /**
     * Returns null for a null view or for a view whose tag is not a TabHolder. Callers then skip
     * that tab.
     */
    private TextView getTabTitle(View tab) {
        if (tab == null) {
            return null;
        }
        TabHolder holder = null;
        if (tab.getTag() instanceof TabHolder)
            holder = (TabHolder) tab.getTag();
        if (holder == null) {
            return null;
        }
        return holder.title;
    }

    /**
     * Copies the title's size, typeface and text so the highlight lies exactly over the title.
     * Only its colour differs, chosen by style and night mode.
     */
    private void applyIndicatorStyle(TextDrawable d, TextView title) {
        // Text
        d.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize());
        d.setTypeface(title.getTypeface());
        d.setText(title.getText());

        // Text Color
        if (style == Style.Light) {
            d.setTextColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color","category_tab_highlight_text"), nightMode)));
        } else if (style == Style.Dark) {
            d.setTextColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color","ssxinzi8"), nightMode)));
        }
    }

    private void refreshTabs() {
        if (style == Style.Light) {

        } else if (style == Style.Dark) {

        }

        refreshAllTabs();
        invalidate();
    }

    /**
     * The dot is shown when the item is selected or its category is in the manager's subscribed or
     * new-subscription maps. Tabs without a holder or an item are left unchanged.
     */
    private void updateTabView(View tabView) {
        TabHolder holder = (TabHolder) tabView.getTag();
        if (holder == null || holder.item == null) {
            return;
        }

        // Update Dot
        holder.dot.setVisibility(
                !holder.item.selected && !channelManager.subscribedCategories.containsKey(holder.item.category)
                        && !channelManager.subNewCategories.containsKey(holder.item.category) ? INVISIBLE : VISIBLE
        );

        // Text Color
        if (style == Style.Light) {
            // The dot image is set only when the dot is visible, so a hidden dot keeps whatever
            // image it had before.
            holder.title.setTextColor(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color","category_tab_text"), nightMode)));
            if (holder.dot.getVisibility() == VISIBLE) {
                holder.dot.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable","ic_new_category_tip"), nightMode));
            }
        } else if (style == Style.Dark) {
            holder.title.setTextColor(ToastUtils.adjustAlpha(getResources().getColor(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color","ssxinzi8"), nightMode)), 178));
            if (holder.dot.getVisibility() == VISIBLE) {
                holder.dot.setImageResource(NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable","ic_new_category_tip_dark"), nightMode));
            }
        }
    }

    /**
     * Relies on tabCount matching the container's child count, which holds after populateTabs.
     */
    public void refreshAllTabs() {
        for (int i = 0; i < tabCount; i++) {
            updateTabView(tabContainer.getChildAt(i));
        }
    }

    // Compute position of indicator line
    private void computeIndicatorBounds(Rect rect) {
        // The indicator starts as the current title's span in container coordinates. If a title is
        // missing, the method returns early and the rectangle keeps its previous value.
        final View currentTab = tabContainer.getChildAt(currentPosition);
        final TextView title = getTabTitle(currentTab);
        if (title == null) {
            return;
        }
        float indicatorLeft = currentTab.getLeft() + title.getLeft();
        float indicatorRight = indicatorLeft + title.getWidth();

        if (positionOffset > 0f && currentPosition < tabCount - 1) {
            final View nextTab = tabContainer.getChildAt(currentPosition + 1);
            final TextView nextTitle = getTabTitle(nextTab);
            if (nextTitle == null) {
                return;
            }
            final float nextIndicatorLeft = nextTab.getLeft() + nextTitle.getLeft();
            final float nextIndicatorRight = nextIndicatorLeft + nextTitle.getWidth();

            // Linear blend toward the next title. Example: current left 100 and width 60, next
            // left 180 and width 80, offset 0.25 give left 0.25*180+0.75*100 = 120 and right
            // 0.25*260+0.75*160 = 185.
            indicatorLeft = positionOffset * nextIndicatorLeft + (1f - positionOffset) * indicatorLeft;
            indicatorRight = positionOffset * nextIndicatorRight + (1f - positionOffset) * indicatorRight;
        }

        rect.set(
                (int) indicatorLeft + getPaddingLeft(),
                getPaddingTop() + currentTab.getTop() + title.getTop(),
                (int) indicatorRight + getPaddingLeft(),
                getPaddingTop() + currentTab.getTop() + title.getTop() + title.getHeight()
        );
    }



    /**
     * Content width minus the visible width, never negative. Example: content 1000, view 400, no
     * view padding, container right padding 40 gives 1000-360 = 640.
     */
    private int getScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            int childWidth = getChildAt(0).getWidth();
            int containerWidth = getWidth() - getPaddingLeft() - getPaddingRight() - tabContainer.getPaddingRight();
            scrollRange = Math.max(0, childWidth - containerWidth);
        }
        return scrollRange;
    }

    /**
     * Each tab stores a TabHolder as its tag; getTabTitle and updateTabView depend on it. The item
     * is read without a null check here, so getTabItem must return an item for every position.
     */
    private void addTab(final int position, CharSequence title, ChannelItem item) {
        final View tabView = inflater.inflate(ResourceUtils.getInstance().getResourceId("layout", "category_tab"), this, false);
        TabHolder holder = new TabHolder();
        holder.title = (TextView)tabView.findViewById(ResourceUtils.getInstance().getResourceId("id","category_text"));
        holder.dot = (ImageView)tabView.findViewById(ResourceUtils.getInstance().getResourceId("id", "category_dot"));
        holder.item = item;
        tabView.setTag(holder);

        final TextView tabTitle = holder.title;

        tabTitle.setText(title);
        tabTitle.setGravity(Gravity.CENTER);

        tabTitle.setSingleLine();

        holder.dot.setVisibility(
                !holder.item.selected && !channelManager.subscribedCategories.containsKey(holder.item.category)
                        && !channelManager.subNewCategories.containsKey(holder.item.category) ? INVISIBLE : VISIBLE
        );

        tabView.setFocusable(true);
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already current reports a reselect. Any other tap marks
                // clickScrolling, so scrollToIndicator ignores the pages passed on the way until
                // the pager settles.
                if (tabClickListener != null && viewPager.getCurrentItem() == position) {
                    tabClickListener.onTabReselected(position);
                } else {
                    clickScrolling = true;
                    if (tabClickListener != null) {
                        tabClickListener.onTabSelected(position);
                    }
                }
            }
        });

        // Only tabs after the first get the left margin, so no gap appears before the first tab.
        if(position == 0){
            tabContainer.addView(tabView, position, firstTabParams);
        }else{
            tabContainer.addView(tabView, position, otherTabParams);
        }

    }

    /**
     * Scrolls just enough to keep the indicator at least scrollPadding inside the visible area.
     * The offset parameter is not read.
     */
    private void scrollToIndicator(int position, int offset) {
        if (tabCount == 0) {
            return;
        }

        // During a tap-started scroll, positions other than the pager's destination are skipped so
        // the strip does not jump through the tabs in between.
        if (clickScrolling && position != viewPager.getCurrentItem()) {
            return;
        }

        computeIndicatorBounds(indicatorRect);

        int targetScrollX = scrollTarget;
        // Example: scrollX 0, width 400, container right padding 40, scrollPadding 30. An
        // indicator ending at 380 passes 0+360-30 = 330, so the target becomes 380-360+30 = 50. An
        // indicator starting left of scrollX+30 is instead aligned 30 px inside the left edge.
        if (indicatorRect.left < getScrollX() + scrollPadding) {
            targetScrollX = indicatorRect.left - scrollPadding;
        } else if (indicatorRect.right > getScrollX() + (getWidth() - tabContainer.getPaddingRight()) - scrollPadding) {
            targetScrollX = indicatorRect.right - (getWidth() - tabContainer.getPaddingRight()) + scrollPadding;
        }

        if (targetScrollX != scrollTarget) {
            scrollTo(targetScrollX, 0);
            scrollTarget = targetScrollX;
        }
    }

    private class PageChangeForwarder implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Reported positions are stored before scrolling because computeIndicatorBounds reads
            // these fields.
            currentPosition = position;
            CategoryTabStrip.this.positionOffset = positionOffset;

            if (tabContainer.getChildAt(position) != null) {//ActiveTab所在位置
                scrollToIndicator(position, (int) (positionOffset * tabContainer.getChildAt(position).getWidth()));
            }

            invalidate();

            if (externalPageListener != null) {
                externalPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // At rest the tap flag is cleared. The first and last pages snap fully to the start or
            // end, while other pages only need the indicator brought into view.
            pagerScrollState = state;
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                clickScrolling = false;
                if (viewPager.getCurrentItem() == 0) {
                    scrollTo(0, 0);
                } else if (viewPager.getCurrentItem() == tabCount - 1) {
                    scrollTo(getScrollRange(), 0);
                } else {
                    scrollToIndicator(viewPager.getCurrentItem(), 0);
                }
            }

            if (externalPageListener != null) {
                externalPageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without animation (a tab tap) reports no scroll, so the indicator moves here;
            // a swipe or smooth jump moves it in onPageScrolled.
            if (pagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Set only when the pager is idle; while it is moving, onPageScrolled already
                // keeps these fields up to date.
                currentPosition = position;
                CategoryTabStrip.this.positionOffset = 0f;
                scrollToIndicator(position, 0);
                invalidate();
            }
            if (externalPageListener != null) {
                externalPageListener.onPageSelected(position);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state passed here must be the SavedState built by onSaveInstanceState. Only
        // currentPosition is restored; the tabs themselves are rebuilt by populateTabs.
        SavedState ss = (SavedState) state; // SavedState is defined below
        super.onRestoreInstanceState(ss.getSuperState());
        currentPosition = ss.currentPosition;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.currentPosition = currentPosition;
        return ss;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        long start = System.currentTimeMillis();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (Logger.debug()) {
            Logger.d("CategoryTabStrip", "onMeasure: " + (System.currentTimeMillis() - start));
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        long start = System.currentTimeMillis();
        super.onLayout(changed, l, t, r, b);
        if (Logger.debug()) {
            Logger.d("CategoryTabStrip", "onLayout: " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * 用于保存当前的View状态（主要如果是滚动到特定位置情况。）
     */

    static class SavedState extends BaseSavedState {
        int currentPosition;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the same order writeToParcel writes them.
            currentPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentPosition);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Stored as each tab view's tag; it links the view to its title, dot and channel item.
     */
    static class TabHolder {
        TextView title;
        ImageView dot;
        ChannelItem item;
    }

}
