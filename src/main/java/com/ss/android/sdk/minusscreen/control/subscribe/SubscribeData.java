/*
 * Holds the constants and message payloads shared by the subscription controller and its worker
 * threads. The MSG_ codes are Message.what values handled in SubscribeController.handleMsg. The
 * REQ_ codes mark where a list load comes from and travel in arg2, and the ACTION_ codes choose
 * between join and leave. Payload objects are built and filled on a worker thread, then read on
 * the handler thread after posting.
 */
package com.ss.android.sdk.minusscreen.control.subscribe;

import com.ss.android.sdk.minusscreen.model.entry.EntryItem;
import com.ss.android.sdk.minusscreen.model.entry.EntryState;
import com.ss.android.sdk.minusscreen.model.subscribe.EntryGroup;

import java.util.List;

public final class SubscribeData
{
    /**
     * handleMsg also handles the literal what values 1 and 2, so a new code must stay clear of 1
     * through 5.
     */
    public static final int MSG_UPDATE_SUBSCRIBE_COMPLETE = 4;
    public static final int MSG_ENTRY_OPERATION_COMPLETE = 3;
    public static final int MSG_ENTRY_PROFILE_UPDATED = 5;

    public static final int REQ_LOAD_LOCAL = 1;
    public static final int REQ_LOAD_REMOTE = 2;
    /**
     * Used by reload. It makes SubscribeListThread clear the stored subscriptions first, and it is
     * sent to the server as req_type 1.
     */
    public static final int REQ_LOAD_AFTER_UNPERSIST = 4;

    public static final int ACTION_JOIN = 1;
    public static final int ACTION_LEAVE = 2;


    /**
     * Data of one subscribe list request.
     */
    public static class SubscribeListObj
    {
        /**
         * The fields up to hasTipNew are request parameters set at construction. The fields after
         * them are results the worker fills in.
         */
        public final int requestId;
        public final int from;
        /**
         * Not final, because the remote copy may swap in the version read from the database.
         */
        public String version;
        public final boolean fetchLocal;
        public final boolean fetchRemote;
        public final boolean hasTipNew;

        public boolean isLocalData;
        public int error;
        public List<EntryState> subscribeList;
        public String listVersion;

        public boolean refresh;
        public boolean tipNew;


        public SubscribeListObj(int requestId, int from, String version,
                                boolean fetchLocal, boolean fetchRemote, boolean hasTipNew)
        {
            this.requestId = requestId;
            this.from = from;
            this.version = version;
            this.fetchLocal = fetchLocal;
            this.fetchRemote = fetchRemote;
            this.hasTipNew = hasTipNew;
        }

        /**
         * Copies only the request parameters, and the result fields start at their defaults. The
         * local and remote results of one request are therefore separate objects that share a
         * requestId.
         */
        public SubscribeListObj(SubscribeListObj listObj)
        {
            requestId = listObj.requestId;
            from = listObj.from;
            version = listObj.version;
            fetchLocal = listObj.fetchLocal;
            fetchRemote = listObj.fetchRemote;
            hasTipNew = listObj.hasTipNew;
        }


        @Override
        public String toString()
        {
            return "SubscribeListObj [mError=" + error
                    + ", mFrom=" + from
                    + ", mFetchLocal=" + fetchLocal
                    + ", mFetchRemote=" + fetchRemote
                    + ", mIsLocalData=" + isLocalData
                    + ", mSubscribeList=" + subscribeList
                    + "]";
        }
    }


    /**
     * Data in a join/leave operation
     */
    public static class EntryActionObj
    {
        public EntryItem entry;
        public int action;
        /**
         * 0 on success, otherwise the error code from EntryActionThread. handleMsg also copies it
         * into ListEvent.index.
         */
        public int result;

        public EntryActionObj(int action, EntryItem entry)
        {
            this.action = action;
            this.entry = entry;
        }
    }

    /**
     * Data in the entry groups request to server.
     */
    public static class EntryGroupsObj
    {
        public List<EntryGroup> entryGroups;
    }
}
