/*
 * Queues user actions on content items and impression batches as messages to one background
 * HandlerThread, which writes them into SQLite tables chosen by subclasses. The public save
 * methods pack a ContentValues with an ss_op_key opcode and post it. handleMsg strips the opcode,
 * opens the database lazily through ensureDatabase and passes the rest to applyOperation;
 * impression lists instead go through postOperation and dispatchOther to updateImpressions. Queue
 * processing, updateImpressions and saveRepinItems all hold this object's monitor, so a worker
 * write never overlaps a caller's synchronized write. Subclasses supply openDatabase, buildValues
 * and the ActionTable that maps each ItemType to its table.
 */
package com.ss.android.sdk.article.base.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.account.model.ItemAction;
import com.ss.android.sdk.article.base.account.model.ItemType;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.app.impression.ImpressionBatch;
import com.ss.android.sdk.article.base.app.action.IBaseActionHandler;

import java.util.List;

/**
 * The helper is the WeakHandler callback for its own worker, so handleMsg runs on workerThread and
 * never on the thread that called a save method.
 */
public abstract class DBHelper implements WeakHandler.HandlerCallback, IBaseActionHandler {
    /**
     * MSG_OP carries a ContentValues keyed by ss_op_key, and MSG_OTHER_OP carries any object with
     * its sub-opcode in arg1. MSG_OTHER_OPCODE_UPDATE_OR_INSERT has the same value, 10, as MSG_OP,
     * but it is only compared against arg1 and never against what.
     */
    private static final int MSG_OP = 10;
    private static final int MSG_OTHER_OP = 11;
    private static final int MSG_OTHER_OPCODE_UPDATE_OR_INSERT = 10;

    /**
     * These opcodes are stored under ss_op_key and switched on in applyOperation. A message
     * carrying any other value, 2 for example, passes validation but writes nothing.
     */
    private static final int OP_UPDATE_COUNTS = 1;
    private static final int OP_SAVE = 3;
    private static final int OP_UNSAVE = 4;
    private static final int OP_TARGET_SAVE = 5;
    private static final int OP_TARGET_UNSAVE = 6;

    /**
     * ss_op_key is routing data only: handleMsg removes it before the values reach any table.
     */
    private static final String COLUMN_SS_OP_KEY = "ss_op_key";
    private static final String COLUMN_OP_ITEM_TYPE = "op_item_type";
    private static final String COLUMN_ITEM_ID = "item_id";
    private static final String COLUMN_GROUP_ITEM_ID = "group_item_id";
    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_TAG = "tag";
    private static final String COLUMN_AGGR_TYPE = "aggr_type";
    private static final String COLUMN_ACTION = "action";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_TARGET_TYPE = "target_type";
    private static final String COLUMN_EXTRA_DATA = "extra_data";
    private static final String COLUMN_USER_DIGG = "user_digg";
    private static final String COLUMN_USER_BURY = "user_bury";
    private static final String COLUMN_DIGG_COUNT = "digg_count";
    private static final String COLUMN_BURY_COUNT = "bury_count";
    private static final String COLUMN_COMMENT_COUNT = "comment_count";
    private static final String COLUMN_USER_REPIN = "user_repin";
    private static final String COLUMN_USER_REPIN_TIME = "user_repin_time";
    private static final String COLUMN_REPIN_COUNT = "repin_count";
    private static final String COLUMN_USER_DISLIKE = "user_dislike";
    private static final String COLUMN_KEY_NAME = "key_name";
    private static final String COLUMN_LIST_TYPE = "list_type";
    private static final String COLUMN_IMPRESSION = "impression";
    private static final String COLUMN_SESSION_ID = "session_id";

    /**
     * item_action receives the OP_SAVE and OP_UNSAVE rows, item_action_v3 the OP_TARGET_SAVE and
     * OP_TARGET_UNSAVE rows, and impression the batches written by updateImpressions.
     */
    private static final String DATABASE_TABLE_ITEM_ACTION = "item_action";
    private static final String DATABASE_TABLE_ITEM_ACTION_V3 = "item_action_v3";
    private static final String DATABASE_TABLE_IMPRESSION = "impression";

