/*
 * Drives the friends features through Robolectric: adding a friend from the menu or the floating
 * button, editing the user's own profile, the per-friend menu for chatting, renaming and deleting,
 * and picking and cropping a profile picture. Each test starts the main screen and reaches a
 * profile or chat screen by a click or a menu pick. It then acts on that screen's views and checks
 * the friend and chat tables, the stored preferences and the lists on the main screen. The private
 * helpers find a friend's row by its shown name and open its profile editor. The tests therefore
 * rely on the seeded friends Help, Tom and Anna, with Tom at _id 2 and Anna at _id 3.
 */
package com.fm;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppConstants;
import com.fm.app.AppPreferences;
import com.fm.db.FameContract;
import com.fm.dialog.ActionDialog;
import com.fm.view.FragmentChatList;
import com.fm.view.FragmentFriend;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Looked up on every call rather than kept, so a check made after returning from another
     * screen reads the list as it stands then.
     */
    private static RecyclerView friendList(MainActivity main) {
        return Ui.list(Ui.page(main, FragmentFriend.class));
    }

    /**
     * Finds a row by the position of its name among the tv_name texts. A name that is not shown
     * gives indexOf -1, and getChildAt(-1) yields null.
     */
    private static View friendRow(MainActivity main, String name) {
        RecyclerView list = friendList(main);
        return list.getChildAt(Ui.texts(list, R.id.tv_name).indexOf(name));
    }

    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.editText)).setText(text);
    }

    /**
     * Picks the edit-profile entry from the friend row's menu and returns the ProfileActivity that
     * the pick started. For a friend, its type extra is 2.
     */
    private static ProfileActivity editProfileOf(MainActivity main, String name) {
        Ui.pick(friendRow(main, name), false, Ui.string(R.string.edit_profile));
        return Ui.follow(main, ProfileActivity.class);
    }

    // --- 3. add friend ---

    @Test
    public void addFriendFromTheMenuRefusesAnEmptyNameAndSavesNothing() {
        MainActivity main = Ui.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_person_add);
        Ui.idle();
        ProfileActivity profile = Ui.follow(main, ProfileActivity.class);
        // The type extra gives the profile screen its mode: 3 when it is opened to add a friend,
        // against 1 for the own profile and 2 for editing a friend in the tests below.
        assertEquals(3, profile.getIntent().getIntExtra("type", 0));

        // Saving with the name field left empty must show the empty-name toast, keep the screen
        // open and leave the table at its three seeded friends.
        Ui.click(profile, R.id.btn_add);

        assertEquals(Ui.string(R.string.empty_edit), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        assertEquals(3, Ui.count(FameContract.friendListUri, null));
    }

    @Test
    public void addFriendFromTheFloatingButtonSavesTheFriendAndTheFriendsTabListsIt() {
        MainActivity main = Ui.startMain();
        main.fab.performClick();
        Ui.idle();
        ProfileActivity profile = Ui.follow(main, ProfileActivity.class);
        // A fresh add screen labels its button Add, preselects woman and hides the delete button.
        assertEquals(Ui.string(R.string.add), ((TextView) profile.findViewById(R.id.btn_add)).getText().toString());
        assertTrue(((RadioButton) profile.findViewById(R.id.btn_woman)).isChecked());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_delete).getVisibility());

        type(profile, "Zoe");
        Ui.click(profile, R.id.btn_man);
        Ui.click(profile, R.id.btn_add);
        // Saving finishes the profile screen, and going back returns to main so its list is read
        // after the result.
        assertTrue(profile.isFinishing());
        Ui.back(main, profile);

        assertEquals(1, Ui.count(FameContract.friendListUri, "name = ?", "Zoe"));
        // The gender is kept in preferences keyed by the new row's _id, so the id is read back
        // from the table first.
        int id = Integer.parseInt(Ui.value(FameContract.friendListUri, "_id", "name = ?", "Zoe"));
        assertTrue(AppPreferences.isFriendMale(Ui.app(), id));
        // The new friend is appended after the three seeded ones.
        assertEquals(Arrays.asList("Help", "Tom", "Anna", "Zoe"), Ui.texts(friendList(main), R.id.tv_name));
    }

    // --- 4. own profile ---

    @Test
    public void ownProfileRowOpensTheProfileAndSavingStoresNicknameAndGender() {
        MainActivity main = Ui.startMain();
        main.findViewById(R.id.lin_my_profile).performClick();
        Ui.idle();
        ProfileActivity profile = Ui.follow(main, ProfileActivity.class);
        // Type 1 marks the own profile, and its save button reads Edit instead of Add.
        assertEquals(1, profile.getIntent().getIntExtra("type", 0));
        assertEquals(Ui.string(R.string.edit), ((TextView) profile.findViewById(R.id.btn_add)).getText().toString());

        type(profile, "Jules");
        Ui.click(profile, R.id.btn_man);
        Ui.click(profile, R.id.btn_add);
        Ui.back(main, profile);

        // Nickname and gender land in preferences, and the main screen's own row shows the new
        // name once back.
        assertEquals("Jules", AppPreferences.getUserNickName(Ui.app()));
        assertTrue(AppPreferences.isUserMale(Ui.app()));
        assertEquals("Jules", ((TextView) main.findViewById(R.id.tv_my_name)).getText().toString());
    }

    @Test
    public void ownProfileShowsTheStoredNicknameAndKeepsTheStoredPictureWhenNoneIsPicked() {
        // The preferences are set before the main screen starts, so the profile screen opens with
        // them filled in and man checked.
        AppPreferences.setUserNickName(Ui.app(), "Jules");
        AppPreferences.setUserUri(Ui.app(), "/sdcard/me.png");
        AppPreferences.setUserMale(Ui.app(), true);
        MainActivity main = Ui.startMain();
        main.findViewById(R.id.lin_my_profile).performClick();
        Ui.idle();
        ProfileActivity profile = Ui.follow(main, ProfileActivity.class);
        assertEquals("Jules", ((EditText) profile.findViewById(R.id.editText)).getText().toString());
        assertTrue(((RadioButton) profile.findViewById(R.id.btn_man)).isChecked());

        type(profile, "Max");
        // No picture is picked here, so saving must replace the nickname but keep the stored
        // picture path.
        Ui.click(profile, R.id.btn_add);

        assertEquals("Max", AppPreferences.getUserNickName(Ui.app()));
        assertEquals("/sdcard/me.png", AppPreferences.getUserUri(Ui.app()));
    }

    // --- 5. friend menu ---

    @Test
    public void friendMenuChatMakesAOneToOneChatAndOpensIt() {
        MainActivity main = Ui.startMain();
        // Choosing chat on Tom's row starts ChatActivity for a one-to-one chat.
        Ui.pick(friendRow(main, "Tom"), false, Ui.string(R.string.chatting));

        // Two chat-list rows carry the member set -1,2 after the action. The chatlist_id read back
        // must equal the id extra the chat screen was started with, and its title shows the
        // friend's name.
        assertEquals(2, Ui.count(FameContract.chatListUri, "member_ids = ?", "-1,2"));
        String chatId = Ui.value(FameContract.chatListUri, "chatlist_id", "member_ids = ?", "-1,2");
        ChatActivity chat = Ui.follow(main, ChatActivity.class);
        assertEquals(Integer.parseInt(chatId), chat.getIntent().getIntExtra("id", -1));
        assertEquals("Tom", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void friendMenuEditProfileRenamesTheFriendAndStoresTheGender() {
        MainActivity main = Ui.startMain();
        ProfileActivity profile = editProfileOf(main, "Tom");
        // Editing Tom opens type 2 with the stored name filled in and woman checked.
        assertEquals(2, profile.getIntent().getIntExtra("type", 0));
        assertEquals("Tom", ((EditText) profile.findViewById(R.id.editText)).getText().toString());
        assertTrue(((RadioButton) profile.findViewById(R.id.btn_woman)).isChecked());
        // a built-in picture has no file to crop
        assertEquals(View.GONE, profile.findViewById(R.id.btn_crop).getVisibility());

        type(profile, "Tommy");
        Ui.click(profile, R.id.btn_man);
        Ui.click(profile, R.id.btn_add);
        Ui.back(main, profile);

        // The rename updates row 2 in place, so the count stays at three and the male flag is
        // stored under id 2.
        assertEquals("Tommy", Ui.value(FameContract.friendListUri, "name", "_id = ?", "2"));
        assertEquals(3, Ui.count(FameContract.friendListUri, null));
        assertTrue(AppPreferences.isFriendMale(Ui.app(), 2));
        assertEquals(Arrays.asList("Help", "Tommy", "Anna"), Ui.texts(friendList(main), R.id.tv_name));
    }

    @Test
    public void friendMenuDeleteAsksFirstThenDeletesTheFriendAndFinishes() {
        MainActivity main = Ui.startMain();
        // The chats page is laid out before the delete, so the last check reads a page that
        // already existed when the friend was removed.
        Ui.list(Ui.page(main, FragmentChatList.class));
        ProfileActivity profile = editProfileOf(main, "Anna");
        Ui.click(profile, R.id.btn_delete);
        // The delete button only shows a confirmation fragment tagged TAG_DELETE. The table still
        // holds three friends until the dialog is answered.
        ActionDialog confirm = (ActionDialog) profile.getSupportFragmentManager().findFragmentByTag("TAG_DELETE");
        assertNotNull(confirm);
        assertEquals(3, Ui.count(FameContract.friendListUri, null));

        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        // The positive button deletes Anna (_id 3) and finishes the screen; she drops from the
        // friends list.
        assertTrue(profile.isFinishing());
        Ui.back(main, profile);

        assertEquals(0, Ui.count(FameContract.friendListUri, "_id = ?", "3"));
        assertEquals(Arrays.asList("Help", "Tom"), Ui.texts(friendList(main), R.id.tv_name));
        // her chat is left with no member name, not with the name its row showed before
        assertEquals(Arrays.asList("", "Tom", "Help"),
                Ui.texts(Ui.list(Ui.page(main, FragmentChatList.class)), R.id.tv_names));
    }

    @Test
    public void cancellingTheDeleteDialogKeepsTheFriendAndTheScreen() {
        MainActivity main = Ui.startMain();
        ProfileActivity profile = editProfileOf(main, "Anna");
        Ui.click(profile, R.id.btn_delete);
        ActionDialog confirm = (ActionDialog) profile.getSupportFragmentManager().findFragmentByTag("TAG_DELETE");

        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();

        // The negative button dismisses the dialog and removes its fragment, but keeps the screen
        // open and row 3 in the table.
        assertFalse(profile.isFinishing());
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("TAG_DELETE"));
        assertEquals(1, Ui.count(FameContract.friendListUri, "_id = ?", "3"));
    }

    // --- 6. profile picture ---

    @Test
    public void pickedPictureIsShownAndItsCropReplacesThePictureThatIsSaved() throws Exception {
        MainActivity main = Ui.startMain();
        main.fab.performClick();
        Ui.idle();
        ProfileActivity profile = Ui.follow(main, ProfileActivity.class);
        ImageView image = profile.findViewById(R.id.circle_image);
        // Waits for the first drawable and keeps it, so a later change of drawable proves that the
        // picked picture was shown.
        Ui.await(() -> image.getDrawable() != null);
        Object placeholder = image.getDrawable();
        // The storage permission is granted first, so the click goes straight to the gallery pick
        // intent with request code 100.
        shadowOf((Application) Ui.app()).grantPermissions(AppConstants.storagePermissions);

        Ui.click(profile, R.id.btn_change_picture);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(100, pick.requestCode);
        // Writes a real PNG file and hands it back as the gallery result, given as a file Uri.
        File picked = Ui.png(new File(Ui.app().getCacheDir(), "picked.png"));
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Ui.idle();
        Ui.await(() -> image.getDrawable() != placeholder);
        // The crop button appears only once a picture has been picked.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_crop).getVisibility());

        Ui.click(profile, R.id.btn_crop);
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The crop output must be a .png inside the app folder. No crop activity runs here, so the
        // test writes that PNG itself before returning the result.
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        assertEquals(AppConstants.appFolderPath, new File(output.getPath()).getParent());
        assertTrue(output.getPath().endsWith(".png"));
        Ui.png(new File(output.getPath()));
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        Ui.idle();

        type(profile, "Zoe");
        Ui.click(profile, R.id.btn_add);
        // The saved uri is the cropped output's path, not the path of the file that was picked.
        assertEquals(output.getPath(), Ui.value(FameContract.friendListUri, "uri", "name = ?", "Zoe"));
    }

    /** Picks this picture on a profile screen as the gallery would hand it back. */
    private static void pick(ProfileActivity profile, Uri picture) {
        shadowOf((Application) Ui.app()).grantPermissions(AppConstants.storagePermissions);
        Ui.click(profile, R.id.btn_change_picture);
        // Answers the gallery intent started by the click with RESULT_OK and the given Uri as its
        // data.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Ui.idle();
    }

    @Test
    public void aPickedPictureWithNoFilePathIsCroppedFromItsContentUri() {
        MainActivity main = Ui.startMain();
        main.fab.performClick();
        Ui.idle();
        ProfileActivity profile = Ui.follow(main, ProfileActivity.class);
        // A content Uri has no file path, so the crop intent must carry this same Uri as its
        // input.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        pick(profile, picture);

        Ui.click(profile, R.id.btn_crop);
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(picture, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void aPickedPictureOutlivesARotationAndIsSaved() throws Exception {
        MainActivity main = Ui.startMain();
        main.fab.performClick();
        Ui.idle();
        // Built through an ActivityController instead of being followed, so the screen can be
        // recreated as it would be on a rotation.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(
                ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        File picked = Ui.png(new File(Ui.app().getCacheDir(), "picked.png"));
        pick(screen.get(), Uri.fromFile(picked));

        // After recreation the crop button is still visible, and saving stores the path of the
        // file picked before.
        ProfileActivity turned = screen.recreate().get();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.btn_crop).getVisibility());
        type(turned, "Zoe");
        Ui.click(turned, R.id.btn_add);
        assertEquals(picked.getPath(), Ui.value(FameContract.friendListUri, "uri", "name = ?", "Zoe"));
    }

    @Test
    public void deniedStoragePermissionShowsAToastAndOpensNoGallery() {
        MainActivity main = Ui.startMain();
        ProfileActivity profile = editProfileOf(main, "Tom");
        // Clears the started activities, so the next one found must come from this click.
        shadowOf(profile).clearNextStartedActivities();
        Ui.click(profile, R.id.circle_image);
        // Without a granted storage permission, the click starts the system permission request
        // instead of the gallery.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(profile).getNextStartedActivity().getAction());
        String permission = shadowOf(profile).getLastRequestedPermission().requestedPermissions[0];

        // The denial is delivered by calling the result callback directly with the same request
        // code and permission.
        profile.onRequestPermissionsResult(shadowOf(profile).getLastRequestedPermission().requestCode,
                new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        Ui.idle();

        assertEquals(Ui.string(R.string.permission_write_read), ShadowToast.getTextOfLatestToast());
        // After the denial the permission toast is shown and no gallery intent follows.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void cancelledPickAndFailedCropLeaveThePictureAsItWas() throws Exception {
        MainActivity main = Ui.startMain();
        main.fab.performClick();
        Ui.idle();
        ProfileActivity profile = Ui.follow(main, ProfileActivity.class);
        shadowOf((Application) Ui.app()).grantPermissions(AppConstants.storagePermissions);
        Ui.click(profile, R.id.btn_change_picture);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A cancelled pick leaves the crop button hidden.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Ui.idle();
        assertEquals(View.GONE, profile.findViewById(R.id.btn_crop).getVisibility());

        File picked = Ui.png(new File(Ui.app().getCacheDir(), "picked.png"));
        pick(profile, Uri.fromFile(picked));
        Ui.click(profile, R.id.btn_crop);
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A crop error carries its exception. The toast shows that exception's message, and saving
        // keeps the picked file's path.
        shadowOf(profile).receiveResult(crop, UCrop.RESULT_ERROR,
                new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException("bad crop")));
        Ui.idle();
        assertEquals("bad crop", ShadowToast.getTextOfLatestToast());

        type(profile, "Zoe");
        Ui.click(profile, R.id.btn_add);
        assertEquals(picked.getPath(), Ui.value(FameContract.friendListUri, "uri", "name = ?", "Zoe"));
    }
}
