/*
 * Calls SearchSuggestions.requestSuggestions directly after starting the server, with no SDK setup
 * or activity. For a prefix the results must include a known word and every result must contain
 * the prefix, and an empty query must return an empty list.
 */
package com.ss.android.sdk.minusscreen.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ss.android.stubserver.NewsServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsTest {
    @Test
    public void suggestionsComeFromTheServersArticles() {
        NewsServer.startForSdk();
        List<String> suggestions = SearchSuggestions.requestSuggestions("电动", 0);
        assertTrue(suggestions.toString(), suggestions.contains("电动汽车"));
        for (String suggestion : suggestions) {
            assertTrue(suggestion, suggestion.contains("电动"));
        }
        assertEquals(0, SearchSuggestions.requestSuggestions("", 0).size());
    }
}