    /**
     * The placeholder order in each clause must match the argument arrays built in applyOperation
     * and saveRepinItems. For example, the target-with-time clause expects group id, item id,
     * target type, action and timestamp, in that order.
     */
    private static final String SQL_UPDATE_WITH_TAG = "tag =? AND item_id =? AND group_item_id =?";
    private static final String SQL_UPDATE_WITHOUT_TAG = "item_id =? AND group_item_id =?";
    private static final String SQL_COUNT_FROM_TABLE_WITH_TAG =
            "tag =? AND item_id =? AND group_item_id =?";
    private static final String SQL_COUNT_FROM_TABLE_WITHOUT_TAG = "item_id =? AND group_item_id =?";
    private static final String ACTION_WHERE_CLAUSE = "item_id=? AND group_item_id=? AND action=?";
    private static final String ACTION_WHERE_CLAUSE_WITH_TIME =
            "item_id=? AND group_item_id=? AND action=? AND timestamp=?";
    private static final String ACTION_WHERE_CLAUSE_TARGET =
            "group_id=? AND item_id=? AND action=? AND target_type=?";
    private static final String ACTION_WHERE_CLAUSE_TARGET_WITH_TIME =
            "group_id=? AND item_id=? AND target_type=? AND action=? AND timestamp=?";
    private static final String SQL_DELETE_IMPRESSION_WITH_LISTTYPE_SESSIONID =
            "key_name=? AND list_type=? AND session_id=?";

    /**
     * The context is handed to openDatabase on the first successful ensureDatabase call.
     */
    protected final Context context;
    protected final HandlerThread workerThread;
    private final Handler handler;
    /**
     * Null until ensureDatabase opens it, and only touched while holding this object's monitor.
     */
    protected SQLiteDatabase database;
    /**
     * Volatile so that a value set on another thread is seen by the worker. Once it is true,
     * ensureDatabase refuses every further access.
     */
    protected volatile boolean released = false;

    /**
     * @param _context Context
     */
    protected DBHelper(Context _context) {
        context = _context;
        // The thread must be started before getLooper() so the handler can be bound to it. Every
        // message posted later runs on this single thread in FIFO order.
        workerThread = new HandlerThread("DBHelper-AsyncOp");
        workerThread.start();
        handler = new WeakHandler(workerThread.getLooper(), this);
    }

    /**
     * Open database by getting an instance of SQLiteDatabase
     *
     * @param context Context
     * @return SQLiteDatabase
     */
    protected abstract SQLiteDatabase openDatabase(Context context);

    /**
     * Ensure the database is open.
     *
     * @return true if the database is open, false otherwise.
     */
    protected boolean ensureDatabase() {
        // Checked first, so a released helper never opens or uses the database, even while the
        // field is still set.
        if (released) {
            return false;
        }
        // A null returned by openDatabase leaves the field null, so the open is retried on the
        // next call.
        if (database == null) {
            database = openDatabase(context);
        }
        // A database that is non-null but closed is not reopened; callers simply get false.
        if (database != null && database.isOpen()) {
            return true;
        }
        Logger.w("SSDBHelper", "db not establish and open");
        return false;
    }

    /**
     * Converts a boolean to SQLite's integer form, 1 or 0, for the user_* flag columns.
     */
    public static int toInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Null values are dropped silently. Otherwise the write is asynchronous, and the caller never
     * learns whether it succeeded.
     */
    protected void postValues(ContentValues values) {
        if (values != null) {
            Message msg = handler.obtainMessage(MSG_OP, values);
            handler.sendMessage(msg);
        }
    }

    /**
     * The opcode travels in arg1 and is read back by dispatchOther; a null object posts nothing.
     */
    protected void postOperation(int opcode, Object obj) {
        if (obj != null) {
            Message msg = handler.obtainMessage(MSG_OTHER_OP, opcode, 0, obj);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.what == MSG_OP) {
            try {
                ContentValues values = null;
                if (msg.obj instanceof ContentValues) {
                    values = (ContentValues) msg.obj;
                }
                // At least two entries are required: the opcode plus something to write. A message
                // holding only {ss_op_key=3} is logged and discarded here.
                if ((values == null) || (values.size() < 2)
                        || !values.containsKey(COLUMN_SS_OP_KEY)) {
                    Logger.w("SSDBHelper", "op action invalid: " + (values == null ? "null" : values
                            .toString()));
                    return;
                }
                // The opcode is removed before applyOperation so it is never written as a column
                // by an update or insert.
                int opKey = values.getAsInteger(COLUMN_SS_OP_KEY);
                values.remove(COLUMN_SS_OP_KEY);
                // This locks the same monitor as the synchronized updateImpressions and
                // saveRepinItems, so this write cannot interleave with theirs.
                synchronized (DBHelper.this) {
                    if (ensureDatabase()) {
                        applyOperation(opKey, values);
                    }
                }
            } catch (Exception e) {
                // Every failure, such as a bad column, is logged and swallowed so the worker
                // thread keeps serving later messages.
                Logger.w("SSDBHelper", "op action exception: " + e);
            }
        } else if (msg.what == MSG_OTHER_OP) {
            // This branch takes no lock itself; updateImpressions is synchronized and acquires the
            // monitor.
            if (msg.obj != null) {
                try {
                    dispatchOther(msg.arg1, msg.obj);
                } catch (Exception e) {
                    Logger.w("SSDBHelper", "other op action exception: " + e);
                }
            }
        }
    }

