/*
 * Checks the app's first-run state and the main screen. This covers the seeded friends, chats and
 * messages, the toolbar, tabs, floating button and ad view, the friends tab rows, and the two-step
 * tutorial that moves from the floating button to the chats tab. The tutorial flag in preferences
 * ties the steps together. It is true while the second step is shown and false once that step is
 * dismissed, so a later main screen opens without the tutorial.
 */
package com.fm;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.db.FameContract;
import com.fm.view.FragmentChatList;
import com.fm.view.FragmentFriend;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void firstStartSeedsThreeFriendsWithTheirChatsAndShowsTheMainScreen() {
        // isFirstRun is already false and the tables are filled before any activity is built in
        // this test.
        assertFalse(AppPreferences.isFirstRun(Ui.app()));
        assertEquals(3, Ui.count(FameContract.friendListUri, null));
        assertEquals(3, Ui.count(FameContract.chatListUri, null));
        // The seeded chats 1 and 2 hold 6 and 8 messages.
        assertEquals(6, Ui.count(FameContract.chatUri, "chatlist_id = ?", "1"));
        assertEquals(8, Ui.count(FameContract.chatUri, "chatlist_id = ?", "2"));
        // Anna's chat, with member set -1,3, ends on the woman variant of the help message.
        assertEquals(Ui.string(R.string.help_last_message_woman),
                Ui.value(FameContract.chatListUri, "last_message", "member_ids = ?", "-1,3"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();

        assertEquals(Ui.string(R.string.app_name), ((Toolbar) Ui.view(main.getWindow().getDecorView(), R.id.toolbar)).getTitle());
        TabLayout tabs = Ui.view(main.getWindow().getDecorView(), R.id.tabs);
        assertEquals(Ui.string(R.string.tab_friends), tabs.getTabAt(0).getText());
        assertEquals(Ui.string(R.string.tab_chats), tabs.getTabAt(1).getText());
        assertEquals(View.VISIBLE, main.fab.getVisibility());
        assertNotNull(main.findViewById(R.id.adView));
        // the first launch points the tutorial at the floating button
        assertNotNull(Ui.find(main.getWindow().getDecorView(), TapTargetView.class));
    }

    @Test
    public void friendsTabShowsOwnProfileRowAndTheFriendsWithAvatars() {
        // The nickname is set before start, so the own-profile row shows it.
        AppPreferences.setUserNickName(Ui.app(), "Jules");
        MainActivity main = Ui.startMain();
        View friends = Ui.page(main, FragmentFriend.class);

        assertEquals("Jules", ((TextView) Ui.view(friends, R.id.tv_my_name)).getText().toString());
        final RecyclerView list = Ui.list(friends);
        assertEquals(Arrays.asList("Help", "Tom", "Anna"), Ui.texts(list, R.id.tv_name));
        // Waits until the third row's avatar has a drawable.
        Ui.await(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.circle_image)).getDrawable() != null);
    }

    @Test
    public void tutorialStepsThroughAddFriendThenTheChatsTabAndNeverShowsAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        ViewPager pager = Ui.view(main.getWindow().getDecorView(), R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());

        Ui.find(main.getWindow().getDecorView(), TapTargetView.class).dismiss(true);
        // Idling the looper for two seconds lets the next step run; the pager moves to the chats
        // tab and the flag is set.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(AppPreferences.isTapTargetMain(main));

        Ui.find(main.getWindow().getDecorView(), TapTargetView.class).dismiss(true);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Ui.find(main.getWindow().getDecorView(), TapTargetView.class));
        // Dismissing the second step removes the tutorial and clears the flag.
        assertFalse(AppPreferences.isTapTargetMain(main));

        // A new main screen then shows no tutorial but still has the chats page.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        assertNull(Ui.find(again.getWindow().getDecorView(), TapTargetView.class));
        assertNotNull(Ui.page(again, FragmentChatList.class));
    }
}
