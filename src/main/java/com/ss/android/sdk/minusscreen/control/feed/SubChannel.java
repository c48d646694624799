package com.ss.android.sdk.minusscreen.control.feed;

public class SubChannel {
}
