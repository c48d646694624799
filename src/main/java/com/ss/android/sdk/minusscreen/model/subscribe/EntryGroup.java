package com.ss.android.sdk.minusscreen.model.subscribe;

public class EntryGroup {
}
