package com.ss.android.sdk.article.base.thread;

public class DownloadWhiteListThread {
}
