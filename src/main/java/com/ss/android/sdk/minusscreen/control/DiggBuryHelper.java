package com.ss.android.sdk.minusscreen.control;

public class DiggBuryHelper {
}
