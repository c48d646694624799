/*
 * Keeps a process-wide, per-title cache of type-17 cells and merges it into each incoming
 * FeedArticle. cacheFeed moves the article's type-17 cells into the title's map, keeps the first
 * 15 after sorting with ItemComparator(0), then rebuilds the article's cells from its other cells
 * plus those of its own type-17 cells that survived, sorted again. removeEntry drops one key from
 * a title's map. Only getInstance is synchronized; the maps themselves have no locking.
 */
package com.ss.android.sdk.minusscreen.app;

import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.minusscreen.app.db.ItemComparator;
import com.ss.android.sdk.minusscreen.control.feed.FeedArticle;
import com.ss.android.sdk.minusscreen.model.CellRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FeedCache {
	
	private final HashMap<String, HashMap<String, CellRef>> mCategoryCache = new HashMap<String, HashMap<String, CellRef>>();
	
	private static FeedCache sInstance = null;
	
	public static synchronized FeedCache getInstance() {
		if (sInstance == null) {
			sInstance = new FeedCache();
		}
		return sInstance;
	}
	
	private FeedCache() {}
	
	public void removeEntry(String category, String keyValue) {
		HashMap<String, CellRef> map = mCategoryCache.get(category);
		if (map != null) {
			map.remove(keyValue);
		}
		
	}
	
    private Comparator<CellRef> mComparator;
	
	/**
	 * Keeps at most 15 type-17 cells per title across calls. Null or empty cells, or an empty
	 * title, return early and leave cells untouched.
	 */
	public void cacheFeed(FeedArticle feedArticle) {
		if (feedArticle == null || feedArticle.cells == null || feedArticle.cells.isEmpty())
			return;
		
		if (StringUtils.isEmpty(feedArticle.title))
			return;
		
		HashMap<String, CellRef> map = mCategoryCache.get(feedArticle.title);
		if (map == null) {
			map = new HashMap<String, CellRef>();
			mCategoryCache.put(feedArticle.title, map);
		}
		
		//拆分，入库
		List<CellRef> tempList = new ArrayList<CellRef>();
		for (CellRef cellRef : feedArticle.cells) {
			if (cellRef.cellType != 17) {
				tempList.add(cellRef);
			} else {
				// A repeated cellKey replaces the earlier cell, so each key appears at most once
				// per title.
				map.put(cellRef.cellKey, cellRef);
			}
		}
		
		//缓存并排序
		List<CellRef> tmpList = new ArrayList<CellRef>();
		tmpList.addAll(map.values());
		// The map is emptied so that it can be refilled with only the sorted top entries.
		map.clear();

		if (mComparator == null) {
			mComparator = new ItemComparator(0);
		}
		
		Collections.sort(tmpList, mComparator);
		// Example: 20 cells in the map give cacheCount 15, so the loop stops after the 15th put;
		// with 4 cells it stops after 4, and with none the loop body never runs.
		int cacheCount = Math.min(tmpList.size(), 15);
		int n = 0;
		for(CellRef ref: tmpList) {
			map.put(ref.cellKey, ref);
            if(++n >= cacheCount) {
                break;
            }
		}
		
		//整合
		for(CellRef cellRef: feedArticle.cells) {
			// A type-17 cell from this call that fell outside the top 15 is dropped from cells.
			if (cellRef.cellType == 17 && map.containsKey(cellRef.cellKey)) {
				tempList.add(cellRef); 
			}
		}

		Collections.sort(tempList, mComparator);
		feedArticle.cells = tempList;
		
	}
}
