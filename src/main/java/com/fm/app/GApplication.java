/*
 * Sets up the process at start: it publishes itself through a static accessor, starts Crashlytics
 * through Fabric, seeds the local database with starter conversations on the first run, and
 * installs the EmojiOne emoji provider. AppPreferences and AppConstants fall back on the static
 * instance when they have no context, so onCreate sets it before doing anything else. Seeding
 * writes three friends, one chat list per friend and that list's messages through FameDataAccess.
 * It then clears the first-run flag in AppPreferences, so later starts skip it.
 */
package com.fm.app;

import android.app.Application;
import android.content.ContentValues;

import com.crashlytics.android.Crashlytics;
import com.fb.mes.android.R;
import com.fm.db.FameDataAccess;
import com.vanniktech.emoji.EmojiManager;

import io.fabric.sdk.android.Fabric;

public class GApplication extends Application {

    /**
     * Holds the running application: null until onCreate assigns it, and null again after
     * onTerminate clears it.
     */
    private static GApplication instance;

    public static GApplication getInstance() { return instance; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate, so every later step, and any code those steps reach
        // through getInstance, sees a non-null value.
        instance = this;
        Fabric.with(this, new Crashlytics());

        // The first-run check inside insertInitialData makes this call write nothing on later
        // starts.
        insertInitialData();

        // Runs on every start, outside the first-run check.
        EmojiManager.install(new com.vanniktech.emoji.one.EmojiOneProvider());
    }

    /**
     * The ids 1, 2 and 3 in member_ids and chatlist_id are written by position: the first friend
     * and chat list block use 1, the second use 2 and the third use 3. Blocks must keep this
     * order, and their ids must change together if a block moves or is removed.
     */
    private void insertInitialData() {
        // Insert initial data when the application runs for the first time.
        if (AppPreferences.isFirstRun(this)) {
            // Insert first friend
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", getString(R.string.help));
            // The uri holds the literal text of the drawable reference, not the drawable's int
            // resource id.
            contentValues.put("uri", "R.drawable.help_default_image");
            FameDataAccess.upsertFriend(this, contentValues);

            // Insert with first friend
            contentValues = new ContentValues();
            // A comma-separated list pairing -1 with friend id 1; each message below in this chat
            // has one of those two ids as its writer.
            contentValues.put("member_ids", "-1,1");
            // The same string is later written as the final message of this chat, so the list's
            // last_message matches the conversation's last row.
            contentValues.put("last_message", getString(R.string.help_last_message));
            // Each row takes its own currentTimeMillis reading, so rows written in sequence get
            // non-decreasing times in insertion order, though neighbours may share a millisecond.
            contentValues.put("last_time", System.currentTimeMillis());
            FameDataAccess.upsertChatList(this, contentValues);

            // Insert first chat
            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 1);
            contentValues.put("chat", getString(R.string.help_message1));
            // In this chat the writer alternates between -1 and 1, starting with -1.
            contentValues.put("writer", -1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 1);
            contentValues.put("chat", getString(R.string.help_message2));
            contentValues.put("writer", 1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 1);
            contentValues.put("chat", getString(R.string.help_message3));
            contentValues.put("writer", -1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 1);
            contentValues.put("chat", getString(R.string.help_message4));
            contentValues.put("writer", 1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 1);
            contentValues.put("chat", getString(R.string.help_message5));
            contentValues.put("writer", -1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 1);
            contentValues.put("chat", getString(R.string.help_last_message));
            contentValues.put("writer", 1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            // Insert second friend man
            contentValues = new ContentValues();
            contentValues.put("name", getString(R.string.friend_man));
            contentValues.put("uri", "R.drawable.friend_man");
            FameDataAccess.upsertFriend(this, contentValues);

            // Insert with second friend man
            contentValues = new ContentValues();
            // The second conversation pairs -1 with friend 2, and most of its messages use 2 as
            // writer.
            contentValues.put("member_ids", "-1,2");
            contentValues.put("last_message", getString(R.string.help_last_message_man));
            contentValues.put("last_time", System.currentTimeMillis());
            FameDataAccess.upsertChatList(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            contentValues.put("chat", getString(R.string.help_message1_man));
            contentValues.put("writer", 2);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            contentValues.put("chat", getString(R.string.help_message2_man));
            contentValues.put("writer", 2);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            contentValues.put("chat", getString(R.string.help_message3_man));
            contentValues.put("writer", -1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            contentValues.put("chat", getString(R.string.help_message4_man));
            contentValues.put("writer", 2);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            contentValues.put("chat", getString(R.string.help_message5_man));
            contentValues.put("writer", 2);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            contentValues.put("chat", getString(R.string.help_message6_man));
            contentValues.put("writer", -1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            contentValues.put("chat", getString(R.string.help_message7_man));
            contentValues.put("writer", 2);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 2);
            // The closing message repeats this list's last_message text, help_last_message_man,
            // with -1 as writer.
            contentValues.put("chat", getString(R.string.help_last_message_man));
            contentValues.put("writer", -1);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            // Insert the last friend woman
            contentValues = new ContentValues();
            contentValues.put("name", getString(R.string.friend_woman));
            contentValues.put("uri", "R.drawable.friend_woman");
            FameDataAccess.upsertFriend(this, contentValues);

            // Insert with third friend woman
            contentValues = new ContentValues();
            // The third conversation pairs -1 with friend 3.
            contentValues.put("member_ids", "-1,3");
            contentValues.put("last_message", getString(R.string.help_last_message_woman));
            contentValues.put("last_time", System.currentTimeMillis());
            FameDataAccess.upsertChatList(this, contentValues);

            contentValues = new ContentValues();
            contentValues.put("chatlist_id", 3);
            // This chat holds a single message, written by 3, whose text equals the list's
            // last_message.
            contentValues.put("chat", getString(R.string.help_last_message_woman));
            contentValues.put("writer", 3);
            contentValues.put("no_read_members", "");
            contentValues.put("time", System.currentTimeMillis());
            FameDataAccess.upsertChat(this, contentValues);

            // The flag is cleared only after every insert above. If startup stops partway, it
            // stays true and the whole seeding runs again on the next launch.
            AppPreferences.setFirstRun(this, false);
        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // After this, getInstance returns null again, so the null-context fallbacks in
        // AppPreferences would receive null.
        instance = null;
    }
}
