/*
 * Robolectric tests that call the app's content provider directly through the ContentResolver for
 * the friend, chat list and chat tables, plus the upsert and name lookup helpers built on it. The
 * seeded data holds three friends and three chat lists, so the first new row in either table gets
 * id 4. Each test runs on fresh data, so its counts start from that seed.
 */
package com.fm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.fm.db.FameContract;
import com.fm.db.FameDataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver resolver = Ui.app().getContentResolver();

    /**
     * Reads alternating column and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * Insert, query, update and delete on each of the three tables.
     */
    @Test
    public void providerInsertsQueriesUpdatesAndDeletesRowsOfTheThreeTables() {
        Uri friend = resolver.insert(FameContract.friendListUri, values("name", "Zoe"));
        assertEquals(Uri.withAppendedPath(FameContract.friendListUri, "4"), friend);
        // The chat list for the new friend also gets id 4.
        Uri list = resolver.insert(FameContract.chatListUri, values("member_ids", "-1,4"));
        assertEquals(Uri.withAppendedPath(FameContract.chatListUri, "4"), list);
        Uri chat = resolver.insert(FameContract.chatUri, values("chatlist_id", "4", "chat", "Hi"));
        assertEquals("Hi", Ui.value(FameContract.chatUri, "chat", "chat_id = ?", chat.getLastPathSegment()));

        String[] four = {"4"};
        assertEquals(1, resolver.update(FameContract.friendListUri, values("name", "Zoey"), "_id = ?", four));
        assertEquals("Zoey", Ui.value(FameContract.friendListUri, "name", "_id = ?", "4"));
        // A null selection updates every chat list, so the three seeded lists plus the new one
        // give 4.
        assertEquals(4, resolver.update(FameContract.chatListUri, values("last_message", "x"), null, null));
        assertEquals(4, Ui.count(FameContract.chatListUri, "last_message = ?", "x"));

        // Deleted from chat to friend, so no message outlives its list; one row each, back to
        // three friends.
        assertEquals(1, resolver.delete(FameContract.chatUri, "chatlist_id = ?", four));
        assertEquals(1, resolver.delete(FameContract.chatListUri, "chatlist_id = ?", four));
        assertEquals(1, resolver.delete(FameContract.friendListUri, "_id = ?", four));
        assertEquals(3, Ui.count(FameContract.friendListUri, null));
    }

    @Test
    public void aCallThatMatchesNothingInItsTableLeavesTheOtherTablesAlone() {
        String[] nobody = {"99"};
        assertEquals(0, resolver.delete(FameContract.friendListUri, "_id = ?", nobody));
        assertEquals(0, resolver.update(FameContract.friendListUri, values("name", "Zoe"), "_id = ?", nobody));
        // the friend table has no such column, the chat list table has
        assertNull(resolver.insert(FameContract.friendListUri, values("member_ids", "-1,2")));
        assertEquals(3, Ui.count(FameContract.chatListUri, null));
        assertEquals(3, Ui.count(FameContract.friendListUri, null));
    }

    @Test
    public void typesAreVendorTypesAndAnUnknownPathHasNoTypeAndInsertsNothing() {
        // Each table's type is this shared prefix followed by the table name.
        String type = "vnd.android.cursor.item/vnd.com.fb.mes.android.";
        assertEquals(type + "FriendList", resolver.getType(FameContract.friendListUri));
        assertEquals(type + "ChatList", resolver.getType(FameContract.chatListUri));
        assertEquals(type + "Chat", resolver.getType(FameContract.chatUri));
        // A path under the base Uri that matches no table gets no type and no insert.
        Uri unknown = Uri.withAppendedPath(FameContract.baseUri, "Other");
        assertNull(resolver.getType(unknown));
        assertNull(resolver.insert(unknown, values("name", "Zoe")));
        assertEquals(3, Ui.count(FameContract.friendListUri, null));
    }

    /**
     * upsertFriend returns the id it wrote: the given _ID when that row exists, else the new row's
     * id.
     */
    @Test
    public void upsertFriendUpdatesAnExistingIdAndInsertsOtherwise() {
        ContentValues tom = values("name", "Tommy");
        tom.put(FameContract.FriendList._ID, 2);
        assertEquals(2, FameDataAccess.upsertFriend(Ui.app(), tom));
        assertEquals("Tommy", FameDataAccess.getFriendName(Ui.app(), 2));
        assertEquals(3, Ui.count(FameContract.friendListUri, null));

        int id = FameDataAccess.upsertFriend(Ui.app(), values("name", "Zoe"));
        assertEquals(4, id);
        assertEquals("Zoe", FameDataAccess.getFriendName(Ui.app(), id));
        // An id with no row yields an empty name rather than null.
        assertEquals("", FameDataAccess.getFriendName(Ui.app(), 99));
    }
}
