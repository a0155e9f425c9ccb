/*
 * Exposes the three app tables through a content provider. A URI under the provider authority maps
 * to match code 1, 2 or 3, and query, insert, update and delete switch on that code to run the
 * same SQLite call against FriendList, ChatList or Chat. The database comes from the FameDbHelper
 * made in onCreate, so every operation relies on onCreate having run first. Selections, arguments,
 * projections and sort orders reach SQLite unchanged.
 */
package com.fm.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

public class DataProvider extends ContentProvider {

    /**
     * Codes 1, 2 and 3 stand for the three tables; a URI that fits no added path returns
     * UriMatcher.NO_MATCH (-1), which no switch below handles.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Keyed by the same match codes as uriMatcher, so getType looks a code up directly; a code
     * with no entry yields null.
     */
    private static final SparseArray<String> mimeTypes;

    static {
        uriMatcher = new UriMatcher(0);
        // Each path is only the table name with no id segment, so a URI like the ones insert
        // returns (table path plus /id) matches no code here.
        uriMatcher.addURI("com.fb.mes.android", FameContract.FriendList.TABLE_NAME, 1);
        uriMatcher.addURI("com.fb.mes.android", FameContract.ChatList.TABLE_NAME, 2);
        uriMatcher.addURI("com.fb.mes.android", FameContract.Chat.TABLE_NAME, 3);

        mimeTypes = new SparseArray<>();
        mimeTypes.put(1, "vnd.android.cursor.item/vnd.com.fb.mes.android.FriendList");
        mimeTypes.put(2, "vnd.android.cursor.item/vnd.com.fb.mes.android.ChatList");
        mimeTypes.put(3, "vnd.android.cursor.item/vnd.com.fb.mes.android.Chat");
    }

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created by the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new FameDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null for a URI that matches no table, so such callers get a null cursor rather
        // than an exception.
        Cursor retCur = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
                // groupBy and having are always null; a null projection returns all columns.
                retCur = db.query(
                        FameContract.FriendList.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case 2:
                retCur = db.query(
                        FameContract.ChatList.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case 3:
                retCur = db.query(
                        FameContract.Chat.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
        }

        return retCur;
    }

    @Override
    public String getType(Uri uri) {
        // For example, chatListUri matches code 2 and returns the ChatList item type; an unmatched
        // URI gives -1, which has no entry, so null.
        return mimeTypes.get(uriMatcher.match(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retVal = null;
        SQLiteDatabase db;
        long id = 0;

        switch (uriMatcher.match(uri)) {
            // a failed insert returns null; it never goes on to another table
            case 1:
                db = dbHelper.getWritableDatabase();
                id = db.insert(FameContract.FriendList.TABLE_NAME, null, values);
                if (-1 != id) {
                    // For new row id 7 on friendListUri this yields the FriendList URI with /7
                    // appended; FameDataAccess parses that last segment back into the id.
                    retVal = Uri.withAppendedPath(uri, Long.toString(id));
                }
                break;
            case 2:
                db = dbHelper.getWritableDatabase();
                // The rowid returned here equals chatlist_id, because that column is INTEGER
                // PRIMARY KEY and so aliases the rowid; the same holds for chat_id in Chat.
                id = db.insert(FameContract.ChatList.TABLE_NAME, null, values);

                if (-1 != id) {
                    retVal = Uri.withAppendedPath(uri, Long.toString(id));
                }
                break;
            case 3:
                db = dbHelper.getWritableDatabase();
                id = db.insert(FameContract.Chat.TABLE_NAME, null, values);

                if (-1 != id) {
                    retVal = Uri.withAppendedPath(uri, Long.toString(id));
                }
                break;
        }

        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int retVal = -1;

        // only the URI's own table is touched; 0 if no row matched, -1 for a URI that names no
        // table
        switch (uriMatcher.match(uri)) {
            case 1:
                // With a null selection every row of the table is deleted.
                retVal = dbHelper.getWritableDatabase().delete(FameContract.FriendList.TABLE_NAME, selection, selectionArgs);
                break;
            case 2:
                retVal = dbHelper.getWritableDatabase().delete(FameContract.ChatList.TABLE_NAME, selection, selectionArgs);
                break;
            case 3:
                retVal = dbHelper.getWritableDatabase().delete(FameContract.Chat.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                retVal = -1;
        }

        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // ContentValues values 안에는 변경된 정보가 들어있다.
        int retVal = -1;

        // only the URI's own table is touched; 0 if no row matched, -1 for a URI that names no
        // table
        switch (uriMatcher.match(uri)) {
            case 1:
                // values holds only the columns to change; other columns keep their values, and a
                // null selection updates every row.
                retVal = dbHelper.getWritableDatabase().update(FameContract.FriendList.TABLE_NAME, values, selection, selectionArgs);
                break;
            case 2:
                retVal = dbHelper.getWritableDatabase().update(FameContract.ChatList.TABLE_NAME, values, selection, selectionArgs);
                break;
            case 3:
                retVal = dbHelper.getWritableDatabase().update(FameContract.Chat.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                retVal = -1;
        }

        return retVal;
    }

}
