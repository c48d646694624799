package com.ss.android.common.util;

public class WeakHandler extends android.os.Handler {
    public interface HandlerCallback { void handleMsg(android.os.Message msg); }
}

