package com.ss.android.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ss.android.sdk.minusscreen.SsNewsApi;
import com.ss.android.stubserver.NewsServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the job tests share: the SDK started against the stand-in server, and waiting for work. */
public final class SdkTests {
    private SdkTests() {
    }

    /** Starts the stand-in server (once per JVM) and the SDK, as a host would. */
    public static NewsServer init() {
        NewsServer server = NewsServer.startForSdk();
        SsNewsApi.init(RuntimeEnvironment.getApplication(), "test-app", true);
        return server;
    }

    /** Runs the main looper while background threads work, until done answers true (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for the given time while background threads work. */
    public static void settle(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }
}
