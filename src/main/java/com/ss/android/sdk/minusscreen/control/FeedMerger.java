/*
 * Static helpers that combine feed cells by cellKey. merge and mergeUnique return only the cells
 * of a new page that are not shown yet, and mergeUnique can optionally refresh the shown cells in
 * place. mergeItems routes every cell through three KeyedCache instances, so each cell, article
 * and thread card keeps one shared object per key and new data is copied into it. None of these
 * methods change the input lists themselves, but held objects and cache contents can change.
 */
package com.ss.android.sdk.minusscreen.control;

import com.ss.android.common.util.KeyedCache;
import com.ss.android.sdk.minusscreen.model.Article;
import com.ss.android.sdk.minusscreen.model.ArticleCard;
import com.ss.android.sdk.minusscreen.model.CellRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Joins a freshly loaded page of cells with the cells already shown. Cells are the same when
 * their cellKey is equal.
 */
public class FeedMerger {

    /** The cells of newCells that items does not hold yet, each once, in order. */
    public static List<CellRef> merge(List<CellRef> items, List<CellRef> newCells) {
        // Without replace, cells that are already shown are left untouched, even when the page
        // carries newer data for them.
        return mergeUnique(items, newCells, false);
    }

    /**
     * Like merge; with replace, a new cell that items already holds updates the held cell
     * (CellRef.copyFields plus its article) instead of being dropped silently.
     */
    public static List<CellRef> mergeUnique(List<CellRef> items, List<CellRef> newCells, boolean replace) {
        List<CellRef> result = new ArrayList<CellRef>();
        // A null page gives an empty list. A null items list counts as nothing shown.
        if (newCells == null) {
            return result;
        }
        HashMap<String, CellRef> held = new HashMap<String, CellRef>();
        if (items != null) {
            for (CellRef cell : items) {
                // A later cell with the same key overwrites an earlier one in the map, so a key
                // that appears twice in items maps to its last cell.
                held.put(cell.cellKey, cell);
            }
        }
        Set<String> seen = new HashSet<String>();
        for (CellRef cell : newCells) {
            // seen.add returns false for a key met before, so a page [A, B, A] yields A and B
            // only. The null check stops a null entry from failing on cell.cellKey.
            if (cell == null || !seen.add(cell.cellKey)) {
                continue;
            }
            CellRef old = held.get(cell.cellKey);
            if (old == null) {
                result.add(cell);
            } else if (replace) {
                CellRef.copyFields(old, cell);
                if (cell.article != null) {
                    old.article = cell.article;
                }
            }
        }
        return result;
    }

    /**
     * Passes cells through the process caches so each cell, article and thread exists once: a
     * cached instance takes the new values and stands in for the new one. Repeated cells are
     * dropped.
     */
    public static List<CellRef> mergeItems(KeyedCache<String, CellRef> groupCache, KeyedCache<String, Article> articleCache,
                                           KeyedCache<String, ArticleCard> itemCache, List<CellRef> rawItems) {
        List<CellRef> result = new ArrayList<CellRef>();
        if (rawItems == null) {
            return result;
        }
        Set<String> seen = new HashSet<String>();
        for (CellRef cell : rawItems) {
            if (cell == null || !seen.add(cell.cellKey)) {
                continue;
            }
            if (cell.article != null) {
                String key = cell.article.getItemKey();
                Article cached = articleCache.get(key);
                // A cached article takes the new fields and replaces the cell's own copy. Every
                // cell pointing to this item then shares one Article object and sees later
                // updates.
                if (cached != null) {
                    cached.updateItemFields(cell.article);
                    cell.article = cached;
                } else {
                    articleCache.put(key, cell.article);
                }
            }
            if (cell.threadItem != null) {
                String key = cell.threadItem.getItemKey();
                ArticleCard cached = itemCache.get(key);
                // Thread cards follow the same rule as articles: the cached card copies the new
                // one and stands in for it.
                if (cached != null) {
                    cached.copyFrom(cell.threadItem);
                    cell.threadItem = cached;
                } else {
                    itemCache.put(key, cell.threadItem);
                }
            }
            CellRef held = groupCache.get(cell.cellKey);
            if (held != null) {
                CellRef.copyFields(held, cell);
                // Unlike mergeUnique, both references are copied even when null, so a new cell
                // without an article also clears the held cell's article.
                held.article = cell.article;
                held.threadItem = cell.threadItem;
                // The held instance goes into the result, so views that already show it keep the
                // same object.
                result.add(held);
            } else {
                groupCache.put(cell.cellKey, cell);
                result.add(cell);
            }
        }
        return result;
    }
}
