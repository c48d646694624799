package com.ss.android.common.util;

public interface UiComponent {
}

