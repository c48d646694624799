/*
 * Drives each host activity through Robolectric: it starts the news server, builds and sets up the
 * activity, pumps the main looper for a fixed wall-clock time, then walks the view tree printing
 * every visible, non-blank text and renders the decor view into a PNG. The two tests share show
 * and differ only in the activity class and the output name.
 */
package com.ss.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.android.stubserver.NewsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the example host under Robolectric against the stand-in news server, prints
 * what the screen shows and saves a screenshot under target/. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void host() throws Exception {
        // The server starts before the activity so that fetches begun during setup can reach it.
        NewsServer.startForSdk();
        show(Robolectric.buildActivity(HostActivity.class), "host");
    }

    @Test
    public void feedActivity() throws Exception {
        NewsServer.startForSdk();
        show(Robolectric.buildActivity(HostFeedActivity.class), "feed-activity");
    }

    static void show(ActivityController<? extends Activity> controller, String name) throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        Activity activity = controller.setup().get();
        // Gives background fetches about 8 s. Each round sleeps 100 ms, so this is at most about
        // 80 rounds.
        settle(8000);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        System.out.println("== " + name + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The bitmap takes the decor view's laid-out size. A width or height of zero makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create parent
        // directories.
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: " + file.getPath());
    }

    /** Lets background fetches finish and the main looper run what they post. */
    static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock on by 100 ms and runs what is due,
            // while the sleep gives real threads real time. Fetches run on real threads but post
            // their results to the looper, so both steps are needed.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is pruned together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones are skipped, so "  News " prints as "News".
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        // The walk is depth-first in child order, so the printout follows the tree's order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
