/*
 * Robolectric tests of the chats tab, its long-press menu and the add-chat screen, checked against
 * the chat list table. The assertions expect three chats, newest first: Anna (id 3), Tom (id 2,
 * members -1,2) and Help (id 1). Visible rows are compared with values read back from the
 * database.
 */
package com.fm;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.db.FameContract;
import com.fm.view.FragmentChatList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /** Taps the friend's row on the add-chat screen and tells whether its box is ticked then. */
    private static boolean tick(AddChatActivity add, String name) {
        // The row is the position of the name among the tv_name texts, so the name must appear
        // only once. The list is looked up again after the click before the same row's checkbox is
        // read.
        RecyclerView list = Ui.list(add.getWindow().getDecorView());
        int row = Ui.texts(list, R.id.tv_name).indexOf(name);
        list.getChildAt(row).performClick();
        Ui.idle();
        list = Ui.list(add.getWindow().getDecorView());
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void chatsTabListsNewestFirstAndTapOpensTheChat() {
        MainActivity main = Ui.startMain();
        RecyclerView list = Ui.list(Ui.page(main, FragmentChatList.class));

        // Rows appear in chat id order 3, 2, 1, which is newest first, and each row shows its own
        // last_message.
        assertEquals(Arrays.asList("Anna", "Tom", "Help"), Ui.texts(list, R.id.tv_names));
        assertEquals(Arrays.asList(
                Ui.value(FameContract.chatListUri, "last_message", "chatlist_id = ?", "3"),
                Ui.value(FameContract.chatListUri, "last_message", "chatlist_id = ?", "2"),
                Ui.value(FameContract.chatListUri, "last_message", "chatlist_id = ?", "1")),
                Ui.texts(list, R.id.tv_last_message));

        // Row 1 is Tom's chat, so the intent carries id 2, members -1,2 and the name that becomes
        // the chat title.
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(2, intent.getIntExtra("id", -1));
        assertEquals("-1,2", intent.getStringExtra("memberIds"));
        assertEquals("Tom", intent.getStringExtra("names"));
        ChatActivity chat = Ui.follow(main, ChatActivity.class);
        assertEquals("Tom", ((TextView) Ui.view(chat.getWindow().getDecorView(), R.id.tv_title)).getText().toString());
    }

    @Test
    public void longPressDeleteRemovesTheChatAndReloadsTheList() {
        MainActivity main = Ui.startMain();
        View page = Ui.page(main, FragmentChatList.class);

        // Deleting row 1 removes chat 2 only, so the total drops from 3 to 2 and the list reloads
        // without Tom.
        Ui.pick(Ui.list(page).getChildAt(1), true, Ui.string(R.string.delete_short));

        assertEquals(0, Ui.count(FameContract.chatListUri, "chatlist_id = ?", "2"));
        assertEquals(2, Ui.count(FameContract.chatListUri, null));
        assertEquals(Arrays.asList("Anna", "Help"), Ui.texts(Ui.list(page), R.id.tv_names));
    }

    @Test
    public void cancelInTheChatMenuKeepsTheChat() {
        MainActivity main = Ui.startMain();
        View page = Ui.page(main, FragmentChatList.class);

        // Cancel in the same menu leaves all three chats and the order unchanged.
        Ui.pick(Ui.list(page).getChildAt(0), true, Ui.string(R.string.string_cancel));

        assertEquals(3, Ui.count(FameContract.chatListUri, null));
        assertEquals(Arrays.asList("Anna", "Tom", "Help"), Ui.texts(Ui.list(page), R.id.tv_names));
    }

    @Test
    public void fabOnChatsTabAddsAGroupChatThatOpensAtOnce() {
        MainActivity main = Ui.startMain();
        View page = Ui.page(main, FragmentChatList.class);
        main.fab.performClick();
        AddChatActivity add = Ui.follow(main, AddChatActivity.class);
        assertTrue(tick(add, "Tom"));
        assertTrue(tick(add, "Help"));
        // A second tap unticks Help, so the group is the user plus Tom and Anna, stored as -1,2,3.
        assertFalse(tick(add, "Help"));
        assertTrue(tick(add, "Anna"));

        Ui.view(add.getWindow().getDecorView(), R.id.btn_add_chat).performClick();

        // A valid pick finishes the screen and inserts exactly one chat with those members.
        assertTrue(add.isFinishing());
        assertEquals(1, Ui.count(FameContract.chatListUri, "member_ids = ?", "-1,2,3"));
        Ui.back(main, add);
        // getNextStartedActivity consumes the intent, so the one seen here is the chat opened
        // after the add-chat screen returned, with the new row's id.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("-1,2,3", chat.getStringExtra("memberIds"));
        assertEquals(Ui.value(FameContract.chatListUri, "chatlist_id", "member_ids = ?", "-1,2,3"),
                String.valueOf(chat.getIntExtra("id", -1)));
        assertEquals("Tom, Anna", chat.getStringExtra("names"));
        // The new chat is the newest, so it heads the reloaded list.
        assertEquals("Tom, Anna", Ui.texts(Ui.list(page), R.id.tv_names).get(0));
    }

    @Test
    public void bothTabsAndTheAddChatScreenCloseTheCursorsTheyRead() {
        List<Cursor> cursors = Ui.recordCursors();
        MainActivity main = Ui.startMain();
        Ui.list(Ui.page(main, FragmentChatList.class));
        main.fab.performClick();
        Ui.follow(main, AddChatActivity.class);

        // An empty list also fails, so the test cannot pass without any cursors having been
        // recorded.
        assertFalse(cursors.isEmpty());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void addChatFromTheMenuWithNobodyPickedOnlyShowsAToast() {
        MainActivity main = Ui.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_chat_add);
        AddChatActivity add = Ui.follow(main, AddChatActivity.class);

        // With nobody ticked, the button only shows the add_chat_title toast: the screen stays
        // open and no row is added.
        Ui.view(add.getWindow().getDecorView(), R.id.btn_add_chat).performClick();

        assertEquals(Ui.string(R.string.add_chat_title), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(3, Ui.count(FameContract.chatListUri, null));
    }

    @Test
    public void cancelledAddChatReloadsButOpensNoChat() {
        MainActivity main = Ui.startMain();
        Ui.page(main, FragmentChatList.class);
        main.fab.performClick();
        AddChatActivity add = Ui.follow(main, AddChatActivity.class);

        add.onBackPressed();
        // Backing out adds no row, so the count stays at 3.
        Ui.back(main, add);

        // the last screen started is still the add-chat screen: no chat was opened
        assertEquals(AddChatActivity.class.getName(),
                shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(3, Ui.count(FameContract.chatListUri, null));
    }
}