    /**
     * Tolerates a null or already closed cursor and ignores any exception thrown while closing.
     */
    protected static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            // No-op
        }
    }

    /**
     * The cursor is closed before the transaction ends. A transaction that was not marked
     * successful before this call is rolled back by SQLite.
     */
    protected static void closeCursorAndEndTransaction(Cursor cursor, SQLiteDatabase database) {
        closeCursor(cursor);
        try {
            if ((database != null) && database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Exception e) {
            // No-op
        }
    }

    /**
     * Check if table name exists in current database
     *
     * @param tableName String table name
     * @return boolean true if it exists, false otherwise
     */
    protected boolean isTableExists(String tableName) {
        // A null or empty name returns false without touching the database.
        if (StringUtils.isEmpty(tableName)) {
            return false;
        }
        boolean result = false;
        Cursor cursor = null;
        try {
            // The name is bound as a parameter against sqlite_master. The database field must
            // already be open, so callers run this only after ensureDatabase.
            final String query = "SELECT count(*) FROM sqlite_master WHERE type='table' AND "
                    + "name=?";
            final String[] args = new String[]{tableName};
            cursor = database.rawQuery(query, args);
            int cnt = 0;
            if (cursor.moveToNext()) {
                cnt = cursor.getInt(0);
            }
            cursor.close();
            cursor = null;
            // A count of 0 and a query that threw both give false.
            result = cnt > 0;
        } catch (Exception e) {
            Logger.w("SSDBHelper", "isTableExists exception: " + e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                // No-op
            }
        }
        return result;
    }

    /**
     * saveRepinItems calls this with isFavor false to build the full row for an item missing from
     * its table; a null result means nothing is inserted.
     */
    protected abstract ContentValues buildValues(SpipeItem item, boolean isFavor);

    /**
     * Runs on the worker under the monitor, after ensureDatabase succeeded. Any missing or
     * non-positive required field makes it return without writing.
     */
    protected void applyOperation(int opKey, ContentValues values) {
        if ((values == null) || (values.size() == 0)) {
            return;
        }
        switch (opKey) {
            case OP_UPDATE_COUNTS: {
                // In these values item_id holds the SpipeItem's mGroupId and group_item_id holds
                // its mItemId, as packed by updateItemCounts and saveItemActionWithFlag.
                Long itemId = values.getAsLong(COLUMN_ITEM_ID);
                if ((itemId == null) || (itemId <= 0)) {
                    return;
                }
                // When group_item_id is absent it defaults to 0, so the where clause then matches
                // only rows whose group_item_id is 0.
                Long groupId = 0L;
                if (values.containsKey(COLUMN_GROUP_ITEM_ID)) {
                    groupId = values.getAsLong(COLUMN_GROUP_ITEM_ID);
                }
                Integer itemTypeID = values.getAsInteger(COLUMN_OP_ITEM_TYPE);
                if (itemTypeID == null) {
                    return;
                }
                ItemType itemType = ItemType.fromValue(itemTypeID);
                if (itemType == null) {
                    return;
                }
                ActionTable actionTable = getActionTable(itemType);
                if (actionTable == null) {
                    return;
                }
                String selection;
                String[] selectionArgs;
                // Tagged tables need a non-empty tag, and without one the update is skipped
                // entirely.
                if (actionTable.hasTag()) {
                    String tag = values.getAsString(COLUMN_TAG);
                    if (StringUtils.isEmpty(tag)) {
                        return;
                    }
                    selection = SQL_UPDATE_WITH_TAG;
                    selectionArgs = new String[]{
                            tag, String.valueOf(itemId), String.valueOf(groupId)
                    };
                } else {
                    selection = SQL_UPDATE_WITHOUT_TAG;
                    selectionArgs = new String[]{String.valueOf(itemId), String.valueOf(groupId)};
                }
                // The key columns are removed so only the state and count columns remain as the
                // SET list. For example, {op_item_type, item_id, group_item_id, tag, digg_count}
                // is reduced to {digg_count}.
                values.remove(COLUMN_OP_ITEM_TYPE);
                values.remove(COLUMN_ITEM_ID);
                values.remove(COLUMN_GROUP_ITEM_ID);
                values.remove(COLUMN_TAG);
                // If only keys were sent, no update is issued. If no row matches, the update
                // changes 0 rows and nothing is inserted.
                if (values.size() > 0) {
                    String tableName = getTableName(itemType);
                    if (!StringUtils.isEmpty(tableName)) {
                        database.update(tableName, values, selection, selectionArgs);
                    }
                }
            }
            break;
            // Both opcodes share validation: item id, action and timestamp must all be positive,
            // while group id and aggr type default to 0.
            case OP_UNSAVE:
            case OP_SAVE: {
                Long itemId = values.getAsLong(COLUMN_ITEM_ID);
                if ((itemId == null) || (itemId <= 0)) {
                    return;
                }
                Long groupId = 0L;
                Integer aggrType = 0;
                if (values.containsKey(COLUMN_GROUP_ITEM_ID)) {
                    groupId = values.getAsLong(COLUMN_GROUP_ITEM_ID);
                }
                if (values.containsKey(COLUMN_AGGR_TYPE)) {
                    aggrType = values.getAsInteger(COLUMN_AGGR_TYPE);
                }
                Integer action = values.getAsInteger(COLUMN_ACTION);
                if ((action == null) || (action <= 0)) {
                    return;
                }
                Long time = values.getAsLong(COLUMN_TIMESTAMP);
                if ((time == null) || (time <= 0)) {
                    return;
                }
                // Unsave deletes only the row whose timestamp equals the one sent, so a row whose
                // time was later refreshed by a save survives.
                if (opKey == OP_UNSAVE) {
                    String whereClause = ACTION_WHERE_CLAUSE_WITH_TIME;
                    String[] whereArgs = new String[]{
                            String.valueOf(itemId), String.valueOf(groupId), String.valueOf
                            (action), String.valueOf(time)
                    };
                    database.delete(DATABASE_TABLE_ITEM_ACTION, whereClause, whereArgs);
                } else {
                    String whereClause = ACTION_WHERE_CLAUSE;
                    String[] whereArgs = new String[]{
                            String.valueOf(itemId), String.valueOf(groupId), String.valueOf
                            (action)
                    };
                    // Save is an upsert. It first refreshes the timestamp of an existing (item,
                    // group, action) row; if that changes 0 rows, the same ContentValues, now
                    // extended with the key columns and aggr_type, is inserted.
                    values.clear();
                    values.put(COLUMN_TIMESTAMP, time);
                    if (database.update(DATABASE_TABLE_ITEM_ACTION, values, whereClause,
                            whereArgs) <= 0) {
                        values.put(COLUMN_ITEM_ID, itemId);
                        values.put(COLUMN_GROUP_ITEM_ID, groupId);
                        values.put(COLUMN_AGGR_TYPE, aggrType);
                        values.put(COLUMN_ACTION, action);
                        database.insert(DATABASE_TABLE_ITEM_ACTION, null, values);
                    }
                }
            }
            break;
            case OP_TARGET_UNSAVE:
            case OP_TARGET_SAVE: {
                // The table is checked first, so on a database without item_action_v3 both target
                // opcodes do nothing.
                if (!isTableExists(DATABASE_TABLE_ITEM_ACTION_V3)) {
                    return;
                }
                // Here action is a non-empty string, unlike the positive integer action used by
                // OP_SAVE.
                final String action = values.getAsString(COLUMN_ACTION);
                if (StringUtils.isEmpty(action)) {
                    return;
                }
                final Long groupId = values.getAsLong(COLUMN_GROUP_ID);
                if ((groupId == null) || (groupId <= 0)) {
                    return;
                }
                Long itemId = 0L;
                Integer aggrType = 0;
                if (values.containsKey(COLUMN_ITEM_ID)) {
                    itemId = values.getAsLong(COLUMN_ITEM_ID);
                }
                if (values.containsKey(COLUMN_AGGR_TYPE)) {
                    aggrType = values.getAsInteger(COLUMN_AGGR_TYPE);
                }
                Integer targetType = values.getAsInteger(COLUMN_TARGET_TYPE);
                if ((targetType == null) || (targetType <= 0)) {
                    return;
                }
                Long time = values.getAsLong(COLUMN_TIMESTAMP);
                if ((time == null) || (time <= 0)) {
                    return;
                }
                // Null extra data is stored as an empty string, so both the update and the insert
                // always set the column.
                String extraJson = values.getAsString(COLUMN_EXTRA_DATA);
                if (extraJson == null) {
                    extraJson = "";
                }
                // Unsave matches the full key plus the exact timestamp; extra data plays no part
                // in the match.
                if (opKey == OP_TARGET_UNSAVE) {
                    String whereClause = ACTION_WHERE_CLAUSE_TARGET_WITH_TIME;
                    String[] whereArgs = new String[]{
                            String.valueOf(groupId), String.valueOf(itemId), String.valueOf
                            (targetType), action,
                            String.valueOf(time)
                    };
                    database.delete(DATABASE_TABLE_ITEM_ACTION_V3, whereClause, whereArgs);
                } else {
                    String whereClause = ACTION_WHERE_CLAUSE_TARGET;
                    String[] whereArgs = new String[]{
                            String.valueOf(groupId), String.valueOf(itemId), action, String
                            .valueOf(targetType)
                    };
                    // The upsert works as in OP_SAVE, except the update also replaces extra_data
                    // on the existing row.
                    values.clear();
                    values.put(COLUMN_TIMESTAMP, time);
                    values.put(COLUMN_EXTRA_DATA, extraJson);
                    if (database.update(DATABASE_TABLE_ITEM_ACTION_V3, values, whereClause,
                            whereArgs) <= 0) {
                        values.put(COLUMN_GROUP_ID, groupId);
                        values.put(COLUMN_ITEM_ID, itemId);
                        values.put(COLUMN_AGGR_TYPE, aggrType);
                        values.put(COLUMN_ACTION, action);
                        values.put(COLUMN_TARGET_TYPE, targetType);
                        database.insert(DATABASE_TABLE_ITEM_ACTION_V3, null, values);
                    }
                }
            }
            break;
        }
    }

    /**
     * Only opcode 10 is handled. A non-List object sent under it is ignored silently, and any
     * other opcode is logged.
     */
    protected void dispatchOther(int opCode, Object obj) {
        switch (opCode) {
            case MSG_OTHER_OPCODE_UPDATE_OR_INSERT:
                // Calls updateImpressions with both insert and update true, so each batch replaces
                // earlier rows that share its key, list type and session.
                if (obj instanceof List) {
                    //noinspection unchecked
                    updateImpressions((List<ImpressionBatch>) obj, true, true);
                }
                break;
            default:
                Logger.w("SSDBHelper", "unkown other op_code " + opCode);
                break;
        }
    }

    /**
     * Returns the ACTION table of given itemType.
     *
     * @param itemType the item type
     * @return the corresponding item table, or NULL if UnsupportedItemType.
     */
    protected abstract ActionTable<?> getActionTable(ItemType itemType);

    /**
     * Get the table name given item type
     *
     * @param itemType ItemType
     * @return The table name of specific item type
     */
    protected String getTableName(ItemType itemType) {
        // Returns null for a null or unsupported item type, and applyOperation then skips the
        // update.
        if (itemType == null) {
            return null;
        }
        ActionTable table = getActionTable(itemType);
        if (table != null) {
            return table.getTableName();
        }
        return null;
    }

    /**
     * The count/state update is queued before the save row, and the FIFO queue applies them in
     * that order. The save row is queued even when updateItemCounts posts nothing. item must not
     * be null, because mItemType is read from it here.
     */
    public void saveItemAction(int actionType, long actionTime, SpipeItem item) {
        updateItemCounts(actionType, actionTime, item);
        ContentValues values = new ContentValues();
        values.put(COLUMN_SS_OP_KEY, OP_SAVE);
        values.put(COLUMN_OP_ITEM_TYPE, item.mItemType.getValue());
        values.put(COLUMN_ITEM_ID, item.mGroupId);
        values.put(COLUMN_GROUP_ITEM_ID, item.mItemId);
        values.put(COLUMN_AGGR_TYPE, item.mAggrType);
        values.put(COLUMN_ACTION, actionType);
        values.put(COLUMN_TIMESTAMP, actionTime);
        postValues(values);
    }

    /**
     * Queued as OP_TARGET_SAVE. The timestamp column receives action.itemId and target_type
     * receives action.actionType, and action.item must not be null.
     */
    public void saveAction(ItemAction action) {
        if (action == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_SS_OP_KEY, OP_TARGET_SAVE);
        values.put(COLUMN_GROUP_ID, action.item.mGroupId);
        values.put(COLUMN_ITEM_ID, action.item.mItemId);
        values.put(COLUMN_AGGR_TYPE, action.item.mAggrType);
        values.put(COLUMN_ACTION, action.action);
        values.put(COLUMN_TIMESTAMP, action.itemId);
        values.put(COLUMN_TARGET_TYPE, action.actionType);
        values.put(COLUMN_EXTRA_DATA, action.extraJson);
        postValues(values);
    }

    /**
     * @param action Item的 Action事件
     * @param item SpipeItem Item的对象
     */
    public void saveActionWithItem(ItemAction action, SpipeItem item) {
        // A null action does nothing; a null item only skips the count update, and the action row
        // is still saved.
        if (action == null) {
            return;
        }
        if (item != null) {
            handleAction(action, item);
        }
        saveAction(action);
    }

    /**
     * Only actionType 1 with action "dislike" has an effect. It maps to id 9, which
     * updateItemCounts handles in its dislike branch, using action.itemId as the time.
     */
    private void handleAction(ItemAction action, SpipeItem item) {
        if (action == null || item == null) {
            return;
        }
        switch (action.actionType) {
            case 1:
                int actionId = -1;
                if ("dislike".equals(action.action)) {
                    actionId = 9;
                }
                if (actionId > 0) {
                    updateItemCounts(actionId, action.itemId, item);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds OP_UPDATE_COUNTS values holding only the columns that belong to the action kind.
     * Unsupported tables and unknown action types post nothing.
     */
    private void updateItemCounts(int actionType, long actionTime, SpipeItem item) {
        if (item == null) {
            return;
        }
        ActionTable actionTable = getActionTable(item.mItemType);
        if (actionTable == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_SS_OP_KEY, OP_UPDATE_COUNTS);
        values.put(COLUMN_OP_ITEM_TYPE, item.mItemType.getValue());
        values.put(COLUMN_ITEM_ID, item.mGroupId);
        values.put(COLUMN_GROUP_ITEM_ID, item.mItemId);
        values.put(COLUMN_TAG, item.mTag);
        // The time is divided by 1000 before use, so 5_500 becomes 5. Only the repin branch reads
        // it.
        actionTime = actionTime / 1000L;
        switch (actionType) {
            // digg / bury state
            case 1:
            case 2:
                values.put(COLUMN_USER_DIGG, toInt(item.mUserDigg));
                values.put(COLUMN_USER_BURY, toInt(item.mUserBury));
                values.put(COLUMN_DIGG_COUNT, item.mDiggCount);
                values.put(COLUMN_BURY_COUNT, item.mBuryCount);
                break;
            // repin state
            case 4:
            case 5:
                // This also writes the divided time back onto the caller's item before it is
                // copied into the values.
                item.mUserRepinTime = actionTime;
                values.put(COLUMN_USER_REPIN, toInt(item.mUserRepin));
                values.put(COLUMN_USER_REPIN_TIME, item.mUserRepinTime);
                values.put(COLUMN_REPIN_COUNT, item.mRepinCount);
                break;
            // dislike state
            case 9:
            case 10:
                // Tables without a dislike column get no message, so no update ever names a column
                // the table lacks.
                if (!actionTable.hasDislike()) {
                    return;
                }
                values.put(COLUMN_USER_DISLIKE, toInt(item.mUserDislike));
                break;
            default:
                return;
        }
        postValues(values);
    }

    public void saveItemActionWithFlag(
            int actionType, long actionTime, SpipeItem item, boolean updateCount) {
        if (item == null) {
            return;
        }
        if (getActionTable(item.mItemType) == null) {
            return;
        }
        // Only the types 1, 2, 4, 5, 9 and 10 can trigger a count refresh. Any other type forces
        // updateCount to false, but the OP_UNSAVE step below still runs.
        switch (actionType) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 9:
            case 10:
                break;
            default:
                updateCount = false;
                break;
        }
        if (updateCount) {
            // All four counters are written whatever the action type, but no user_* flags are
            // included.
            ContentValues values = new ContentValues();
            values.put(COLUMN_SS_OP_KEY, OP_UPDATE_COUNTS);
            values.put(COLUMN_OP_ITEM_TYPE, item.mItemType.getValue());
            values.put(COLUMN_ITEM_ID, item.mGroupId);
            values.put(COLUMN_GROUP_ITEM_ID, item.mItemId);
            values.put(COLUMN_TAG, item.mTag);
            values.put(COLUMN_DIGG_COUNT, item.mDiggCount);
            values.put(COLUMN_BURY_COUNT, item.mBuryCount);
            values.put(COLUMN_COMMENT_COUNT, item.mCommentCount);
            values.put(COLUMN_REPIN_COUNT, item.mRepinCount);
            postValues(values);
        }
        // A non-positive time skips the delete. A positive time removes the item_action row with
        // exactly this action and timestamp.
        if (actionTime > 0) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SS_OP_KEY, OP_UNSAVE);
            values.put(COLUMN_OP_ITEM_TYPE, item.mItemType.getValue());
            values.put(COLUMN_ITEM_ID, item.mGroupId);
            values.put(COLUMN_GROUP_ITEM_ID, item.mItemId);
            values.put(COLUMN_AGGR_TYPE, item.mAggrType);
            values.put(COLUMN_ACTION, actionType);
            values.put(COLUMN_TIMESTAMP, actionTime);
            postValues(values);
        }
    }

    /**
     * Queued as OP_TARGET_UNSAVE. The delete matches only if action.itemId equals the stored
     * timestamp and the other key columns match; no extra data is sent, because unsave ignores it.
     */
    public void saveTargetAction(ItemAction action) {
        if (action == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_SS_OP_KEY, OP_TARGET_UNSAVE);
        values.put(COLUMN_GROUP_ID, action.item.mGroupId);
        values.put(COLUMN_ITEM_ID, action.item.mItemId);
        values.put(COLUMN_AGGR_TYPE, action.item.mAggrType);
        values.put(COLUMN_TARGET_TYPE, action.actionType);
        values.put(COLUMN_ACTION, action.action);
        values.put(COLUMN_TIMESTAMP, action.itemId);
        postValues(values);
    }

    /**
     * Update list of ImpressionBatch in sqlite3 database to given value.
     *
     * @param batches ImpressionBatch List<ImpressionBatch>
     * @param insert  Whether we should insert into sqlite3 or not
     * @param update  Whether we should delete the existing values or not
     */
    public synchronized void updateImpressions(List<ImpressionBatch> batches,
            boolean insert, boolean update) {
        // Nothing is done for an empty list, or when both insert and update are false.
        if (batches == null || batches.isEmpty()) {
            return;
        }
        if (!(update || insert)) {
            return;
        }
        boolean success = false;
        try {
            // The database is opened lazily here if it has not been opened yet.
            if (!ensureDatabase()) {
                return;
            }
            if (!isTableExists(DATABASE_TABLE_IMPRESSION)) {
                return;
            }
            // success records that the transaction began, so finally ends it exactly once.
            // setTransactionSuccessful is reached only after every batch is written, so an early
            // return or an exception rolls back all batches together.
            database.beginTransaction();
            success = true;
            final String deleteClause =
                    SQL_DELETE_IMPRESSION_WITH_LISTTYPE_SESSIONID;
            // This one array is refilled for each batch rather than reallocated.
            final String[] deleteArgs = new String[]{"", "", ""};
            for (ImpressionBatch batch : batches) {
                final String key = batch.category;
                final int listType = batch.type;
                final long sessionId = batch.time;
                // an invalid batch aborts the whole transaction
                if (StringUtils.isEmpty(key)) {
                    return;
                }
                if (batch.impressions == null || batch.impressions.length() <= 0) {
                    return;
                }
                final String impression = batch.impressions.toString();
                // With update set, the existing rows for the batch are deleted before any insert.
                // For example, a batch with key "a", type 1 and time 42 removes the rows where
                // key_name is "a", list_type is "1" and session_id is "42".
                if (update) {
                    deleteArgs[0] = key;
                    deleteArgs[1] = String.valueOf(listType);
                    deleteArgs[2] = String.valueOf(sessionId);
                    database.delete(DATABASE_TABLE_IMPRESSION, deleteClause, deleteArgs);
                }
                if (insert) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_KEY_NAME, key);
                    values.put(COLUMN_LIST_TYPE, listType);
                    values.put(COLUMN_IMPRESSION, impression);
                    values.put(COLUMN_SESSION_ID, sessionId);
                    database.insert(DATABASE_TABLE_IMPRESSION, null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("SSDBHelper", "updateImpressionData exception: " + e);
        } finally {
            try {
                if (success && (database != null)) {
                    database.endTransaction();
                }
            } catch (Exception e) {
                // No-op
            }
        }
    }

    public void saveImpressions(List<ImpressionBatch> batches) {
        if (batches != null && !batches.isEmpty()) {
            postOperation(MSG_OTHER_OPCODE_UPDATE_OR_INSERT, batches);
        }
    }

    /**
     * Marks every item as repinned and merges it into the action table inside one transaction.
     * Returns how many items count as new repins.
     */
    public synchronized <T extends SpipeItem> int saveRepinItems(ActionTable<T> actionTable,
            List<T> items) {
        if ((items == null) || items.isEmpty()) {
            return 0;
        }
        if (!ensureDatabase()) {
            return 0;
        }
        int count = 0;
        try {
            database.beginTransaction();
            String[] columns;
            String selection;
            String[] selectionArgs;
            // keyIndex shifts the id arguments past the tag placeholder: with a tag the arguments
            // are [tag, groupId, itemId], without one they are [groupId, itemId].
            int keyIndex = 0;
            // The column order matters, because the cursor is read by index below: 0 is repin, 1
            // is time and 2 is dislike.
            columns = new String[]{COLUMN_USER_REPIN, COLUMN_USER_REPIN_TIME};
            if (actionTable.hasDislike()) {
                columns = new String[]{
                        COLUMN_USER_REPIN, COLUMN_USER_REPIN_TIME, COLUMN_USER_DISLIKE
                };
            }
            final boolean hasTag = actionTable.hasTag();
            final String tableName = actionTable.getTableName();
            if (hasTag) {
                selection = SQL_COUNT_FROM_TABLE_WITH_TAG;
                selectionArgs = new String[]{"", "0", "0"};
                keyIndex = 1;
            } else {
                selection = SQL_COUNT_FROM_TABLE_WITHOUT_TAG;
                selectionArgs = new String[]{"0", "0"};
            }
            for (SpipeItem li : items) {
                // The flag is set on the caller's object before the stored row is consulted.
                li.mUserRepin = true;
                if (hasTag) {
                    selectionArgs[0] = li.mTag;
                }
                selectionArgs[keyIndex] = String.valueOf(li.mGroupId);
                selectionArgs[keyIndex + 1] = String.valueOf(li.mItemId);
                // The limit "1" reads at most the first matching row.
                final Cursor cursor = database.query(tableName, columns, selection,
                        selectionArgs, null, null, null, "1");
                boolean exist = false;
                boolean increaseCount = true;
                boolean update = false;
                if (cursor.moveToNext()) {
                    final boolean repin = cursor.getInt(0) > 0;
                    final long createTime = cursor.getLong(1);
                    if (actionTable.hasDislike()) {
                        li.mUserDislike = cursor.getInt(2) > 0;
                    }
                    update = true;
                    // Given a stored time of 500 and an item time of 300: if the stored row is not
                    // repinned, it is left untouched and not counted. If it is repinned, the
                    // item's time becomes 500 and the item is not counted. With a stored time of
                    // 100 and no repin, the row is updated and the item is counted.
                    if ((!repin) && (createTime > li.mUserRepinTime)) {
                        increaseCount = false;
                        update = false;
                    } else if (repin && createTime > li.mUserRepinTime) {
                        li.mUserRepinTime = createTime;
                    }
                    if (repin) {
                        increaseCount = false;
                    }
                    exist = true;
                }
                cursor.close();
                if (increaseCount) {
                    count++;
                }
                // Existing rows get only the repin flag and time. A missing row is inserted in
                // full through buildValues, and the item is counted even when buildValues returns
                // null.
                if (exist) {
                    if (update) {
                        final ContentValues values = new ContentValues();
                        values.put(COLUMN_USER_REPIN, li.mUserRepin);
                        values.put(COLUMN_USER_REPIN_TIME, li.mUserRepinTime);
                        database.update(tableName, values, selection, selectionArgs);
                    }
                } else {
                    final ContentValues values = buildValues(li, false);
                    if (values != null) {
                        database.insert(tableName, null, values);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.w("SSDBHelper", "insert favorlist: " + e);
        } finally {
            // If an exception skipped setTransactionSuccessful, every write in the loop is rolled
            // back here. The in-memory changes to the items and the returned count are not undone.
            database.endTransaction();
        }
        return count;
    }

    /**
     * ActionTable object wraps the corresponding action table information.
     * It also contains a fromCursor method which would convert a cursor
     * to a corresponding SpipeItem.
     *
     * @param <T> The type of SpipeItem of the action table
     */
    public interface ActionTable<T extends SpipeItem> {
        /**
         * Whether there are tags in the action table or not.
         *
         * @return true when there are tags, false otherwise.
         */
        boolean hasTag();

        /**
         * Whether there are dislikes in the action table or not.
         *
         * @return true when there are dislikes, false otherwise.
         */
        boolean hasDislike();

        /**
         * Return table name of the action table.
         *
         * @return the name of the corresponding action table
         */
        String getTableName();

        /**
         * Convert a cursor into the corresponding SpipeItem.
         *
         * @param cursor the cursor that points to an item in the action table
         * @return the matching SpipeItem
         */
        T fromCursor(Cursor cursor);

        /**
         * Return the columns that exist in this action table.
         *
         * @return the list of column names that exist in this action table.
         */
        String[] getColumns();
    }
}
