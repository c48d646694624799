/*
 * The app-wide entry point for subscriptions. A lazily created singleton wraps one
 * SubscribeController and requires callers to be on the main thread. getInstance falls back to the
 * host context from AppData when init was not called. It also watches login state through
 * SpipeData, and on a real login change it bumps EntryItem's version and makes the controller
 * reload from scratch.
 */
package com.ss.android.sdk.minusscreen.control.subscribe;

import android.content.Context;
import android.os.Looper;

import com.ss.android.common.util.Logger;
import com.ss.android.sdk.article.base.account.AccountListener;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.model.entry.EntryItem;
import com.ss.android.sdk.minusscreen.model.entry.ListEvent;

public class SubscribeManager
{
    public interface Listener
    {
        public void onStateChanged(ListEvent event);
    }

    /**
     * Read and written only inside the synchronized static methods.
     */
    private static SubscribeManager instance;

    private Context appContext;
    private SpipeData accountManager;
    private SubscribeController subscribeController;

    private AccountListener loginListener;
    private boolean loggedIn;

    public static synchronized SubscribeManager getInstance()
    {
        if (null == instance)
        {
            // try to create it from the host's context.
            try
            {
                // A failure here is swallowed, and the null check below then throws
                // IllegalStateException.
                init((android.content.Context) AppData.getInstance().getHost());
            }
            catch (Throwable ex)
            {
                // ignore
            }
            if (null == instance)
                throw new IllegalStateException("SubscribeManager has not initialized.");
        }
        return instance;
    }

    public static synchronized void init(Context appContext)
    {
        if (null == appContext) return;
        // Later calls do nothing, so the first non-null context is the one kept.
        if (null == instance) instance = new SubscribeManager(appContext);
    }

    private SubscribeManager(Context context)
    {
        appContext = context.getApplicationContext();
        accountManager = SpipeData.getInstance();
        subscribeController = new SubscribeController(appContext);
        // A snapshot that the listener compares against, so only real login transitions cause a
        // reload.
        loggedIn = accountManager.isLogin();
        if(Logger.debug()) Logger.d("SubscribeManager", "initial login status: " + accountManager.isLogin());
        registerLoginListener();
    }

    private void registerLoginListener()
    {
        // Keeps the listener from being registered twice.
        if(loginListener!=null) return;

        loginListener = new AccountListener()
        {
            @Override
            public void onLoginStateChanged(boolean isSuccess, int index)
            {
                // Failed login attempts are ignored.
                if(!isSuccess) return;

                // A successful callback that leaves the login state unchanged does not reload.
                if(loggedIn==accountManager.isLogin())
                    return;

                if(Logger.debug()) Logger.d("SubscribeManager", "login changed: " + accountManager.isLogin());
                EntryItem.bumpVersion();
                loggedIn = accountManager.isLogin();
                subscribeController.reload();
            }
        };

        accountManager.addListener(loginListener);
    }

    /**
     * Add a SubscribeManager.Listener.
     *
     * @param listener the listener; null is ignored
     */
    public void addListener(Listener listener)
    {
        checkMainThread();
        subscribeController.addListener(listener);
    }

    /**
     * Removes a SubscribeManager.Listener.
     *
     * @param listener the listener; null is ignored
     */
    public void removeListener(Listener listener)
    {
        checkMainThread();
        subscribeController.removeListener(listener);
    }

    /**
     * Check whether it's called from UI thread.
     */
    private void checkMainThread()
    {
        // Throws instead of moving the call to the main thread. Looper objects are compared, so a
        // background thread with its own Looper is rejected as well.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("All methods of SubscribeManager must be called in UI Thread");
        }
    }


    /**
     * Fetch entry profile from remote server if needed.
     */
    public void setEntryFlag(long entryId, boolean subscribed)
    {
        checkMainThread();

        subscribeController.setEntryFlag(entryId, subscribed);
    }
    /**
     * Start an action to join/leave the entry.
     *
     * @param joining if true, join the entry. Leave it otherwise.
     */
    public void setEntryAction(long entryId, boolean joining)
    {
        // Unlike setEntryFlag, which only refreshes the profile, this sends a real join or leave
        // request to the server.
        checkMainThread();

        subscribeController.startEntryAction(entryId, joining);
    }
}
