/*
 * Static helpers that read and write the three tables through the ContentResolver, so every call
 * goes through DataProvider rather than the database directly. The upsert methods first query for
 * a row with the given key, then update it if one exists or insert otherwise, as two separate
 * resolver calls with no transaction around them. Friends are keyed by _ID, chat lists by
 * chatlist_id and chats by chat_id. Methods returning a Cursor leave closing it to the caller; the
 * rest close theirs in finally blocks.
 */
package com.fm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class FameDataAccess {
    public static int upsertFriend(Context context, ContentValues cv) {
        Uri uri = FameContract.friendListUri;
        // String.valueOf of the boxed Integer gives the text "null" when cv has no _ID, which
        // matches no row, so the call falls through to an insert where SQLite assigns the id.
        String[] args = {String.valueOf(cv.getAsInteger(FameContract.FriendList._ID))};
        String sel = FameContract.FriendList._ID + " = ? ";

        int rowId = -1;

        // No catch here, so an exception from the resolver reaches the caller, though finally
        // still closes the cursor.
        Cursor cursor = context.getContentResolver().query(uri, null, sel, args, null);

        try {
            // A null cursor skips both branches and leaves rowId at -1.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                context.getContentResolver().update(uri, cv, sel, args);
                // On update the result is the key that was looked up, e.g. _ID 12 returns 12, not
                // a count of changed rows.
                rowId = Integer.valueOf(args[0]);
            } else if (cursor != null) {
                Uri retUri = context.getContentResolver().insert(uri, cv);

                // The provider returns a URI ending in the new row id, e.g. a path ending /13
                // gives 13; a null URI from a failed insert keeps -1.
                if (null != retUri && !TextUtils.isEmpty(retUri.getPath()) && !TextUtils.isEmpty(retUri.getLastPathSegment()))
                    rowId = Integer.valueOf(retUri.getLastPathSegment());
            }
        } finally {
            if (null != cursor) cursor.close();
        }

        return rowId;
    }

    public static Cursor queryFriends(Context context) {
        Uri uri = FameContract.friendListUri;

        // Returns every friend row with all columns, in no requested order; the caller must close
        // the cursor.
        return context.getContentResolver().query(uri, null, null, null, null);
    }

    public static void deleteFriend(Context context, ContentValues cv) {
        Uri uri = FameContract.friendListUri;
        String[] args = {String.valueOf(cv.getAsInteger(FameContract.FriendList._ID))};
        String sel = FameContract.FriendList._ID + " = ? ";


        try {
            // The count from the provider is dropped, so a missing row and a deleted one look the
            // same to the caller; exceptions are logged, not rethrown.
            context.getContentResolver().delete(uri, sel, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * friendId is matched against the _ID column. Returns "" when no row matches or any error
     * occurs.
     */
    public static String getFriendName(Context context, int friendId) {
        Uri uri = FameContract.friendListUri;
        String[] args = {String.valueOf(friendId)};
        String sel = FameContract.FriendList._ID + " = ? ";
        String retVal = "";

        Cursor cursor = context.getContentResolver().query(uri, null, sel, args, null);

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    retVal = cursor.getString(cursor.getColumnIndexOrThrow(FameContract.FriendList.Column_Name));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) cursor.close();
        }

        return retVal;
    }

    /**
     * Works like getFriendName but reads the uri column, returning "" when no row matches or on
     * any error.
     */
    public static String getFriendUri(Context context, int friendId) {
        Uri uri = FameContract.friendListUri;
        String[] args = {String.valueOf(friendId)};
        String sel = FameContract.FriendList._ID + " = ? ";
        String retVal = "";

        Cursor cursor = context.getContentResolver().query(uri, null, sel, args, null);

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    retVal = cursor.getString(cursor.getColumnIndexOrThrow(FameContract.FriendList.Column_Uri));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) cursor.close();
        }

        return retVal;
    }

    public static void upsertChatList(Context context, ContentValues cv) {
        Uri uri = FameContract.chatListUri;
        String sel = FameContract.ChatList.Column_ChatList_id + " = ? ";
        String[] args = {String.valueOf(cv.getAsInteger(FameContract.ChatList.Column_ChatList_id))};

        Cursor cursor = context.getContentResolver().query(uri, null, sel, args, null);

        try {
            // Same check-then-write as upsertFriend, keyed by chatlist_id and with no result; a cv
            // without chatlist_id becomes the text "null" and so always inserts.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                context.getContentResolver().update(uri, cv, sel, args);
            } else if (cursor != null) {
                context.getContentResolver().insert(uri, cv);

            }
        } finally {
            if (null != cursor) cursor.close();
        }
    }

    public static int insertChatList(Context context, ContentValues cv) {
        int rowId = -1;
        Uri uri = FameContract.chatListUri;
        Uri retUri = context.getContentResolver().insert(uri, cv);
        if (retUri != null) {
            // The last path segment is the new chatlist_id, since that INTEGER PRIMARY KEY column
            // is the rowid SQLite handed back to the provider.
            rowId = Integer.valueOf(retUri.getLastPathSegment());
        }
        return rowId;
    }

    public static void deleteChatList(Context context, int chatList_id) {
        Uri uri = FameContract.chatListUri;
        String[] args = {String.valueOf(chatList_id)};
        String sel = FameContract.ChatList.Column_ChatList_id + " = ? ";

        // Removes only the ChatList row; Chat rows carrying this chatlist_id are left in place.
        context.getContentResolver().delete(uri, sel, args);
    }

    public static Cursor queryChatLists(Context context) {
        Uri uri = FameContract.chatListUri;

        return context.getContentResolver().query(uri, null, null, null, null);
    }

    public static int upsertChat(Context context, ContentValues cv) {
        Uri uri = FameContract.chatUri;
        String sel = FameContract.Chat.Column_Chat_id + " = ? ";
        String[] args = {String.valueOf(cv.getAsInteger(FameContract.Chat.Column_Chat_id))};

        int rowId = -1;

        Cursor cursor = context.getContentResolver().query(uri, null, sel, args, null);

        try {
            // Unlike upsertFriend, any exception below is logged and the method returns -1, since
            // rowId is assigned only as the last step of each branch.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                context.getContentResolver().update(uri, cv, sel, args);
                rowId = Integer.valueOf(args[0]);
            } else if (cursor != null) {
                Uri retUri = context.getContentResolver().insert(uri, cv);

                if (null != retUri && !TextUtils.isEmpty(retUri.getPath()) && !TextUtils.isEmpty(retUri.getLastPathSegment()))
                    rowId = Integer.valueOf(retUri.getLastPathSegment());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) cursor.close();
        }

        return rowId;
    }

    public static void deleteChat(Context context, int chat_id) {
        Uri uri = FameContract.chatUri;
        String[] args = {String.valueOf(chat_id)};
        String sel = FameContract.Chat.Column_Chat_id + " = ? ";

        context.getContentResolver().delete(uri, sel, args);
    }

    public static Cursor queryChatsOfList(Context context, int chatlist_id) {
        Uri uri = FameContract.chatUri;
        String[] args = {String.valueOf(chatlist_id)};
        String sel = FameContract.Chat.Column_ChatList_id + " = ? ";

        // Returns every message whose chatlist_id equals the given id, in no requested order; the
        // caller closes the cursor.
        return context.getContentResolver().query(uri, null, sel, args, null);
    }
}
