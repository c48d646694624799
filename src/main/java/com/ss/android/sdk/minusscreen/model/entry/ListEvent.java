/*
 * List change events made only through the static factories, each setting a distinct kind code and
 * just the fields that kind uses; fields a factory leaves alone stay 0 or null.
 */
package com.ss.android.sdk.minusscreen.model.entry;

public class ListEvent {

	public static ListEvent createLoading() {
		ListEvent e = new ListEvent();
		e.kind = 5;
		return e;
	}

	public static ListEvent createIndexed(int index) {
		ListEvent e = new ListEvent();
		e.kind = 1;
		e.index = index;
		return e;
	}

	public static ListEvent createRefresh() {
		ListEvent e = new ListEvent();
		e.kind = 2;
		return e;
	}

	public static ListEvent createEntry(EntryItem entry, int position) {
		ListEvent e = new ListEvent();
		e.kind = 3;
		e.payload = entry;
		e.position = position;
		return e;
	}

	private ListEvent() {
	}

	public int kind;
	public int index;
	public Object payload;
	public long position;
}
