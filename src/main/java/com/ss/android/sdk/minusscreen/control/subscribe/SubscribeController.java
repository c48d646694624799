/*
 * Holds the in-memory subscription list and entry groups, and applies every background result to
 * them. Worker threads post messages to a WeakHandler, and handleMsg applies them on the handler's
 * thread and tells listeners through ListEvents. requestId is a generation counter: each fetch or
 * reload increments it, and list results carrying another id are dropped. The badge value,
 * hasUnreadChanges || hasNewTip, is written to CategoryManager when either part changes.
 */
package com.ss.android.sdk.minusscreen.control.subscribe;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.app.CategoryManager;
import com.ss.android.sdk.minusscreen.app.db.DbHelper;
import com.ss.android.sdk.minusscreen.model.entry.EntryItem;
import com.ss.android.sdk.minusscreen.model.entry.EntryState;
import com.ss.android.sdk.minusscreen.model.entry.ListEvent;
import com.ss.android.sdk.minusscreen.model.subscribe.EntryGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SubscribeController implements WeakHandler.HandlerCallback
{
    /**
     * Incremented by fetchSubscribeList and reload. A list result is applied only when it carries
     * the current value, so a reply from a superseded request is ignored.
     */
    int requestId = 0;
    protected Context appContext;
    protected Handler handler;
    protected int requestCount = 0;
    protected boolean loading = false;
    protected boolean loaded = false;
    protected long lastFetchTime = 0;
    protected List<EntryGroup> groups;
    protected List<EntryState> subscribeList;
    protected String version = null;
    protected boolean hasNewTip = false;
    protected boolean hasUnreadChanges = false;
    /**
     * False until the first fetch. Only that first fetch also reads the local database before it
     * asks the server.
     */
    protected boolean firstFetchDone = false;

    private boolean localLoaded;
    private ListenerList<SubscribeManager.Listener> listeners;


    public SubscribeController(Context context)
    {
        groups = new ArrayList<EntryGroup>();
        subscribeList = new ArrayList<EntryState>();
        appContext = context.getApplicationContext();
        // Messages from the worker threads arrive through this handler in handleMsg.
        handler = new WeakHandler(this);
        listeners = new ListenerList<SubscribeManager.Listener>();
    }

    public void addListener(SubscribeManager.Listener listener)
    {
        if(listener==null) return;

        listeners.add(listener);
    }

    public void removeListener(SubscribeManager.Listener listener)
    {
        if(listener==null) return;

        listeners.remove(listener);
    }

    /**
     * Called to receive msg from worker thread
     */
    @Override
    public void handleMsg(Message msg)
    {
        switch (msg.what)
        {
            case 1:  // entry groups loaded
                // arg1 is the error code. On an error the old groups are kept, but listeners still
                // get a refresh event.
                if(msg.arg1==0)
                {
                    SubscribeData.EntryGroupsObj obj = (SubscribeData.EntryGroupsObj)msg.obj;
                    groups.clear();
                    groups.addAll(obj.entryGroups);
                    // 2 is the REQ_LOAD_REMOTE value, so the sync time moves only for a non-empty
                    // result marked as remote.
                    if(!groups.isEmpty() && msg.arg2==2)
                        AppData.getInstance().updateSyncEntryGroupListTime();
                }
                notifyListeners(ListEvent.createRefresh());
                break;
            case 2:  // forward an event to the listeners
                notifyListeners((ListEvent)msg.obj);
                break;
            case SubscribeData.MSG_UPDATE_SUBSCRIBE_COMPLETE:
                SubscribeData.SubscribeListObj listObj = null;
                if(msg.obj instanceof SubscribeData.SubscribeListObj)
                    listObj = (SubscribeData.SubscribeListObj)msg.obj;
                // Results from superseded requests, and payloads of the wrong type, are ignored.
                if(listObj!=null && listObj.requestId==requestId)
                {
                    // The local result of a request is posted before its remote result, so only
                    // the remote one ends the loading state.
                    if(!listObj.isLocalData) loading = false;

                    // A positive arg1 is an error. It is passed on as the event index, and the
                    // current list stays as it is.
                    if(msg.arg1>0)
                    {
                        notifyListeners(ListEvent.createIndexed(msg.arg1));
                        break;
                    }

                    loaded = true;
                    if(!listObj.isLocalData) lastFetchTime = System.currentTimeMillis();

                    // The list is replaced only for database data or when the server sets refresh.
                    // Otherwise listeners just get a loading event.
                    if(listObj.refresh || listObj.isLocalData)
                    {
                        // Pinned flags live only in memory, so ids pinned in the old list are
                        // carried over to matching items of the new one. If entry 42 was pinned
                        // and the new list also holds 42, the new item is pinned too.
                        Map<String, Boolean> toppingIds = new HashMap<String, Boolean>();
                        if(listObj.subscribeList!=null)
                            for(EntryState item : subscribeList)
                            {
                                if(item.pinned)
                                    toppingIds.put(String.valueOf(item.entryId), true);
                            }

                        subscribeList.clear();

                        version = listObj.listVersion;
                        if(listObj.subscribeList!=null)
                        {
                            for(EntryState item : listObj.subscribeList)
                            {
                                if(toppingIds.containsKey(String.valueOf(item.entryId)))
                                    item.pinned = true;
                            }

                            subscribeList.addAll(listObj.subscribeList);
                        }

                        notifyListeners(ListEvent.createIndexed(0));
                    }
                    else
                        notifyListeners(ListEvent.createLoading());

                    boolean hasTip = listObj.tipNew && !StringUtils.equal(version, listObj.listVersion);
                    // CategoryManager is written only when the tip flag actually flips, not for
                    // every result.
                    if(hasNewTip!=hasTip)
                    {
                        hasNewTip = hasTip;
                        saveSubscriptionFlag();
                    }
                }
                break;
            case SubscribeData.MSG_ENTRY_OPERATION_COMPLETE:
                SubscribeData.EntryActionObj actionObj = (SubscribeData.EntryActionObj)msg.obj;
                // Cleared whether or not the action succeeded, which undoes the flag
                // EntryActionThread set.
                actionObj.entry.loading = false;
                if(actionObj.result == 0)
                {
                    onEntryUpdated(actionObj.entry);
                }

                ListEvent event = ListEvent.createEntry(actionObj.entry, -1);
                event.index = actionObj.result;  // special: set action result to ListEvent.index
                notifyListeners(event);
                break;
            case SubscribeData.MSG_ENTRY_PROFILE_UPDATED:
                if(msg.obj instanceof EntryItem)
                    onEntryUpdated((EntryItem)msg.obj);
                break;
        }
    }

    private void notifyListeners(ListEvent event)
    {
        for(SubscribeManager.Listener listener : listeners)
        {
            if(listener!=null) listener.onStateChanged(event);
        }
    }

    /**
     * from is passed through to the worker as the request origin. Whether the database is read
     * depends only on whether this is the first fetch.
     */
    public void fetchSubscribeList(int from)
    {
        ++requestId;

        // The first call reads the database and then the server. Every later call goes straight to
        // the server.
        boolean useLocalDb = !firstFetchDone;
        if(!firstFetchDone) firstFetchDone = true;

        loading = true;
        new SubscribeListThread(
                appContext,
                handler,
                requestId,
                from,
                version,
                localLoaded,
                useLocalDb,
                true,
                hasNewTip)
            .execute();
    }

    public void reload()
    {
        // Incrementing first discards any in-flight result. Clearing the list and version, then
        // fetching with REQ_LOAD_AFTER_UNPERSIST, makes the worker wipe the stored subscriptions
        // and load again from scratch.
        ++requestId;

        loading = false;
        loaded = false;
        lastFetchTime = 0;

        subscribeList.clear();
        // With version null, the request carries no version parameter unless a local database read
        // supplies one.
        version = null;
        if(hasNewTip) {
            hasNewTip = false;
            saveSubscriptionFlag();
        }

        notifyListeners(ListEvent.createIndexed(0));
        fetchSubscribeList(SubscribeData.REQ_LOAD_AFTER_UNPERSIST);
    }

    /**
     * Set the flag in the subscribed entry. The flag will be updated asynchronously
     * by fetching data from the server.
     */
    public void setEntryFlag(long entryId, boolean subscribed)
    {
        // Non-positive ids are ignored.
        if(entryId<=0) return;

        EntryItem entry = EntryItem.get(entryId);
        // Nothing is done when the cached entry already shows the requested state. Note that the
        // server profile, not the subscribed argument, decides the stored flag.
        if(entry!=null && entry.isSubscribedCurrent()==subscribed)
            return;

        if(!NetworkUtils.isNetworkAvailable(appContext))  // return immediately if network is not available
            return;

        (new JsonApiThread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Checked again because the thread can start after connectivity has changed.
                    if(!NetworkUtils.isNetworkAvailable(appContext)) return;  // network check again

                    EntryItem entry = SubscribeHelper.fetchEntryProfile(entryId);
                    if(entry!=null)
                    {
                        DbHelper.getInstance(appContext).saveSubscribed(entry, entry.isSubscribedCurrent());
                        // The update is routed through the handler so that onEntryUpdated runs on
                        // the handler's thread, not on this worker.
                        handler.obtainMessage(SubscribeData.MSG_ENTRY_PROFILE_UPDATED, entry).sendToTarget();
                    }
                }
                catch (Exception ex)
                {
                    // Failures are dropped without a message, so listeners see no change.
                    return;
                }
            }
        }).execute();
    }

    /**
     * Set flag in entry in database.
     */
    void updateEntryFlag(long entryId, boolean subscribed)
    {
        if(!NetworkUtils.isNetworkAvailable(appContext)) return;

        (new JsonApiThread()
        {
            @Override
            public void run()
            {
                try
                {
                    DbHelper db = DbHelper.getInstance(appContext);
                    // Tries the database first. A stored entry takes the flag from the argument,
                    // while an unknown entry takes it from the fetched server profile.
                    EntryItem entry = db.queryEntryItem(entryId);
                    if(entry!=null)
                    {
                        entry.setSubscribed(subscribed);
                        db.saveSubscribed(entry, entry.isSubscribedCurrent());
                        handler.obtainMessage(SubscribeData.MSG_ENTRY_PROFILE_UPDATED, entry).sendToTarget();
                    }
                    else if(NetworkUtils.isNetworkAvailable(appContext))  // network available
                    {
                        entry= SubscribeHelper.fetchEntryProfile(entryId);
                        if(entry!=null)
                        {
                            db.saveSubscribed(entry, entry.isSubscribedCurrent());
                            handler.obtainMessage(SubscribeData.MSG_ENTRY_PROFILE_UPDATED, entry).sendToTarget();
                        }
                    }
                }
                catch (Exception ex)
                {
                    return;
                }
            }
        }).execute();
    }

    /**
     * Re-composite subscribeList according to entry.
     */
    void onEntryUpdated(EntryItem entry)
    {
        if(entry==null) return;

        // There are three outcomes. An unsubscribed entry is removed from the list. A subscribed
        // entry that is not detached is inserted pinned at the front. A subscribed detached entry
        // is reloaded through updateEntryFlag.
        boolean subscribed = entry.isSubscribedCurrent();

        if(!subscribed)
        {
            boolean removed = false;
            for(Iterator<EntryState> iterator = subscribeList.iterator(); iterator.hasNext();)
            {
                EntryState item = iterator.next();
                if(entry.id == item.entryId)
                {
                    removed = true;
                    iterator.remove();
                    // Only the first matching row is removed.
                    break;
                }
            }

            if(removed)
            {
                notifyListeners(ListEvent.createIndexed(0));

                // Despite its name, this checks for pinned items. The badge part is cleared only
                // when no pinned item remains.
                boolean hasUnreadSubscription = false;
                for(Iterator<EntryState> iterator = subscribeList.iterator(); iterator.hasNext();)
                {
                    EntryState item = iterator.next();
                    if(item.pinned)
                    {
                        hasUnreadSubscription = true;
                        break;
                    }
                }

                if(!hasUnreadSubscription)
                {
                    hasUnreadChanges = false;
                    saveSubscriptionFlag();
                }
            }

            return;
        }

        if(!entry.isDetached())
        {
            boolean existing = false;
            for(Iterator<EntryState> iterator = subscribeList.iterator(); iterator.hasNext();)
            {
                EntryState item = iterator.next();
                if(entry.id == item.entryId)
                {
                    existing = true;
                    break;
                }
            }

            // An entry already in the list is not added a second time and raises no event.
            if(existing) return;

            EntryState item = new EntryState(entry);
            // The new row is pinned so that it counts toward hasUnreadChanges and keeps its pin
            // when a refreshed list arrives.
            item.pinned = true;
            item.title = entry.description;
            subscribeList.add(0, item);
            ListEvent ev = ListEvent.createIndexed(0);
            ev.position = 1;
            notifyListeners(ev);

            hasUnreadChanges = true;
            saveState();

            return;
        }

        // detached entry: refresh it from the database or the server.
        updateEntryFlag(entry.id, subscribed);

    }

    /**
     * Start an action to join/leave the entry.
     *
     * @param subscribed if true, join the entry. Leave it otherwise.
     */
    public void startEntryAction(long entryId, boolean subscribed)
    {
        // Non-positive ids are ignored.
        if(entryId<=0) return;

        EntryItem entry = EntryItem.get(entryId);
        // An unknown id gets a detached entry so the request can still be sent. On success, the
        // completion goes through the detached branch of onEntryUpdated.
        if(entry==null)
            entry = EntryItem.createDetached(entryId);

        new EntryActionThread(appContext, handler, entry, subscribed).execute();
    }

    private void saveState()
    {
        saveSubscriptionFlag();
    }

    private void saveSubscriptionFlag()
    {
        CategoryManager manager = CategoryManager.getInstance(appContext);
        // One combined flag under the key "subscription". For example, hasUnreadChanges false and
        // hasNewTip true still store true.
        manager.setSubscribed("subscription", hasUnreadChanges || hasNewTip);
    }

}
