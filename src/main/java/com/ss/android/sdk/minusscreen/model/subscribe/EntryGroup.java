package com.ss.android.sdk.minusscreen.model.subscribe;

/**
 * A group of subscribable entries (SubscribeController.groups).
 */
public class EntryGroup {
}
