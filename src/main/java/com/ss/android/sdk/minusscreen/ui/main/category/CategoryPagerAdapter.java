/*
 * Feeds a ViewPager with one fragment per channel in the categories list and tracks which page is
 * primary. getItem builds each page from its ChannelItem, while getItemId, getFragmentName and
 * getItemPosition key pages by category string rather than by index. setPrimaryItem keeps a weak
 * reference to the current page object and drives the PageActions set and unset callbacks and the
 * PrimaryPageListener; isCurrentPage and getPrimaryPage read that reference. The same list also
 * backs page titles and the CategoryTabStrip items.
 */
package com.ss.android.sdk.minusscreen.ui.main.category;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.ss.android.common.app.BaseStatePagerAdapter;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.PageActions;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.ui.feed.ArticleRecentFragment;
import com.ss.android.sdk.minusscreen.ui.feed.FeedFragment;
import com.ss.android.sdk.minusscreen.ui.view.CategoryTabStrip;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class CategoryPagerAdapter extends BaseStatePagerAdapter implements CategoryTabStrip.TabItemProvider {
    private static final String TAG = "CateAdapter";

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        ChannelItem cate = categories.get(position);
        Logger.v(TAG, "getItem " + cate.category);
        Bundle args = new Bundle();
        args.putString("category", cate.category);
        args.putInt("categorytype", cate.type);
        args.putBoolean("use_info_structure", true);
        if (cate.type == 4) {
            f = new ArticleRecentFragment();
        } else if (cate.type == 3) {
            f = new ArticleRecentFragment();
        } else if(cate.type == 1){
            f = new ArticleRecentFragment();
        } else if (cate.type == 5) {
            // web page channel
            if (!StringUtils.isEmpty(cate.webUrl)) {
                int daymode = appSettings.isNightMode() ? 0 : 1;
                String url = cate.webUrl;
                StringBuilder url_builder = new StringBuilder(url);
                // The day-mode flag goes into the URL fragment: a URL holding '#' past its first
                // character gets "&tt_daymode=N", otherwise "#tt_daymode=N" is appended, N being 0
                // at night and 1 by day. By day "a/b" becomes "a/b#tt_daymode=1" and "a/b#x"
                // becomes "a/b#x&tt_daymode=1".
                if (url != null && url.indexOf('#') > 0) {
                    url_builder.append("&");
                } else {
                    url_builder.append("#");
                }
                url_builder.append("tt_daymode=").append(daymode);
                url = url_builder.toString();
                // JavaScript is enabled for sticky channels and, whether sticky or not, for the
                // worldcup_subject category.
                boolean isSupportJS = cate.isSticky();
                if ("worldcup_subject".equals(cate.category)) {
                    isSupportJS = true;
                }
                args.putBoolean("support_js", isSupportJS);
                args.putString("bundle_url", url);
                args.putBoolean("bundle_no_hw_acceleration", true);
                f = new FeedFragment();
            }
        }
        if (f != null) {
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        if (object instanceof Fragment) {
            try {
                Fragment f = (Fragment)object;
                // After the base class detaches the page, the fragment is also removed through
                // mCurTransaction when one is pending; any failure is logged rather than thrown.
                if (mCurTransaction != null) {
                    mCurTransaction.remove(f);
                }
            } catch (Exception e) {
                Logger.w(TAG, "destroyItem remove fragment exception: " + e);
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // A page is found by its category, so after the list changes it moves to the index of the
        // first channel with that category. Pages that are not PageActions, have no category, or
        // whose category is gone return POSITION_NONE, which tells ViewPager to drop them.
        if (object instanceof PageActions) {
            String category = ((PageActions)object).getCategory();
            if (!StringUtils.isEmpty(category)) {
                int position = 0;
                for (ChannelItem channelItem : categories) {
                    if (category.equals(channelItem.category)) {
                        return position;
                    }
                    position++;
                }
            }
        }

        return POSITION_NONE;
    }

    /**
     * Ids are handed out lazily from nextCategoryId and are never reused or removed, so a category
     * keeps its id for the life of the adapter.
     */
    private HashMap<String, Integer> categoryIds = new HashMap<>();
    private int nextCategoryId = 1;
    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < categories.size()) {
            ChannelItem fSettings = categories.get(position);
            // __all__ is pinned to id 0 and other categories count up from 1 in the order first
            // asked for: "news" then "video" get 1 and 2, and "news" asked again still gets 1.
            // Out-of-range positions return the position itself.
            if("__all__".equals(fSettings.category))
                return 0;
            Integer itemId = categoryIds.get(fSettings.category);
            if (itemId == null) {
                itemId = nextCategoryId;
                categoryIds.put(fSettings.category, itemId);
                nextCategoryId++;
            }

            return itemId;
        } else {
            return position;
        }
    }

    /**
     * The last position given to setPrimaryItem, -1 before any; primaryPageRef holds that page
     * weakly, so the adapter does not keep a discarded page alive.
     */
    int primaryPosition = -1;
    WeakReference<Object> primaryPageRef;

    public CategoryPagerAdapter(FragmentManager fragmentManager,
                                List<ChannelItem> fs, ViewPager viewPager, PrimaryPageListener listener) {
        super(fragmentManager);
        this.categories = fs;
        appSettings = AppData.getInstance();
        this.viewPager = viewPager;
        this.primaryPageListener = listener;

        // Looks up the base adapter's mCurTransaction field by reflection and makes it accessible;
        // if that fails, curTransactionField stays null and only a warning is logged.
        try {
            // field "b" holds the current fragment transaction
            curTransactionField = BaseStatePagerAdapter.class.getDeclaredField("mCurTransaction");
            curTransactionField.setAccessible(true);
        } catch (Exception e) {
            Logger.w(TAG, "get mCurTransaction Field exception: " + e);
        }
    }

    /**
     * Told the new position each time a different page object becomes primary.
     */
    public static interface PrimaryPageListener {
        void onPrimaryPositionChanged(int position);
    }

    @Override
    protected String getFragmentName(int position) {
        String fragmentName = null;
        // Names follow the channel, such as "cate_news", rather than its index; out-of-range
        // positions use the base naming.
        if (position >= 0 && position < categories.size()) {
            ChannelItem fSettings = categories.get(position);
            fragmentName = "cate_" + fSettings.category;
        } else {
            fragmentName = super.getFragmentName(position);
        }
        return fragmentName;
    }

    public Fragment getFragmentAt(int position) {
        // Finds an already added fragment by the tag makeFragmentName gives for this pager id and
        // position; null when none has that tag.
        return fragmentManager.findFragmentByTag(makeFragmentName(viewPager.getId(), position));
    }
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this repeatedly, so logging is limited to position changes.
        if (primaryPosition != position) {
            Logger.v(TAG, "setPrimaryItem " + position);
        }
        // Anything thrown by the base call or the page callbacks is swallowed, which can leave
        // primaryPosition and primaryPageRef at their old values.
        try {
            super.setPrimaryItem(container, position, object);
            primaryPosition = position;

            if (object != null) {
                Object oldObject = primaryPageRef != null ? primaryPageRef.get() : null;
                // Callbacks run only when the page object changes: the old page is unset before
                // the listener hears the new position and before the new page is set. If the old
                // reference was cleared, the new page is still treated as a change.
                if (oldObject != object && oldObject instanceof PageActions) {
                    ((PageActions)oldObject).onUnsetAsPrimaryPage();
                }
                if (oldObject != object) {
                    if (primaryPageListener != null) {
                        primaryPageListener.onPrimaryPositionChanged(position);
                    }

                    primaryPageRef = new WeakReference<Object>(object);
                    Object o = object;
                    if (o instanceof PageActions) {
                        ((PageActions)o).onSetAsPrimaryPage();
                    }
                }
            } else {
                // A null page clears the reference so getPrimaryPage returns null.
                primaryPageRef = null;
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    public boolean isCurrentPage(PageActions page) {
        // Identity with the primary page is checked first; an ArticleRecentFragment that is not
        // that object still counts as current when its category equals the one at the ViewPager's
        // current item.
        boolean isCurrent = page != null && primaryPageRef != null && page == primaryPageRef.get();
        if (!isCurrent && viewPager != null && page instanceof ArticleRecentFragment) {
            String category = ((ArticleRecentFragment)page).getCategory();
            int current = viewPager.getCurrentItem();
            if (current >= 0 && current < categories.size() && category != null) {
                return category.equals(categories.get(current).category);
            }
        }

        return isCurrent;
    }

    /**
     * Null when nothing is primary, the page was collected, or it is not a PageActions.
     */
    public PageActions getPrimaryPage() {
        if (primaryPageRef != null) {
            Object object = primaryPageRef.get();
            if (object instanceof PageActions)
                return (PageActions)object;
        }
        return null;
    }

    public String getCategoryName(int position) {
        // Out-of-range positions yield an empty string; getPageTitle uses this for tab titles.
        if (position >= 0 && position < categories.size()) {
            return categories.get(position).getName();
        }
        return "";
    }


    private Field curTransactionField = null;
    private List<ChannelItem> categories;
    private ViewPager viewPager;
    private AppData appSettings;
    private PrimaryPageListener primaryPageListener;

    public ChannelItem getTabItem(int position) {
        // Gives the CategoryTabStrip the channel at a position, or null outside the list.
        if (position >= 0 && position < categories.size()) {
            return categories.get(position);
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getCategoryName(position);
    }
}
