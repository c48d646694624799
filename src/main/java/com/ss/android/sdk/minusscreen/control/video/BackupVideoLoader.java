package com.ss.android.sdk.minusscreen.control.video;

public class BackupVideoLoader {
}
