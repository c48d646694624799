/*
 * An AutoCompleteTextView that shows suggestions even for empty text and holds back filtering
 * while a load is in progress. It can also keep its dropdown open when the window loses focus.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class HistoryAutoCompleteTextView extends AutoCompleteTextView {

    private boolean loading = false;
    private boolean dropDownAlwaysVisible = false;


    public HistoryAutoCompleteTextView(final Context context) {
        super(context);
    }

    public HistoryAutoCompleteTextView(final Context context,final AttributeSet attrs) {
        super(context,attrs);
    }

    public HistoryAutoCompleteTextView(final Context context,final AttributeSet attrs,final int defStyle) {
        super(context,attrs,defStyle);
    }

    public void setIsLoading(boolean isloading){
        loading = isloading;
    }

    @Override
    public boolean enoughToFilter() {
        // Filtering is blocked while loading, whatever the text. Otherwise empty text counts as
        // enough, so suggestions can show before anything is typed.
        if(loading){
            return false;
        }
        if(getText() == null || getText().length() == 0){
            return true;
        }
        return super.enoughToFilter();
    }

    @Override
    protected void onFocusChanged(final boolean focused,final int direction,final Rect previouslyFocusedRect) {
        // For empty text on focus, setText("") makes AutoCompleteTextView run its filter, which
        // can open the dropdown right away.
        if(focused){
            CharSequence text = getText();
            if(text == null || text.length() == 0){
                setText("");
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public void setDropDownAlwaysVisiable(boolean visiable){
        dropDownAlwaysVisible = visiable;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus){
        // When the flag is set and the window loses focus, the superclass is skipped, so the
        // dropdown is not closed.
        if(!dropDownAlwaysVisible || hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
