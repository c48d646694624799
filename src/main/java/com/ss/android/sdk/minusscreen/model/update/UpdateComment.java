package com.ss.android.sdk.minusscreen.model.update;

public class UpdateComment {
}
