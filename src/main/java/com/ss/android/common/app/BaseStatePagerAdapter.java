/*
 * Implements PagerAdapter over a FragmentManager. instantiateItem and destroyItem gather attach,
 * add and detach steps into one transaction, which finishUpdate commits and executes at once.
 * setPrimaryItem tracks the one page whose menu and visibility hint are on. Saved states live in a
 * map keyed by tag, go out and come back through saveState and restoreState, and are used up when
 * a page for that tag is built again.
 */
package com.ss.android.common.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * Pager adapter of fragments found again by tag (makeFragmentName). A page that leaves the pager
 * is detached and its saved state kept under its fragment name; a page built anew for that name
 * starts from the kept state. Subclasses may remove the fragment after super.destroyItem through
 * mCurTransaction, the transaction of the current update.
 */
public abstract class BaseStatePagerAdapter extends PagerAdapter {
    protected final FragmentManager fragmentManager;
    /**
     * This is open from the first instantiate or destroy of an update until finishUpdate, and null
     * when nothing is pending.
     */
    protected FragmentTransaction mCurTransaction = null;
    /**
     * The page whose menu and user-visible hint are turned on; null when there is none.
     */
    private Fragment mCurrentPrimaryItem = null;
    /**
     * Keyed by the full tag. An entry lasts until a new fragment for that tag takes it or
     * restoreState replaces the map.
     */
    private final HashMap<String, Fragment.SavedState> savedStates = new HashMap<String, Fragment.SavedState>();

    public BaseStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    /**
     * Ids equal positions by default, so tags follow positions. A subclass whose pages move must
     * give stable ids or names, or a page picks up another page's fragment.
     */
    public long getItemId(int position) {
        return position;
    }

    /** The part of the tag that tells pages apart; by default the item id. */
    protected String getFragmentName(int position) {
        return String.valueOf(getItemId(position));
    }

    protected String makeFragmentName(int viewId, int position) {
        // For example, container id 7 and position 2 give "android:switcher:7:2".
        return "android:switcher:" + viewId + ":" + getFragmentName(position);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), position);
        // A fragment the manager still holds under this tag, detached earlier or restored with the
        // activity, is reattached rather than built anew.
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            // When getItem returns null, so does this method. destroyItem ignores page objects
            // that are not fragments.
            if (fragment == null) {
                return null;
            }
            // The state is removed from the map, so it seeds only one new fragment.
            Fragment.SavedState state = savedStates.remove(name);
            if (state != null) {
                fragment.setInitialSavedState(state);
            }
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // New and reattached pages start with menu and hint off; only setPrimaryItem turns them
        // on.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (!(object instanceof Fragment)) {
            return;
        }
        if (mCurTransaction == null) {
            mCurTransaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = (Fragment) object;
        String name = fragment.getTag();
        // Saving needs a tag to key by and a fragment that is added. If the save throws, nothing
        // is stored for it this time.
        if (name != null && fragment.isAdded()) {
            try {
                savedStates.put(name, fragmentManager.saveFragmentInstanceState(fragment));
            } catch (Exception e) {
                // a fragment the manager cannot save keeps no state
            }
        }
        // Detach keeps the fragment in the manager under its tag, so instantiateItem finds it
        // again. The kept state matters only once the fragment is removed, for example by a
        // subclass through mCurTransaction.
        mCurTransaction.detach(fragment);
        if (fragment == mCurrentPrimaryItem) {
            // Clearing this lets a later setPrimaryItem with a fresh object turn that page on.
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = object instanceof Fragment ? (Fragment) object : null;
        // Hints change only when the page changes, so repeated calls for the same page do nothing.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // commitAllowingStateLoss lets the commit happen even after the activity saved its
            // state. The field is cleared before executing, so calls made while the transaction
            // runs open a new one. Executing at once gives the fragments their views before
            // isViewFromObject is asked.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches by view identity; a fragment without a view never matches.
        return object instanceof Fragment && ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // With no kept states the pager gets null and restoreState later ignores it.
        if (savedStates.isEmpty()) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String name : savedStates.keySet()) {
            bundle.putParcelable(name, savedStates.get(name));
        }
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        // The class loader is set before reading, so the SavedState parcelables can be
        // unparcelled.
        bundle.setClassLoader(loader);
        // The restored bundle replaces the map rather than merging into it. Values that are not a
        // SavedState are skipped.
        savedStates.clear();
        for (String name : bundle.keySet()) {
            Parcelable p = bundle.getParcelable(name);
            if (p instanceof Fragment.SavedState) {
                savedStates.put(name, (Fragment.SavedState) p);
            }
        }
    }
}
