/*
 * Covers two editors reached from a chat with Tom: the chat header editor and the voice message
 * editor. The header editor previews its fields live and stores them in preferences under chat id
 * 2. The voice editor writes the message's play state, progress and duration back into its text in
 * the chat table. Each test opens the chat from the main screen, opens an editor from a menu and
 * edits its fields, then saves or cancels. It then checks preferences or the table, and the chat
 * rows once back.
 */
package com.fm;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.db.FameContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeaderAndVoiceTest {

    /** A row of the chat; a negative index counts from the end. */
    static View row(ChatActivity chat, int index) {
        RecyclerView list = Ui.list(chat.getWindow().getDecorView());
        // For example, with nine rows an index of -1 gives 9 + -1 = 8, the last row.
        return list.getChildAt(index < 0 ? list.getChildCount() + index : index);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static ChatHeaderActivity openHeaderEditor(ChatActivity chat) {
        // The header editor is reached through the add-header entry of the plus button's menu.
        Ui.pick(chat.findViewById(R.id.btn_plus), false, Ui.string(R.string.add_header));
        return Ui.follow(chat, ChatHeaderActivity.class);
    }

    @Test
    public void savedHeaderIsStoredAndShownOnTopOfTheChat() {
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Tom");
        ChatHeaderActivity header = openHeaderEditor(chat);
        type(header, R.id.et_title, "Tom's page");
        type(header, R.id.et_des2, "Likes tea");
        // The preview mirrors each field as it is typed. The button preview stays GONE until
        // et_header holds text.
        assertEquals("Tom's page", text(header, R.id.tv_title));
        assertEquals("Likes tea", text(header, R.id.tv_des2));
        assertEquals(View.GONE, shown(header, R.id.tv_button));
        type(header, R.id.et_header, "Follow");
        assertEquals("Follow", text(header, R.id.tv_button));
        assertEquals(View.VISIBLE, shown(header, R.id.tv_button));

        header.findViewById(R.id.tv_save).performClick();
        assertTrue(header.isFinishing());
        // Saving sets the add flag and stores title and button text under chat id 2, Tom's chat.
        assertTrue(AppPreferences.isChatHeaderAddPrefix(Ui.app(), 2));
        assertEquals("Tom's page", AppPreferences.getChatHeaderTitlePrefix(Ui.app(), 2));
        assertEquals("Follow", AppPreferences.getChatHeaderButtonTextPrefix(Ui.app(), 2));

        Ui.back(chat, header);
        // The saved header shows as the chat's first row.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.lin_header).getVisibility());
        assertEquals("Tom's page", ((TextView) row(chat, 0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void headerEditorShowsTheStoredHeaderAndCancelKeepsIt() {
        // The title and third description are stored before the editor opens, so it loads them.
        // tv_des3 is shown, and the button stays hidden because no button text is stored.
        AppPreferences.setChatHeaderTitlePrefix(Ui.app(), 2, "Stored");
        AppPreferences.setChatHeaderDes3Prefix(Ui.app(), 2, "Third");
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Tom");
        ChatHeaderActivity header = openHeaderEditor(chat);
        assertEquals("Stored", text(header, R.id.et_title));
        assertEquals(View.VISIBLE, shown(header, R.id.tv_des3));
        assertEquals(View.GONE, shown(header, R.id.tv_button));

        type(header, R.id.et_title, "Never saved");
        // Cancel writes nothing: the stored title stays, the add flag stays false and no header
        // row appears.
        header.findViewById(R.id.tv_cancel).performClick();
        assertEquals("Stored", AppPreferences.getChatHeaderTitlePrefix(Ui.app(), 2));
        assertFalse(AppPreferences.isChatHeaderAddPrefix(Ui.app(), 2));
        Ui.back(chat, header);
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.lin_header).getVisibility());
    }

    private static EditVoiceActivity sendVoiceAndEdit(ChatActivity chat) {
        // The mic click sends a voice message as the last row, whose edit entry then opens the
        // voice editor.
        chat.findViewById(R.id.btn_mic).performClick();
        Ui.idle();
        Ui.pick(row(chat, -1), false, Ui.string(R.string.edit_short));
        return Ui.follow(chat, EditVoiceActivity.class);
    }

    @Test
    public void editedVoiceIsRewrittenInTheDatabaseAndShownInTheBubble() {
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Tom");
        EditVoiceActivity voice = sendVoiceAndEdit(chat);
        // A new voice message starts at 0:10 with the play label.
        assertEquals("0:10", text(voice, R.id.tv_time));
        assertEquals(Ui.string(R.string.play), text(voice, R.id.bottom_btn_play_pause));
        // One click switches the label to pause and the icon to ic_pause.
        voice.findViewById(R.id.bottom_btn_play_pause).performClick();
        assertEquals(Ui.string(R.string.pause), text(voice, R.id.bottom_btn_play_pause));
        ImageView icon = voice.findViewById(R.id.iv_play_pause);
        assertEquals(R.drawable.ic_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ((SeekBar) voice.findViewById(R.id.bottom_seek_bar)).setProgress(40);
        assertEquals(40, ((SeekBar) voice.findViewById(R.id.sb_voice)).getProgress());
        type(voice, R.id.bottom_edit_minute, "1");
        type(voice, R.id.bottom_edit_second, "59");
        // The time label joins the minute and second fields with a colon.
        assertEquals("1:59", text(voice, R.id.tv_time));

        voice.findViewById(R.id.tv_save).performClick();
        assertTrue(voice.isFinishing());
        // The message text is stored as fame_voice_<state>_<progress>_<time>. Here that is pause,
        // 40 and 1:59, read back from chat 2.
        assertEquals("fame_voice_pause_40_1:59", Ui.value(FameContract.chatUri, "chat", "chatlist_id = ?", "2"));
        Ui.back(chat, voice);
        assertEquals("1:59", ((TextView) row(chat, -1).findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void aVoiceSavedWithItsSecondsClearedOpensAgainForEditing() {
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Tom");
        EditVoiceActivity voice = sendVoiceAndEdit(chat);
        // Clearing the seconds and then setting the minute gives "1:". The test expects the editor
        // to reopen it as minute 1 with an empty second field.
        type(voice, R.id.bottom_edit_second, "");
        type(voice, R.id.bottom_edit_minute, "1");
        assertEquals("1:", text(voice, R.id.tv_time));
        voice.findViewById(R.id.tv_save).performClick();
        Ui.back(chat, voice);

        Ui.pick(row(chat, -1), false, Ui.string(R.string.edit_short));
        voice = Ui.follow(chat, EditVoiceActivity.class);
        assertEquals("1", text(voice, R.id.bottom_edit_minute));
        assertEquals("", text(voice, R.id.bottom_edit_second));
        assertEquals("1:", text(voice, R.id.tv_time));
    }

    @Test
    public void minutesAboveOneAndSecondsAboveFiftyNineAreClearedWithAToast() {
        EditVoiceActivity voice = sendVoiceAndEdit(Ui.openChat(Ui.startMain(), "Tom"));
        // A minute of 2 or a second of 60 is refused with its toast, and the field is cleared.
        type(voice, R.id.bottom_edit_minute, "2");
        assertEquals(Ui.string(R.string.toast_minute), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(voice, R.id.bottom_edit_minute));
        type(voice, R.id.bottom_edit_second, "60");
        assertEquals(Ui.string(R.string.toast_second), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(voice, R.id.bottom_edit_second));
    }
}
