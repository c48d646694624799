package com.ss.android.sdk.minusscreen.model;

public class Essay {
}
