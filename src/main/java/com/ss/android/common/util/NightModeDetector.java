package com.ss.android.common.util;

public class NightModeDetector {
    public interface Listener {}
}

