/*
 * Creates and versions the SQLite database behind DataProvider, named MakingFameDb at version 1.
 * onCreate builds the three tables from the names in FameContract, and any version change, up or
 * down, drops all three tables and rebuilds them empty, so stored friends, chat lists and messages
 * are lost on a version change.
 */
package com.fm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FameDbHelper extends SQLiteOpenHelper {

    public FameDbHelper(Context context) {
        super(context, "MakingFameDb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade and onDowngrade reuse this method after dropTables without
        // failing on a table that is still there.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FameContract.FriendList.TABLE_NAME + " ("
                + FameContract.FriendList._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FameContract.FriendList.Column_Uri + " TEXT,"
                + FameContract.FriendList.Column_Name + " TEXT)");

        // chatlist_id is INTEGER PRIMARY KEY AUTOINCREMENT, so it aliases the rowid that insert
        // returns and ids of deleted rows are not reused.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FameContract.ChatList.TABLE_NAME + " ("
                + FameContract.ChatList.Column_ChatList_id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FameContract.ChatList.Column_MemberIds + " TEXT,"
                + FameContract.ChatList.Column_LastMessage + " TEXT,"
                + FameContract.ChatList.Column_LastTime + " INTEGER)");

        // chat_id keys messages the same way; chatlist_id links a message to its ChatList row by
        // value only, with no foreign key, and circle_image defaults to 0 when an insert leaves it
        // out.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FameContract.Chat.TABLE_NAME + " ("
                + FameContract.Chat.Column_Chat_id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FameContract.Chat.Column_ChatList_id + " INTEGER,"
                + FameContract.Chat.Column_Chat + " TEXT,"
                + FameContract.Chat.Column_Chat_Type + " INTEGER,"
                + FameContract.Chat.Column_Writer + " INTEGER,"
                + FameContract.Chat.Column_NoRead_Member + " TEXT,"
                + FameContract.Chat.Column_Meta_Data1 + " TEXT,"
                + FameContract.Chat.Column_Meta_Data2 + " TEXT,"
                + FameContract.Chat.Column_Meta_Data3 + " TEXT,"
                + FameContract.Chat.Column_Chat_Time + " INTEGER,"
                + FameContract.Chat.Column_Circle_Image + " INTEGER default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops before recreating because onCreate only adds missing tables and would otherwise
        // keep the old columns.
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        onCreate(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FameContract.FriendList.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FameContract.ChatList.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FameContract.Chat.TABLE_NAME);
    }
}
