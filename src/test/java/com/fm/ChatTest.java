/*
 * Robolectric tests that drive the chat screen and check what each action writes to the content
 * provider, the preferences and the visible message rows. The static helpers share one pattern:
 * act through a view or menu, then let the main looper run, then read back a database column or a
 * row view. Row 0 of list 3 already holds a message stored from the friend (writer 3), so messages
 * a test sends start at row 1. Picker and header helpers consume the activity that the chat
 * started for a result, so each call must follow the action that started it.
 */
package com.fm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppConstants;
import com.fm.app.AppPreferences;
import com.fm.db.FameContract;
import com.fm.dialog.EditDialogFragment;
import com.fm.util.ImageLoader;
import com.fm.view.FragmentChatList;
import com.fm.view.FragmentFriend;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.vanniktech.emoji.EmojiTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen, mostly on Anna's chat (list 3): the Chats tab's first row. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Robolectric has no soft keyboard: this one covers the lower part of the visible frame. */
    @Implements(Display.class)
    public static class KeyboardShadow extends ShadowDisplay {
        /**
         * Shared by every test that installs this shadow; the emoji test sets it after opening the
         * chat so only the popup sees the keyboard.
         */
        static int height;

        /**
         * Returns the default display size with the bottom height pixels cut off, e.g. an 800
         * pixel tall display and height 200 give a rect ending at 600, which reads as an open
         * keyboard.
         */
        @Implementation
        protected void getRectSize(Rect rect) {
            Point size = new Point();
            getDefaultDisplay().getSize(size);
            rect.set(0, 0, size.x, size.y - height);
        }
    }

    /**
     * The chat message list found in the whole window, so it also works for other activities such
     * as the add-chat screen.
     */
    static RecyclerView rows(Activity activity) {
        return Ui.list(activity.getWindow().getDecorView());
    }

    /** Picks from the menu of this message row, or of the plus button (row -1). */
    static void pick(ChatActivity chat, int row, int title) {
        // A negative row selects the plus button instead of a list child; row indexes are list
        // children, so they count only rows currently laid out.
        Ui.pick(row < 0 ? chat.findViewById(R.id.btn_plus) : rows(chat).getChildAt(row), false, Ui.string(title));
    }

    /**
     * Reads the text of a TextView child; throws if the id is missing or is not a TextView.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Uses isShown, so a view counts as hidden when it or any parent is not visible.
     */
    static boolean shown(View view, int id) {
        return view.findViewById(id).isShown();
    }

    /**
     * Reads the column from the chat table with no selection, which the tests use as the last
     * message written.
     */
    static String last(String column) {
        return Ui.value(FameContract.chatUri, column, null);
    }

    /** "writer/chat_type" of this message of list 3. */
    static String stored(String text) {
        // Both lookups use the same selection, so the pair comes from the message whose text
        // equals the argument in list 3.
        String where = "chatlist_id = 3 AND chat = ?";
        return Ui.value(FameContract.chatUri, "writer", where, text) + "/"
                + Ui.value(FameContract.chatUri, "chat_type", where, text);
    }

    /** Shown on the right (or left) half of the list. */
    static boolean shownOn(boolean right, View list, View view) {
        // Window coordinates, so the check does not depend on scrolling inside the list.
        int[] at = new int[2];
        int[] of = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(of);
        // Compares doubled left edges plus widths, i.e. the view's centre against the list's
        // centre, without halving; e.g. list at 0 wide 400 and view at 250 wide 100 give 600 >
        // 400, the right half. The comparison result is matched against right, and a hidden view
        // is never on either side.
        return view.isShown() && at[0] * 2 + view.getWidth() > of[0] * 2 + list.getWidth() == right;
    }

    static void grantStorage() {
        // Grants the app's storage permissions up front so the pickers and the capture path start
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storagePermissions);
    }

    /** Answers the picture picker that the chat started last. */
    static void answerPicker(ChatActivity chat, int requestCode, Uri picked) {
        // Removes the started intent from the queue, so a second picker needs a second start.
        IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        // Joins code, action and type into one string so a mismatch shows all three in the failure
        // message.
        assertEquals(requestCode + " " + Intent.ACTION_PICK + " image/*",
                started.requestCode + " " + started.intent.getAction() + " " + started.intent.getType());
        // A null Uri sends RESULT_OK with no data at all, which the tests use to model a pick that
        // returned nothing.
        Intent data = picked == null ? null : new Intent().setData(picked);
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, data);
        // Runs what the result handler posted before the test reads the database or preferences.
        Ui.idle();
    }

    static AlertDialog dialog(ChatActivity chat, String tag) {
        // Lets the pending fragment transaction commit; without it findFragmentByTag returns null
        // and the cast below fails.
        Ui.idle();
        EditDialogFragment fragment = (EditDialogFragment) chat.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    static AlertDialog confirm(AlertDialog dialog, String typed) {
        // Types into the first EditText in the dialog window.
        Ui.find(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // Returned so callers can assert whether the dialog stayed open after the click.
        return dialog;
    }

    static void saveHeader(ChatActivity chat, int requestCode, String title) {
        // Peeks rather than gets, leaving the started intent queued.
        assertEquals(requestCode, shadowOf(chat).peekNextStartedActivityForResult().requestCode);
        ChatHeaderActivity header = Ui.follow(chat, ChatHeaderActivity.class);
        ((EditText) header.findViewById(R.id.et_title)).setText(title);
        // Saves the header title, then goes back to the chat so its list reflects the change.
        Ui.click(header, R.id.tv_save);
        Ui.back(chat, header);
    }

    /**
     * Tutorial, then text, thumb and voice messages as self and as the friend, checked in storage
     * and on screen.
     */
    @Test
    public void firstChatTutorialThenWritingAsMeOrTheFriendStoresTextThumbAndVoiceShownOnTheirSides() {
        MainActivity main = Ui.startMain();
        AppPreferences.setTapTargetChat(main, true);
        ChatActivity chat = Ui.openChat(main, "Anna");
        // Three tap targets are shown in turn; the preference stays set until the last is
        // dismissed, and each idle of two seconds runs the delayed work that shows the next one.
        for (int step = 0; step < 3; step++) {
            assertTrue(AppPreferences.isTapTargetChat(chat));
            Ui.find(chat.getWindow().getDecorView(), TapTargetView.class).dismiss(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertFalse(AppPreferences.isTapTargetChat(chat));
        assertNull(Ui.find(chat.getWindow().getDecorView(), TapTargetView.class));

        ((EditText) chat.findViewById(R.id.editText)).setText("Hello Anna");
        Ui.click(chat, R.id.btn_thumb_or_send);
        // A text sent as self is stored as -1/1 and also becomes the list's last_message.
        assertEquals("-1/1", stored("Hello Anna"));
        assertEquals("Hello Anna", Ui.value(FameContract.chatListUri, "last_message", "chatlist_id = 3"));

        // Switching to the friend's side makes the empty send button store a thumb and the mic a
        // voice clip, each with the friend as writer.
        Ui.click(chat, R.id.tv_yours);
        Ui.click(chat, R.id.btn_thumb_or_send);
        Ui.click(chat, R.id.btn_mic);
        assertEquals("3/106", stored("thumb_blah_blah"));
        assertEquals("3/105", stored("fame_voice_play_0_0:10"));
        // Back on own side, the same voice text is stored with writer -1 and type 5, so the pair
        // differs by side, not by text.
        Ui.click(chat, R.id.tv_i);
        Ui.click(chat, R.id.btn_mic);
        assertEquals("-1/5", stored("fame_voice_play_0_0:10"));

        RecyclerView list = rows(chat);
        assertEquals("Hello Anna", text(list.getChildAt(1), R.id.tv_chat));
        // Own messages sit right of the list's centre, the friend's on the left; rows 2 to 4
        // follow send order.
        assertTrue(shownOn(true, list, list.getChildAt(1).findViewById(R.id.tv_chat)));
        assertTrue(shownOn(false, list, list.getChildAt(2).findViewById(R.id.thumb)));
        assertTrue(shownOn(false, list, list.getChildAt(3).findViewById(R.id.rootView_voice)));
        assertEquals("0:10", text(list.getChildAt(3), R.id.tv_time));
        assertTrue(shownOn(true, list, list.getChildAt(4).findViewById(R.id.rootView_voice)));
    }

    /**
     * A new chat of two friends, made from the Chats tab's add button.
     */
    @Test
    public void groupChatFromAddChatCyclesItsMembersOnTheTabAndOffersNoReadMark() {
        MainActivity main = Ui.startMain();
        Ui.page(main, FragmentChatList.class);
        main.fab.performClick();
        Ui.idle();
        AddChatActivity add = Ui.follow(main, AddChatActivity.class);
        // Selects the second and third friend rows of the add screen before creating the chat,
        // which becomes list 4.
        rows(add).getChildAt(1).performClick();
        rows(add).getChildAt(2).performClick();
        Ui.click(add, R.id.btn_add_chat);
        Ui.back(main, add);
        ChatActivity chat = Ui.follow(main, ChatActivity.class);

        TextView yours = chat.findViewById(R.id.tv_yours);
        // Each tap on the side tab moves to the next member and wraps, and sending in between does
        // not reset the cycle.
        Ui.click(chat, R.id.tv_yours);
        assertEquals("Tom", yours.getText().toString());
        Ui.click(chat, R.id.tv_yours);
        assertEquals("Anna", yours.getText().toString());
        Ui.click(chat, R.id.btn_mic);
        Ui.click(chat, R.id.tv_yours);
        assertEquals("Tom", yours.getText().toString());
        // The voice sent while the second member was selected is stored with writer 3 in list 4.
        assertEquals("3", Ui.value(FameContract.chatUri, "writer", "chatlist_id = 4"));
        // The read-mark entry is absent from the menu of a group message, so picking it fails.
        assertThrows(AssertionError.class, () -> pick(chat, 0, R.string.state_read)); // not in groups
    }

    /**
     * Chats opened from the friend tab and left without a message are removed on back.
     */
    @Test
    public void chatsLeftEmptyAreDeletedOnLeavingButWrittenOnesStay() {
        MainActivity main = Ui.startMain();
        View tom = Ui.list(Ui.page(main, FragmentFriend.class)).getChildAt(1);
        Ui.pick(tom, false, Ui.string(R.string.chatting));
        Ui.click(Ui.follow(main, ChatActivity.class), R.id.btn_back);
        // Three lists exist before, so the count shows the empty chat was deleted.
        assertEquals(3, Ui.count(FameContract.chatListUri, null));

        Ui.pick(tom, false, Ui.string(R.string.chatting));
        ChatActivity chat = Ui.follow(main, ChatActivity.class);
        Ui.click(chat, R.id.btn_thumb_or_send);
        Ui.click(chat, R.id.btn_back);
        // After one thumb the new list survives leaving, so exactly one list above id 3 remains.
        assertEquals(1, Ui.count(FameContract.chatListUri, "chatlist_id > 3"));
    }

    /**
     * The title dialog stores the title for list 3 in preferences and shows it in the title bar.
     */
    @Test
    public void titleDialogSavesAndShowsTheChatTitle() {
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        TextView title = chat.findViewById(R.id.tv_title);
        assertEquals("Anna", title.getText().toString());
        title.performClick();
        confirm(dialog(chat, "TAG_DIALOG_EDIT_TITLE"), "Best friend");
        assertEquals("Best friend", AppPreferences.getChatTitlePrefix(chat, 3));
        assertEquals("Best friend", title.getText().toString());
    }

    /**
     * Editing an own text message through its row menu.
     */
    @Test
    public void messageEditChangesAnOwnTextAndRejectsABlankOne() {
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        ((EditText) chat.findViewById(R.id.editText)).setText("Typo");
        Ui.click(chat, R.id.btn_thumb_or_send);

        pick(chat, 1, R.string.edit_short);
        AlertDialog dialog = dialog(chat, "TAG_DIALOG_EDIT");
        assertEquals("Typo", Ui.find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        // Only spaces is rejected: the dialog stays open, a toast appears and the stored text is
        // unchanged.
        assertTrue(confirm(dialog, "  ").isShowing());
        assertEquals(Ui.string(R.string.toast_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Typo", last("chat"));

        // Trailing spaces are trimmed before storing, and the row shows the stored text.
        assertFalse(confirm(dialog, "Fixed ").isShowing());
        assertEquals("Fixed", last("chat"));
        assertEquals("Fixed", text(rows(chat).getChildAt(1), R.id.tv_chat));
    }

    /**
     * The read mark on the friend's message and deleting it.
     */
    @Test
    public void messageReadMarkTogglesTheSmallAvatarAndDeleteRemovesTheMessage() {
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        Ui.click(chat, R.id.btn_thumb_or_send);
        pick(chat, 0, R.string.state_read);
        // Toggling read flips circle_image between 1 and 0 on the writer 3 message and shows or
        // hides the small avatar in that row.
        assertEquals("1", Ui.value(FameContract.chatUri, "circle_image", "writer = 3"));
        assertTrue(shown(rows(chat).getChildAt(0), R.id.circle_image_small));
        pick(chat, 0, R.string.state_read);
        assertEquals("0", Ui.value(FameContract.chatUri, "circle_image", "writer = 3"));
        assertFalse(shown(rows(chat).getChildAt(0), R.id.circle_image_small));

        pick(chat, 0, R.string.delete_short);
        // After the delete the thumb just sent moves up to row 0, whose menu has no edit entry.
        assertEquals(0, Ui.count(FameContract.chatUri, "writer = 3"));
        assertTrue(shown(rows(chat).getChildAt(0), R.id.thumb));
        assertThrows(AssertionError.class, () -> pick(chat, 0, R.string.edit_short)); // not for thumbs
    }

    /**
     * A header row, enabled in preferences before the chat opens, always takes row 0.
     */
    @Test
    public void headerRowIsEditedAndDeletedFromItsOwnMenu() {
        AppPreferences.setChatHeaderAddPrefix(Ui.app(), 3, true);
        AppPreferences.setChatHeaderTitlePrefix(Ui.app(), 3, "Shop");
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        RecyclerView list = rows(chat);
        assertTrue(shown(list.getChildAt(0), R.id.lin_header));
        assertEquals("Shop", text(list.getChildAt(0), R.id.tv_title));
        assertThrows(AssertionError.class, () -> pick(chat, 0, R.string.state_read)); // not for headers

        // Edit opens the header screen for result 108; the row takes the saved title on return.
        pick(chat, 0, R.string.edit_short);
        saveHeader(chat, 108, "Market");
        assertEquals("Market", text(rows(chat).getChildAt(0), R.id.tv_title));

        // Delete clears the header flag for list 3 and hides the header layout.
        pick(chat, 0, R.string.delete_short);
        assertFalse(AppPreferences.isChatHeaderAddPrefix(chat, 3));
        assertFalse(shown(rows(chat).getChildAt(0), R.id.lin_header));
    }

    /**
     * Every entry of the plus menu in one pass.
     */
    @Test
    public void plusMenuAddsADateTogglesCaptureModeSendsPhotoAndVoiceAndTogglesButtonsAndHeader() {
        grantStorage();
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        // Adding a date stores writer -2, type 1001 and today's date text, toasts, and shows the
        // row as a date line rather than a chat bubble.
        pick(chat, -1, R.string.add_date);
        String date = ImageLoader.getDateText(chat);
        assertEquals("-2/1001/" + date, last("writer") + "/" + last("chat_type") + "/" + last("chat"));
        assertEquals(Ui.string(R.string.toast_date), ShadowToast.getTextOfLatestToast());
        View row = rows(chat).getChildAt(1);
        assertTrue(shown(row, R.id.tv_date) && !shown(row, R.id.lin_chat));
        assertEquals(date, text(row, R.id.tv_date));

        // The capture mode entry toggles the lin_target bar between gone and visible.
        pick(chat, -1, R.string.change_capture_mode);
        assertEquals(View.GONE, chat.findViewById(R.id.lin_target).getVisibility());
        pick(chat, -1, R.string.change_capture_mode);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.lin_target).getVisibility());

        pick(chat, -1, R.string.send_photo);
        // A photo pick that returns no data leaves no row, so the voice clip sent next lands at
        // row 2.
        answerPicker(chat, 100, null);
        pick(chat, -1, R.string.send_voice);
        assertEquals("fame_voice_play_0_0:10", last("chat"));
        assertTrue(shown(rows(chat).getChildAt(2), R.id.rootView_voice));

        // The all-buttons entry flips the preference and with it whether the mic button shows next
        // to the input.
        pick(chat, -1, R.string.always_show_allbutton);
        assertTrue(AppPreferences.isAlwaysShowAllButton(chat) && chat.findViewById(R.id.btn_mic).isShown());
        pick(chat, -1, R.string.always_show_allbutton);
        assertFalse(AppPreferences.isAlwaysShowAllButton(chat) || chat.findViewById(R.id.btn_mic).isShown());

        // Add header opens the header screen for result 106; hide header then clears the flag and
        // hides row 0's header.
        pick(chat, -1, R.string.add_header);
        saveHeader(chat, 106, "Shop");
        pick(chat, -1, R.string.hide_header);
        assertFalse(AppPreferences.isChatHeaderAddPrefix(chat, 3));
        assertFalse(shown(rows(chat).getChildAt(0), R.id.lin_header));
    }

    /**
     * Gallery sends a picked file as an image bubble whose image is loaded asynchronously.
     */
    @Test
    public void galleryAsksForStorageThenSendsThePickAsAnImageBubbleThatPicassoFills() throws Exception {
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        Uri photo = Uri.fromFile(Ui.png(new File(Ui.app().getFilesDir(), "photo.png")));
        Ui.click(chat, R.id.btn_gallery);
        // The permission request is answered by hand with code 1001 and every permission granted.
        String[] asked = shadowOf(chat).getLastRequestedPermission().requestedPermissions;
        chat.onRequestPermissionsResult(1001, asked, new int[]{0, 0});
        answerPicker(chat, 100, photo);
        // The message text is the picked path after a fixed prefix, stored as own type 2.
        assertEquals("-1/2", stored("fame_image_" + photo.getPath()));
        RecyclerView list = rows(chat);
        ImageView image = list.getChildAt(1).findViewById(R.id.iv_thumbnail);
        // Image rows keep their text view hidden and show the thumbnail on the right.
        assertTrue(shownOn(true, list, image) && !shown(list.getChildAt(1), R.id.tv_chat));
        // The drawable arrives asynchronously, so the test polls for it.
        Ui.await(() -> image.getDrawable() != null);
    }

    @Test
    public void topAvatarsPickTheChatImageAndBackingOutClearsIt() throws Exception {
        grantStorage();
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        Uri picture = Uri.fromFile(Ui.png(new File(Ui.app().getFilesDir(), "chat.png")));
        Ui.click(chat, R.id.multi_image);
        answerPicker(chat, 104, picture);
        assertEquals(picture.getPath(), AppPreferences.getChatImagePrefix(chat, 3));

        Ui.click(chat, R.id.multi_image);
        // A pick with no data clears the stored chat image path.
        answerPicker(chat, 104, null);
        assertEquals("", AppPreferences.getChatImagePrefix(chat, 3));
    }

    @Test
    public void cameraAsksForCaptureConsentOrWithHideBarWritesAPngAndToasts() {
        grantStorage();
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        Ui.click(chat, R.id.btn_camera);
        assertEquals(300, shadowOf(chat).getNextStartedActivityForResult().requestCode);

        AppPreferences.setHideBarScreenCapture(chat, true);
        // Truncated to whole seconds, because file modification times may be kept at second
        // precision and a file written in the same second could look older.
        long start = System.currentTimeMillis() / 1000 * 1000;
        Ui.click(chat, R.id.btn_camera);
        String saved = Ui.app().getString(R.string.toast_save_file, AppConstants.appFolderPath);
        // Saving runs asynchronously, so the test waits for the toast that names the app folder.
        Ui.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one non-empty PNG written since the click must exist in the app folder.
        File[] made = new File(AppConstants.appFolderPath).listFiles(
                file -> file.lastModified() >= start && file.getName().endsWith(".png") && file.length() > 0);
        assertEquals(1, made.length);
    }

    @Test
    @Config(shadows = KeyboardShadow.class)
    public void emojiButtonTogglesThePopupAndEmojiTextIsSentIntoAnEmojiBubble() {
        // The emoji button shows and hides the emoji popup while a keyboard is reported open.
        ChatActivity chat = Ui.openChat(Ui.startMain(), "Anna");
        KeyboardShadow.height = 200;
        Ui.click(chat, R.id.btn_emoji);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(Ui.string(R.string.toast_emoji_button), ShadowToast.getTextOfLatestToast());
        Ui.click(chat, R.id.btn_emoji);
        assertFalse(popup.isShowing());

        // Text holding an emoji goes into an EmojiTextView bubble and is stored like plain own
        // text.
        String text = "Hi \uD83D\uDE00";
        ((EditText) chat.findViewById(R.id.editText)).setText(text);
        Ui.click(chat, R.id.btn_thumb_or_send);
        View bubble = rows(chat).getChildAt(1).findViewById(R.id.tv_chat);
        assertTrue(bubble instanceof EmojiTextView);
        assertEquals(text, ((TextView) bubble).getText().toString());
        assertEquals("-1/1", stored(text));
    }
}
