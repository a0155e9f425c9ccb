/*
 * Holds the names shared by the provider, helper and data access code: the provider authority URI,
 * one content URI per table, and the table and column names. Each table URI is the base URI plus
 * TABLE_NAME, the same path DataProvider registers with its UriMatcher, so a renamed TABLE_NAME
 * changes both sides together.
 */
package com.fm.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class FameContract implements BaseColumns {
    public static final Uri baseUri;
    public static final Uri friendListUri;
    public static final Uri chatListUri;
    public static final Uri chatUri;

    static {
        baseUri = Uri.parse("content://com.fb.mes.android");
        friendListUri = Uri.withAppendedPath(baseUri, FriendList.TABLE_NAME);
        chatListUri = Uri.withAppendedPath(baseUri, ChatList.TABLE_NAME);
        chatUri = Uri.withAppendedPath(baseUri, Chat.TABLE_NAME);
    }

    /**
     * Only this table has an _id column in the schema; the inherited BaseColumns _ID is its
     * autoincrement key, while ChatList and Chat key rows by their own id columns.
     */
    public static interface FriendList extends BaseColumns {
        public static final String TABLE_NAME = "FriendList";
        public static final String Column_Uri = "uri";
        public static final String Column_Name = "name";
    }


    public static interface ChatList extends BaseColumns {
        public static final String TABLE_NAME = "ChatList";
        public static final String Column_ChatList_id = "chatlist_id";
        public static final String Column_MemberIds = "member_ids";
        public static final String Column_LastMessage = "last_message";
        public static final String Column_LastTime = "last_time";
    }


    public static interface Chat extends BaseColumns {
        public static final String TABLE_NAME = "Chat";
        public static final String Column_Chat_id = "chat_id";
        public static final String Column_ChatList_id = "chatlist_id";
        public static final String Column_Chat = "chat";
        public static final String Column_Chat_Type = "chat_type";
        public static final String Column_Writer = "writer";
        public static final String Column_NoRead_Member = "no_read_members";
        public static final String Column_Meta_Data1 = "etc1";
        public static final String Column_Meta_Data2 = "etc2";
        public static final String Column_Meta_Data3 = "etc3";
        public static final String Column_Chat_Time = "time";
        public static final String Column_Circle_Image = "circle_image";
    }

}
