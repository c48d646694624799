package com.ss.android.common.util;

public class NetworkUtils {
    public enum NetworkType { NONE }
    public enum CompressType { NONE, GZIP }
}

