/*
 * Shared test setup and UI driving. init starts the server and the SDK; when Robolectric has given
 * the test a new Application, reopen swaps the singletons that hold the old one's database and
 * preferences, and app records which application the last init saw. waitFor and settle poll while
 * advancing the main looper by the time real threads get to work. tap and touch dispatch
 * MotionEvents through a window root, screenshot draws windows into a PNG under target, and
 * assertTitleButtonsShow checks title-bar drawables.
 */
package com.ss.android.sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.KeyedCache;
import com.ss.android.sdk.article.base.app.AdConfigManager;
import com.ss.android.sdk.article.base.app.db.DBHelper;
import com.ss.android.sdk.minusscreen.SsNewsApi;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.CellRef;
import com.ss.android.stubserver.NewsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the SDK started against the stand-in server, and waiting for work. */
public final class SdkTests {
    /**
     * Null before the first init, so the first test in a JVM reopens nothing.
     */
    private static Application app;

    private SdkTests() {
    }

    /** Starts the stand-in server (once per JVM) and the SDK, as a host would. */
    public static NewsServer init() {
        NewsServer server = NewsServer.startForSdk();
        SsNewsApi.init(RuntimeEnvironment.getApplication(), "test-app", true);
        // A different application object than last time marks a new test.
        if (app != null && app != RuntimeEnvironment.getApplication()) {
            // Each test has a new application and data folder: the singletons that keep their
            // database and preferences there open them anew, as in a new process.
            reopen();
        }
        app = RuntimeEnvironment.getApplication();
        return server;
    }

    /**
     * Order matters: DbHelper is replaced under its lock, then the old one's worker drains and its
     * database closes, then the CategoryManager and AdConfigManager statics are cleared and
     * AppData's caches reset, and last CategoryManager is made for the new application. Any
     * reflective failure is rethrown as IllegalStateException so the test stops.
     */
    private static void reopen() {
        try {
            DbHelper old;
            // Under its lock, so that no thread of the old process makes one for its own application in between.
            synchronized (field(DbHelper.class, "LOCK").get(null)) {
                // drop nulls the static and returns the old instance, so getInstance right after
                // builds one for the new application.
                old = (DbHelper) drop(DbHelper.class, "instance");
                DbHelper.getInstance(RuntimeEnvironment.getApplication());
            }
            if (old != null) { // its queued writes end first, then its connection closes
                // getDeclaredField sees only fields declared on the named class, so the worker and
                // database fields are looked up on DBHelper and read from the old DbHelper
                // instance.
                HandlerThread worker = (HandlerThread) field(DBHelper.class, "workerThread").get(old);
                // quitSafely lets already queued messages run before the looper stops, and join
                // waits up to 2 s, so the close below comes after the pending writes.
                worker.quitSafely();
                worker.join(2000);
                synchronized (old) {
                    SQLiteDatabase db = (SQLiteDatabase) field(DBHelper.class, "database").get(old);
                    if (db != null) db.close();
                }
            }
            drop(CategoryManager.class, "instance");
            drop(AdConfigManager.class, "instance"); // it asks the old application whether it is online
            // The SDK's app object outlives the test; the cells and list states that the old
            // process's feeds shared through it go.
            AppData.getInstance().clearCaches();
            // groupCache is replaced with a new empty KeyedCache through reflection.
            field(AppData.class, "groupCache").set(AppData.getInstance(), new KeyedCache<String, CellRef>());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Recreated after the old singletons and caches are reset, and outside the try, for the
        // new application.
        CategoryManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Clears a static field and hands back what it held, or null.
     */
    private static Object drop(Class<?> type, String name) throws ReflectiveOperationException {
        Object old = field(type, name).get(null);
        field(type, name).set(null, null);
        return old;
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper while background threads work, until done answers true (10 s at most). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds, each sleeping 50 ms and then advancing the paused main looper 50 ms,
        // so about 10 s; on timeout it returns silently, so callers follow it with their own
        // assertion.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper for the given time while background threads work. */
    public static void settle(long millis) throws Exception {
        // Wall-clock based, so a 200 ms settle takes about four rounds and advances the looper
        // about 200 ms.
        final long end = System.currentTimeMillis() + millis;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /** A finger tap at the view's centre: down and up through the activity's window, as the screen sends them. */
    public static void tap(Activity activity, View view) throws Exception {
        tap(activity.getWindow().getDecorView(), view);
    }

    /** A finger tap on the view through its window's root (a dialog's decor view). */
    public static void tap(View window, View view) throws Exception {
        touch(window, MotionEvent.ACTION_DOWN, view);
        touch(window, MotionEvent.ACTION_UP, view);
        // The settle lets the click that the up event leads to run before the caller checks.
        settle(300);
    }

    /** Sends a touch event at the middle of the view to its window's root. */
    public static void touch(View window, int action, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Touches the centre in window coordinates; e.g. a 100 by 40 view at (20, 300) is touched
        // at (70, 320).
        touch(window, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** Sends a touch event at the given point of its window to the window's root. */
    public static void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Draws the windows' views one over another (a dialog over its page) and saves them as target/NAME.png. */
    public static Bitmap screenshot(String name, View... windows) throws Exception {
        // The bitmap takes the first window's size, so later windows are clipped to it; the target
        // folder must already exist for the FileOutputStream to open.
        Bitmap bitmap = Bitmap.createBitmap(windows[0].getWidth(), windows[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            window.draw(canvas);
        }
        FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return bitmap;
    }

    /** The title bar's buttons show: each has a sized drawable (a colour alone has no size, so nothing draws). */
    public static void assertTitleButtonsShow(View page, String... buttons) {
        for (String button : buttons) {
            TextView view = (TextView) page.findViewById(ResourceUtils.getInstance().getIdentifier("id", button));
            Drawable shown = null;
            // Keeps the last non-null of the left, top, right and bottom drawables; with none set,
            // shown stays null and the assertion line throws NullPointerException.
            for (Drawable d : view.getCompoundDrawables()) {
                shown = d != null ? d : shown;
            }
            // The button must also have been laid out with a width above 0, not only carry a sized
            // drawable.
            org.junit.Assert.assertTrue(button, shown.getIntrinsicWidth() > 0 && shown.getIntrinsicHeight() > 0 && view.getWidth() > 0);
        }
    }
}
