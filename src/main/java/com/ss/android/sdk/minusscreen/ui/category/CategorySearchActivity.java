/*
 * Search screen built on SearchActivity, filled with a CategorySearchFragment for channel search.
 */
package com.ss.android.sdk.minusscreen.ui.category;

import android.support.v4.app.Fragment;

import com.ss.android.sdk.minusscreen.ui.search.SearchActivity;

public class CategorySearchActivity extends SearchActivity {

    @Override
    protected Fragment createFragment() {
        return new CategorySearchFragment();
    }
}
