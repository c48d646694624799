package com.ss.android.common.util;

public class WorkerThread extends Thread {
}

