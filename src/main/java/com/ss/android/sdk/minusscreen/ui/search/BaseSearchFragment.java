/*
 * Search screen fragment that binds a search box with an autocomplete suggestion drop-down, a
 * cancel button, a back button and two search buttons, and records search events. onCreateView
 * looks up each view by resource name, and onActivityCreated then reads the fragment arguments,
 * attaches the SuggestionAdapter and wires the listeners, so the views must exist before any
 * listener or theme code runs. Typing refreshes the search buttons. Pressing search, a button or a
 * suggestion goes through submitKeyword, which logs the event, hides the keyboard and stores the
 * word in search history. The from argument selects the event category and the tag suffix for
 * logged events, and subclasses can hook in through beforeSearch and onHistoryCleared.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.app.BrowserFragment;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.app.ApiUrls;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.sdk.minusscreen.ui.browser.VideoBrowserFragment;
import com.ss.android.sdk.minusscreen.ui.feed.BaseFeedListFragment;
import com.ss.android.sdk.minusscreen.ui.view.HistoryAutoCompleteTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the SuggestionAdapter callback, receiving suggestion clicks, history clearing and
 * tracking labels from the drop-down.
 */
public abstract class BaseSearchFragment extends BaseFeedListFragment implements
        SuggestionAdapter.SuggestionCallback {
    /**
     * Set true on each onActivityCreated and cleared by the first onResume after it, so the enter
     * event is logged once per creation rather than on every resume.
     */
    protected boolean pendingEnterReport = true;
    protected HistoryAutoCompleteTextView searchInput;
    protected ImageView backButton;
    protected ImageView cancelButton;
    protected TextView rightSearchButton;
    protected ImageView searchButton;
    /**
     * Keyword passed in the arguments; when it is empty the input is focused and the keyboard
     * opened on start.
     */
    protected String keyword = null;
    /**
     * Entry source from the arguments; showTip and reportEventWithExtra map content, tag, hotword
     * or empty to different event names.
     */
    protected String from = null;
    protected long groupId;
    protected long itemId;
    protected int aggrType;
    protected boolean newArch = false;
    /**
     * Set by restoreKeyword and read by undoDislike to build the search page URL; null until
     * restoreKeyword sets it.
     */
    protected String currentKeyword;
    protected View searchBgLayout;
    protected View searchLayout;
    protected InputMethodManager inputMethodManager;
    protected SuggestionAdapter suggestionAdapter;
    /**
     * Chooses the exit animation in goBack when the host activity is not a SearchActivity.
     */
    protected boolean slideOutLeft = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Views are found by resource name through ResourceUtils rather than by generated ids.
        searchBgLayout = view.findViewById(ResourceUtils.getInstance().getResourceId("id", "search_bg_layout"));
        searchLayout = view.findViewById(ResourceUtils.getInstance().getResourceId("id", "search_layout"));
        
        backButton = (ImageView) view.findViewById(ResourceUtils.getInstance().getResourceId("id", "search_cancel"));
        searchInput = (HistoryAutoCompleteTextView) view.findViewById(ResourceUtils.getInstance().getResourceId("id", "search_input"));
        cancelButton = (ImageView) view.findViewById(ResourceUtils.getInstance().getResourceId("id", "cancel_search"));
        searchButton = (ImageView) view.findViewById(ResourceUtils.getInstance().getResourceId("id", "btn_search"));
        rightSearchButton = (TextView) view.findViewById(ResourceUtils.getInstance().getResourceId("id", "right_btn_search"));

        return view;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getInstance().getResourceId("layout", "base_search_fragment");
    }
    
    protected int reportDislikeToServer() {
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // keyword, from and groupId are reset on every call, while itemId, aggrType and newArch
        // keep their earlier values when there are no arguments.
        keyword = null;
        from = null;
        groupId = 0;
        Bundle arguments = getArguments();
        if (arguments != null) {
            keyword = arguments.getString("keyword");
            from = arguments.getString("from");
            groupId = arguments.getLong("group_id");
            itemId = arguments.getLong("item_id");
            aggrType = arguments.getInt("aggr_type");
            newArch = arguments.getBoolean("new_arch", false);
        }
        
        Context ctx = getActivity();
        // Clears the inherited loading state before the input is wired.
        setLoading(false);
        pendingEnterReport = true;
        
        inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // The reportDislikeToServer value, 0 in this class, goes to the adapter and is also passed
        // to DbHelper when history is saved and cleared.
        suggestionAdapter = new SuggestionAdapter(hostActivity, reportDislikeToServer(), this);
        searchInput.setAdapter(suggestionAdapter);
        // A threshold of 1 means suggestions are requested as soon as one character is typed.
        searchInput.setThreshold(1);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (Logger.debug()) {
                    Logger.d("suggestion", "afterTextChanged Editable = " +
                            (editable == null ? "null" : editable.toString()));
                }
                // Runs on every edit, including programmatic setText calls, so the button state
                // follows the text.
                updateSearchButton();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent pKeyEvent) {
                // IME_NULL covers the Enter key from a hardware keyboard, which reports no IME
                // action; both submit the current trimmed text with fromClick false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    submitKeyword(null, false);
                    // Returning true consumes the action so the default handling does not also
                    // run.
                    return true;
                }
                return false;
            }
        });

        // Re-set the text while keeping the cursor position.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String keyword = searchInput.getText().toString();
                int pos = searchInput.getSelectionStart();
                // The text change also fires afterTextChanged, which refreshes the search buttons.
                searchInput.setText(keyword);
                searchInput.setSelection(pos);
            }
        });
        
        searchInput.setDropDownVerticalOffset(getResources().
                getDimensionPixelSize(ResourceUtils.getInstance().getResourceId("dimen", "suggestion_dropdown_vertical_offset")));
        // The drop-down spans the full display width in pixels, not just the width of the input.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        searchInput.setDropDownWidth(width);
        searchInput.setDropDownBackgroundResource(ResourceUtils.getInstance().getResourceId("color", "suggestion_bg"));

        // The input takes focus and opens the keyboard only when no keyword was passed; with a
        // keyword the activity keeps the keyboard hidden.
        if (StringUtils.isEmpty(keyword)) {
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            
            // The keyboard is shown after 300 ms on a Timer thread, so the input has focus and is
            // laid out before showSoftInput is called.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    InputMethodManager inputManager =
                            (InputMethodManager) searchInput.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(searchInput, 0);
                }
            }, 300);
        }
        
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearchClick(null);
            }
        });
        
        rightSearchButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With empty or blank text this button is labelled as cancel (see
                // updateSearchButton), so it leaves the page instead of searching.
                if (searchInput.getText().toString().trim().length() <= 0) {
                    goBack();
                    return;
                }
                submitSearchClick(null);
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInput();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }
    
    protected void goBack() {
        FragmentActivity activity = getActivity();
        // The keyboard is hidden first so it does not stay open over the previous screen.
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // Inside SearchActivity, its exitPage decides how to finish; any other host is finished
        // here with a slide pair picked by slideOutLeft, e.g. true gives slide_in_right with
        // slide_out_left.
        if (activity instanceof SearchActivity) {
            ((SearchActivity)activity).exitPage();
        } else {
            getActivity().finish();
            if (slideOutLeft) {
                getActivity().overridePendingTransition(
                        ResourceUtils.getInstance().getResourceId("anim", "slide_in_right"),
                        ResourceUtils.getInstance().getResourceId("anim", "slide_out_left"));
            } else {
               getActivity().overridePendingTransition(
                       ResourceUtils.getInstance().getResourceId("anim", "slide_in_left"),
                       ResourceUtils.getInstance().getResourceId("anim", "slide_out_right"));
            }
        }
    }

    protected void updateSearchButton() {
        // The trimmed length decides the state, so input of only spaces counts as empty: search is
        // disabled and the right button shows search_cancel.
        boolean enable = searchInput.getText().toString().trim().length() > 0;
        searchButton.setEnabled(enable);
        rightSearchButton.setText(enable ? ResourceUtils.getInstance().getResourceId("string", "title_search") : 
            ResourceUtils.getInstance().getResourceId("string", "search_cancel"));
    }
    
    protected void restoreKeyword() {
        // An empty keyword leaves both the input and currentKeyword unchanged.
        if (!StringUtils.isEmpty(keyword)) {
            searchInput.setText(keyword);
            currentKeyword = keyword;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingEnterReport) {
            showTip("enter");
            pendingEnterReport = false;
        }
    }

    @Override
	protected void openItem(int action, CellRef cell, View view, boolean fromBottom) {
	}
    
    @Override
    protected void onItemsChanged(List<CellRef> items) {
    }
    
    @Override
    protected void onLoadMore() {
    	
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void applyTheme(Resources res, boolean night) {
    	super.applyTheme(res, night);
        // Each resource id, drawables included, is passed through NightModeManager.resolveColorId
        // with the night flag before use, and newArch chooses between the new and old input
        // backgrounds.
        searchBgLayout.setBackgroundColor(res.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("color", "search_text_layout_bg"), night)));
        if(newArch){
        	ToastUtils.setViewBackground(searchLayout, 
        			NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "base_discover_new_input"), night));
        }else{
        	ToastUtils.setViewBackground(searchLayout, 
        			NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("drawable", "base_discover_old_input"), night));
        }
        cancelButton.setImageResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("drawable", "close_discover_btn"), night));
        searchButton.setImageResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("drawable", "search_discover_normal"), night));
        backButton.setImageResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("drawable", "search_leftback_btn"), night));
        searchInput.setDropDownBackgroundResource(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("color", "suggestion_bg"), night));
        searchInput.setTextColor(res.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("color", "search_text"), night)));
        searchInput.setHintTextColor(res.getColor(NightModeManager.resolveColorId(
                ResourceUtils.getInstance().getResourceId("color", "search_text_hint"), night)));
        
        rightSearchButton.setTextColor(res.getColorStateList(NightModeManager.resolveColorId(
        		ResourceUtils.getInstance().getResourceId("color", "search_cancel_text"), night)));
        
        // The adapter is themed as well, so the suggestion rows match the drop-down background set
        // above.
        suggestionAdapter.setThemeResources(res, night);
    }
    
    protected void clearInput() {
        // Logs clear_input and empties the box, which also refreshes the buttons through the
        // TextWatcher, then keeps the keyboard open for new input.
        showTip("clear_input");
        searchInput.setText("");
        inputMethodManager.showSoftInput(searchInput, 0);
    }
    
    private void submitSearchClick(String keyword) {
        // Button and suggestion submissions pass fromClick true; the keyboard action passes false.
        submitKeyword(keyword, true);
    }
    
    protected void hideDropDown() {
    	searchInput.dismissDropDown();
    }

    protected void submitKeyword(String keyword, boolean fromClick) {
    	// The drop-down is dismissed even when nothing ends up being submitted.
    	searchInput.dismissDropDown();

        // A null or empty argument falls back to the trimmed input text, while an explicit keyword
        // is used as given without trimming; for input "  news " the saved word is "news".
        if (StringUtils.isEmpty(keyword)) {
            keyword = searchInput.getText().toString().trim();
        }
        // An empty result, such as a blank box, stops here with nothing logged or saved.
        if (keyword.length() <= 0) {
            return;
        }

        // Hook for subclasses, called before the event is logged and the keyboard hidden.
        beforeSearch();
        
        showTip("input_keyword_search");
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        // History is written last, through saveSearchHistory.
        saveSearchHistory(keyword);
    }
    
    protected void beforeSearch() {
    	
    }
    
    public void saveSearchHistory(final String keyword) {
        if (StringUtils.isEmpty(keyword)) {
            return;
        }
        // The word is stored with the reportDislikeToServer value and the current time in
        // milliseconds.
        DbHelper.getInstance(hostActivity).addSearchWord(reportDislikeToServer(), 
        		keyword, System.currentTimeMillis());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected void setLoading(boolean loading) {
        // refreshing is inherited from the feed list; the null check lets this run before
        // onCreateView has bound searchInput.
        refreshing = loading;
        if (searchInput != null) {
            searchInput.setIsLoading(loading);
        }
    }
    
    @Override
    protected void showTip(String text) {
        // The default category is search_tab; content and tag get their own categories, and any
        // other source, hotword included, stays search_tab. The text becomes the event label, e.g.
        // enter or clear_input.
        String category = "search_tab";
        if ("content".equals(from)) {
            category = "article_keyword_search";
        } else if ("tag".equals(from)) {
            category = "article_tag_seach";
        }
        EventLogger.onEvent(getActivity(), category, text);
    }
    
    protected void reportEvent(String tag, String label) {
    	reportEventWithExtra(tag, null, label);
    }
    
    protected void reportEventWithExtra(String tag, ArticleItem article, String label) {
        // Empty tags are dropped without logging.
        if (StringUtils.isEmpty(tag)) {
            return;
        }
        // The suffix depends on the source: content gives _keyword, tag gives _tag, hotword gives
        // _hotword, empty gives _tab and any other value adds none. A non-empty label is then
        // appended, so tag click with from hotword and label 2 gives click_hotword_2.
        if ("content".equals(from)) {
            tag += "_keyword";
        } else if ("tag".equals(from)) {
            tag += "_tag";
        } else if ("hotword".equals(from)) {
            tag += "_hotword";
        } else if (StringUtils.isEmpty(from)) {
            tag += "_tab";
        }
        
        if (!StringUtils.isEmpty(label)) {
            tag += "_" + label;
        }
        
        JSONObject extra = new JSONObject();
        // These locals shadow the fields of the same names, so only the article's ids are sent, or
        // zeros when article is null.
        long groupId = 0;
        long itemId = 0;
        int aggrType = 0;
        if (article != null) {
        	groupId = article.mGroupId;
        	itemId = article.mItemId;
        	aggrType = article.mAggrType;
        }
        try {
        	extra.put("item_id", itemId);
        	extra.put("aggr_type", aggrType);
        } catch (JSONException e) {
        }
        
        // groupId is passed as the event value and item_id and aggr_type go in the extra JSON,
        // together with search_data, search and the built tag.
        AppLogManager.onEvent(getActivity(), "search_data", "search", tag, groupId, 0, extra);
    }

	@Override
	public void onDeleteFavorClick(CellRef favor) {
	}
	
	protected BrowserFragment createWebFragment() {
		return new VideoBrowserFragment();
	}

    @Override
    public void onSuggestionClick(String suggestion) {
        if (StringUtils.isEmpty(suggestion)) {
            return;
        }

        String keyword = searchInput.getText().toString();
        // The label records how many characters had been typed when the suggestion was chosen,
        // e.g. typed text ab gives inputsug_2.
        String suggestLabel = "inputsug_" + (keyword == null ? "0" : String.valueOf(keyword.length()));
        showTip(suggestLabel);
        
    	// The suggestion is submitted and saved before it is put in the box, so submitKeyword uses
    	// the suggestion itself and not the partly typed text.
    	submitSearchClick(suggestion);

        // The box then shows the suggestion with the cursor at its end, and the drop-down is
        // closed again after the text change.
        searchInput.setText(suggestion);
        searchInput.setSelection(TextUtils.isEmpty(suggestion) ? 0 : suggestion.length());
        searchInput.dismissDropDown();
    }

	@Override
	public void onClearHistory() {
	    if (searchInput != null) {
	        // Keeps the suggestion drop-down open while the confirm dialog is shown; the dismiss
	        // listener below turns this off whichever button is pressed.
	        searchInput.setDropDownAlwaysVisiable(true);
	    }
	    
        AlertDialog.Builder builder = AppData.getInstance().createDialogBuilder(getActivity());
        builder.setTitle(ResourceUtils.getInstance().getResourceId("string", "tip"));
        builder.setMessage(ResourceUtils.getInstance().getResourceId("string", "search_clear_confirm_content"));
        builder.setNegativeButton(ResourceUtils.getInstance().getResourceId("string", "cancel"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fragment's view may be gone by the time the button is pressed, and in that
                // case nothing is done.
                if (!isViewValid()) {
                    return;
                }
                // Events are logged only when reportDislikeToServer returns 0, which is its value
                // in this class.
                if (reportDislikeToServer() == 0) {
                    EventLogger.onEvent(getActivity(), "search_tab", "clear_history_cancel");
                }
            }
        
        });
        builder.setPositiveButton(ResourceUtils.getInstance().getResourceId("string", "ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isViewValid()) {
                    return;
                }
                if (reportDislikeToServer() == 0) {
                    EventLogger.onEvent(getActivity(), "search_tab", "clear_history_sure");
                }
                searchInput.dismissDropDown();
                // Clears the stored words using the same reportDislikeToServer value that was used
                // when saving, then lets subclasses react through onHistoryCleared.
                DbHelper.getInstance(hostActivity).clearSearchWords(reportDislikeToServer());
                onHistoryCleared();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (searchInput != null) {
                    searchInput.setDropDownAlwaysVisiable(false);
                }
            }
        });
        dialog.show();
	
	}

    @Override
	public void onHistoryEmpty() {
	}

    @Override
    public void onTrackEvent(String keyword) {
        // The adapter's tracking label goes through showTip, so it gets the same source-based
        // category.
        showTip(keyword);
    }
    
    protected void onHistoryCleared() {
    }

    protected String undoDislike() {
        // Without a currentKeyword, which restoreKeyword sets, there is no URL to build.
        if (StringUtils.isEmpty(currentKeyword)) {
            return null;
        }
        try {
            // Fills ApiUrls.searchWapKeyword with from and the UTF-8 URL-encoded keyword, where a
            // space becomes +.
            StringBuilder sb = new StringBuilder(String.format(ApiUrls.searchWapKeyword,
                    from, URLEncoder.encode(currentKeyword, "UTF-8")));
            NetworkUtils.appendCommonParams(sb);
            // The day-mode flag is joined with & if the URL already has a # after its first
            // character, otherwise with #. Night mode gives tt_daymode=0 and day mode gives 1.
            sb.append(sb.indexOf("#") > 0 ? "&" : "#").append("tt_daymode=").append(AppData.getInstance().isNightMode() ? '0' : '1');
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if encoding throws.
        return null;
    }
}
