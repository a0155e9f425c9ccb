/*
 * Runs a profile screen in one of three modes chosen by the intent's "type" extra: editing the
 * user's own profile kept in AppPreferences, editing a stored friend, or adding a new friend.
 * Intent extras and saved state fill uri, name and friendId, and refreshViews turns them into the
 * picture, name text, gender radio and button labels. A new picture comes from a gallery pick,
 * opened only after the storage permission request succeeds, and can then be cropped with UCrop;
 * each result replaces uri. The add/edit button writes the own profile to AppPreferences or
 * upserts a friend through FameDataAccess and stores its gender, and delete asks through a dialog
 * first.
 */
package com.fm;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.db.FameDataAccess;
import com.fm.dialog.ActionDialog;
import com.fm.util.PermissionHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code of the gallery pick, matched in onActivityResult to tell the pick apart from
     * the UCrop result, which uses UCrop.REQUEST_CROP.
     */
    private final int pickRequestCode = 100;
    /**
     * Id of the friend being edited; -1 when the intent carries none, in which case no "_id" is
     * put into the values that are saved or deleted.
     */
    private int friendId = -1;

    /**
     * Profile picture as a file path, a content URI string, or a marker such as
     * "R.drawable.friend_man" for a built-in image; null or empty means no picture chosen. A pick
     * or a crop replaces it, and onSaveInstanceState keeps it.
     */
    private String uri;
    private String name;
    /**
     * Mode from the intent. The default 0 matches none of the three constants below, so
     * refreshViews then sets no label or radio and the add button saves nothing but still
     * finishes.
     */
    private int type = 0;

    /**
     * typeEdit edits the own profile in AppPreferences, typeFriendEdit an existing friend, typeAdd
     * a new friend.
     */
    private final int typeEdit = 1;
    private final int typeFriendEdit = 2;
    private final int typeAdd = 3;

    private Button cropButton;
    private EditText nameEdit;

    private RadioButton womanRadio;
    private RadioButton manRadio;

    private PermissionHelper permissionHelper;
    /**
     * File name of the crop output, set by startCrop and read by handleCropResult to find the same
     * file; it is not part of the saved state, so it holds only within one activity instance.
     */
    private String cropFileName;
    private CircleImageView profileImage;
    private Button changePictureButton;
    private Button addButton;
    private Button deleteButton;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionHelper = new PermissionHelper(this);

        if (getIntent() != null) {
            friendId = getIntent().getIntExtra("id", -1);
            uri = getIntent().getStringExtra("uri");
            name = getIntent().getStringExtra("name");
            type = getIntent().getIntExtra("type", 0);
        }
        // A picture picked or cropped before the screen was recreated, as on a rotation, stays.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getString(URI, uri);
        }

        setContentView(R.layout.activity_profile);

        // bindViews must run first, since refreshViews reads and sets the views it looks up.
        bindViews();
        refreshViews();
        setTitle(getString(R.string.edit_profile));
    }

    /**
     * Looks up the views, routes every click to onClick and starts the banner ad load.
     */
    private void bindViews() {
        profileImage = (CircleImageView) findViewById(R.id.circle_image);
        profileImage.setOnClickListener(this);

        changePictureButton = (Button) findViewById(R.id.btn_change_picture);
        changePictureButton.setOnClickListener(this);

        cropButton = (Button) findViewById(R.id.btn_crop);
        cropButton.setOnClickListener(this);

        // The name field gets no listener; its text is read only when the add button is pressed.
        nameEdit = (EditText) findViewById(R.id.editText);

        addButton = (Button) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);

        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        womanRadio = (RadioButton) findViewById(R.id.btn_woman);
        womanRadio.setOnClickListener(this);

        manRadio = (RadioButton) findViewById(R.id.btn_man);
        manRadio.setOnClickListener(this);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Picks the picture through separate checks rather than one else chain, each setting empty to
     * false when it loads something; if none matched, a placeholder matching the checked gender
     * radio is loaded at the end. Precondition: bindViews has run.
     */
    private void refreshViews() {
        boolean empty = true;

        // Any non-empty uri goes to ImageLoader first, drawable markers included; a marker uri
        // then also matches one of the marker branches below, which loads the drawable itself.
        if (!TextUtils.isEmpty(uri)) {
            com.fm.util.ImageLoader.loadImage(this, uri, this, 480, 480, profileImage);
            empty = false;
        }

        // Built-in profiles are stored either by name or by a drawable marker in the uri
        if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.help))) {
            Picasso.with(this)
                    .load(R.drawable.help_default_image)
                    .tag(this)
                    .resize(480, 480)
                    .into(profileImage);
            empty = false;
        }
        if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.help_default_image")) {
            Picasso.with(this)
                    .load(R.drawable.help_default_image)
                    .tag(this)
                    .resize(480, 480)
                    .into(profileImage);
            empty = false;
        }

        // Example: with uri empty and name equal to the friend_man string, only this name check
        // matches among the built-in ones, so the friend_man drawable is shown and empty becomes
        // false.
        if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.friend_man))) {
            Picasso.with(this)
                    .load(R.drawable.friend_man)
                    .tag(this)
                    .resize(480, 480)
                    .into(profileImage);
            empty = false;
        }
        if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.friend_man")) {
            Picasso.with(this)
                    .load(R.drawable.friend_man)
                    .tag(this)
                    .resize(480, 480)
                    .into(profileImage);
            empty = false;
        }

        if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.friend_woman))) {
            Picasso.with(this)
                    .load(R.drawable.friend_woman)
                    .tag(this)
                    .resize(480, 480)
                    .into(profileImage);
            empty = false;
        }
        if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.friend_woman")) {
            Picasso.with(this)
                    .load(R.drawable.friend_woman)
                    .tag(this)
                    .resize(480, 480)
                    .into(profileImage);
            empty = false;
        }

        // The intent's name fills the field first; in typeEdit a non-empty stored nickname below
        // replaces it.
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
        }

        // The stored user picture is loaded into the view, but the uri field is not set from it;
        // saving in this mode keeps that stored picture unless a new one was picked, since
        // setUserUri runs only for a non-empty uri.
        if (type == typeEdit) {
            if (!TextUtils.isEmpty(AppPreferences.getUserNickName(this))) {
                nameEdit.setText(AppPreferences.getUserNickName(this));
            }

            if (!TextUtils.isEmpty(AppPreferences.getUserUri(this))) {
                com.fm.util.ImageLoader.loadImage(this, AppPreferences.getUserUri(this), this, 480, 480, profileImage);
                empty = false;
            }
        }

        // Sets the button label, delete visibility and gender radio per mode; delete stays visible
        // only for typeFriendEdit. This must run before the empty check below, which reads
        // manRadio.
        if (type == typeEdit) {
            addButton.setText(getString(R.string.edit));
            deleteButton.setVisibility(View.GONE);

            if (AppPreferences.isUserMale(this)) {
                manRadio.setChecked(true);
            } else {
                womanRadio.setChecked(true);
            }
        } else if (type == typeFriendEdit) {
            addButton.setText(getString(R.string.edit));

            if (AppPreferences.isFriendMale(this, friendId)) {
                manRadio.setChecked(true);
            } else {
                womanRadio.setChecked(true);
            }
        } else if (type == typeAdd) {
            addButton.setText(getString(R.string.add));
            deleteButton.setVisibility(View.GONE);
            // New friends start as woman, so an add with no picture shows profile_empty.
            womanRadio.setChecked(true);
        }

        // Example: typeAdd with no uri and no name leaves empty true and the woman radio checked,
        // so profile_empty is loaded.
        if (empty) {
            if (manRadio.isChecked()) {
                Picasso.with(this)
                        .load(R.drawable.profile_empty_man)
                        .tag(this)
                        .into(profileImage);
            } else {
                Picasso.with(this)
                        .load(R.drawable.profile_empty)
                        .tag(this)
                        .into(profileImage);
            }
        }

        if (!TextUtils.isEmpty(nameEdit.getText())) {
            // Puts the cursor after any prefilled name.
            nameEdit.setSelection(nameEdit.getText().length());
        }

        // Cropping is offered only on KITKAT and above (startCrop is @TargetApi KITKAT) and only
        // when a uri names a picture, not a built-in drawable marker, which has no file to crop.
        // Below KITKAT the button keeps its layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!TextUtils.isEmpty(uri) && !uri.startsWith("R.drawable.")) {
                cropButton.setVisibility(View.VISIBLE);
            } else {
                cropButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click by view id.
        int id = v.getId();
        if (id == R.id.circle_image || id == R.id.btn_change_picture) {
            // The picker is opened from onRequestPermissionsResult
            permissionHelper.request(com.fm.app.AppConstants.storagePermissions);
        } else if (id == R.id.btn_add) {
            // An empty name blocks saving and keeps the screen open with a toast.
            if (TextUtils.isEmpty(nameEdit.getText())) {
                Toast.makeText(this, getString(R.string.empty_edit), Toast.LENGTH_SHORT).show();
            } else {
                if (type == typeEdit) {
                    AppPreferences.setUserNickName(this, nameEdit.getText().toString());

                    // A blank uri never clears the picture already stored for the user.
                    if (!TextUtils.isEmpty(uri)) {
                        AppPreferences.setUserUri(this, uri);
                    }

                    AppPreferences.setUserMale(this, this.manRadio.isChecked());
                } else if (type == typeFriendEdit) {
                    ContentValues contentValues = new ContentValues();

                    if (friendId != -1) {
                        contentValues.put("_id", friendId);
                    }

                    contentValues.put("name", nameEdit.getText().toString());
                    // uri is put as it stands, even when null or empty.
                    contentValues.put("uri", uri);

                    // The value upsertFriend returns is the key the gender flag is stored under,
                    // the same key isFriendMale reads with friendId.
                    AppPreferences.setFriendMale(this, FameDataAccess.upsertFriend(this, contentValues), this.manRadio.isChecked());
                } else if (type == typeAdd) {
                    // Adding never puts "_id", unlike the friend edit branch.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("name", nameEdit.getText().toString());
                    contentValues.put("uri", uri);

                    AppPreferences.setFriendMale(this, FameDataAccess.upsertFriend(this, contentValues), this.manRadio.isChecked());
                }

                // Reached for each non-empty name, whatever the mode, including type 0, where
                // nothing was saved.
                finish();
            }
        } else if (id == R.id.btn_delete) {
            // Looking the dialog up by its tag first avoids showing a second copy when one is
            // already shown; the listener is set whether the dialog was found or newly made.
            ActionDialog actionDialog = (ActionDialog) getSupportFragmentManager().findFragmentByTag(DELETE);
            if (actionDialog == null) {
                actionDialog = ActionDialog.newInstance(0, R.string.dialog_delete, R.string.delete_short, R.string.string_cancel);
                actionDialog.show(getSupportFragmentManager(), DELETE);
            }
            // The listener holds the activity only weakly, so the dialog does not keep a finished
            // activity reachable.
            actionDialog.setListener(new DeleteDialogListener(this));
        } else if (id == R.id.btn_crop) {
            startCrop();
        } else if (id == R.id.btn_woman) {
            // The gender radios only swap the placeholder, and only while uri is empty; with a
            // picture chosen they change nothing on screen. Inside this branch the uri-based
            // checks cannot match, so only the name checks and the stored user picture decide.
            if (TextUtils.isEmpty(uri)) {
                // Show the empty placeholder only when no other image applies
                boolean empty = true;

                if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.help))) {
                    empty = false;
                }
                if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.help_default_image")) {
                    empty = false;
                }

                if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.friend_man))) {
                    empty = false;
                }
                if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.friend_man")) {
                    empty = false;
                }

                if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.friend_woman))) {
                    empty = false;
                }
                if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.friend_woman")) {
                    empty = false;
                }

                // In typeEdit the stored user picture is on screen, so the placeholder must not
                // cover it.
                if (type == typeEdit && !TextUtils.isEmpty(AppPreferences.getUserUri(this))) {
                    empty = false;
                }

                if (empty) {
                    Picasso.with(this)
                            .load(R.drawable.profile_empty)
                            .tag(this)
                            .into(profileImage);
                }
            }
        } else if (id == R.id.btn_man) {
            // Mirrors the woman branch, loading profile_empty_man instead.
            if (TextUtils.isEmpty(uri)) {
                // Show the empty placeholder only when no other image applies
                boolean empty = true;

                if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.help))) {
                    empty = false;
                }
                if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.help_default_image")) {
                    empty = false;
                }

                if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.friend_man))) {
                    empty = false;
                }
                if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.friend_man")) {
                    empty = false;
                }

                if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(name) && TextUtils.equals(name, getString(R.string.friend_woman))) {
                    empty = false;
                }
                if (!TextUtils.isEmpty(uri) && TextUtils.equals(uri, "R.drawable.friend_woman")) {
                    empty = false;
                }

                if (type == typeEdit && !TextUtils.isEmpty(AppPreferences.getUserUri(this))) {
                    empty = false;
                }

                if (empty) {
                    Picasso.with(this)
                            .load(R.drawable.profile_empty_man)
                            .tag(this)
                            .into(profileImage);
                }
            }
        }
    }

    /**
     * Fragment tag of the delete dialog, also used as the saved-state key of whether it was
     * showing.
     */
    private static final String DELETE = "TAG_DELETE";
    /** Saved-state key of the picture uri, which onCreate reads back after a recreation. */
    private static final String URI = "uri";

    /**
     * Forwards the delete dialog's button click to the activity, if it is still reachable.
     */
    private static class DeleteDialogListener implements DialogInterface.OnClickListener {

        WeakReference<ProfileActivity> activityRef;

        DeleteDialogListener(ProfileActivity activity) {
            activityRef = new WeakReference<ProfileActivity>(activity);
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Null once the activity has been collected; the click is then ignored.
            ProfileActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDeleteConfirmed(dialogInterface, i);
            }
        }
    }

    /**
     * Dismisses the dialog for any button, but deletes the friend and closes the screen only for
     * the positive one.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (i == DialogInterface.BUTTON_POSITIVE) {
            ContentValues contentValues = new ContentValues();

            // With friendId -1 an empty ContentValues is passed to deleteFriend.
            if (friendId != -1) {
                contentValues.put("_id", friendId);
            }

            FameDataAccess.deleteFriend(this, contentValues);
            finish();
        }
    }

    /**
     * Runs after onCreate when the activity is recreated; if the delete dialog was showing, it is
     * found or shown again and its listener is pointed at this new instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean(DELETE, false)) {
            ActionDialog actionDialog = (ActionDialog) getSupportFragmentManager().findFragmentByTag(DELETE);
            if (actionDialog == null) {
                actionDialog = ActionDialog.newInstance(0, R.string.dialog_delete, R.string.delete_short, R.string.string_cancel);
                actionDialog.show(getSupportFragmentManager(), DELETE);
            }
            actionDialog.setListener(new DeleteDialogListener(this));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the delete dialog exists, read back in onRestoreInstanceState.
        outState.putBoolean(DELETE, getSupportFragmentManager().findFragmentByTag(DELETE) != null);
        // Read back in onCreate so a picked or cropped picture survives recreation.
        outState.putString(URI, uri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick with no data leaves uri and the picture unchanged.
        if (requestCode == pickRequestCode && data != null && data.getData() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KITKAT on, the content URI is turned into a file path when ImageLoader can
                // find one.
                uri = com.fm.util.ImageLoader.getPathFromUri(this, data.getData());
            } else {
                uri = data.getData().toString();
            }

            // When no path was found, the content URI string is kept instead; startCrop later
            // recognises it by its "content:" prefix and parses it as a URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && TextUtils.isEmpty(uri)) {
                uri = data.getData().toString();
            }

            com.fm.util.ImageLoader.loadImage(this, uri, this, 480, 480, profileImage);

            // A picked picture is always a real file or URI, never a drawable marker, so cropping
            // is offered whenever uri is non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!TextUtils.isEmpty(uri)) {
                    cropButton.setVisibility(View.VISIBLE);
                } else {
                    cropButton.setVisibility(View.GONE);
                }
            }
        }

        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            handleCropResult(data);
        }
        // The crop error is checked by result code alone, without the request code.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper.onPermissionResult(requestCode, permissions, grantResults)) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, pickRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, getString(R.string.permission_write_read), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // adView is nulled after destroy so later lifecycle calls skip it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void startCrop() {
        // Creates the output folder if needed; the result is ignored, as the folder may already
        // exist.
        new File(com.fm.app.AppConstants.appFolderPath).mkdirs();
        // A yyyyMMdd_HHmmss stamp of the current time, so two crops within the same second share
        // one file name.
        cropFileName = com.fm.util.ImageLoader.formatDate("yyyyMMdd_HHmmss", System.currentTimeMillis());

        // uri is a file-system path, or the content URI kept when no path was found for a pick.
        Uri sourceUri = uri.startsWith("content:") ? Uri.parse(uri) : Uri.fromFile(new File(uri));
        Uri cropUri = Uri.fromFile(new File(com.fm.app.AppConstants.appFolderPath, cropFileName + ".png"));
        UCrop uCrop = UCrop.of(sourceUri, cropUri);

        uCrop = uCrop.useSourceImageAspectRatio();

        UCrop.Options options = new UCrop.Options();
        // PNG at quality 100 matches the ".png" name given to the output file above.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);

        options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.SCALE);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorPrimary));

        options.setToolbarTitle(getString(R.string.string_crop_title));
        options.setCropFrameColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setCropFrameStrokeWidth(10);
        options.setFreeStyleCropEnabled(true);

        // The first argument selects the entry at index 2, counting from zero, which is "16:9", as
        // the initially chosen ratio.
        options.setAspectRatioOptions(2,
                new AspectRatio("1:1", 1, 1),
                new AspectRatio("3:4", 3, 4),
                new AspectRatio("16:9", 16, 9),
                new AspectRatio("3:2", 3, 2),
                new AspectRatio(getString(R.string.string_crop_ratio_original), 0, 0));

        uCrop = uCrop.withOptions(options);
        uCrop.start(this);
    }

    /**
     * On success the output file is scanned and uri becomes its path, so the cropped picture is
     * shown, saved by the add button and used as the source of any further crop.
     */
    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            com.fm.util.ImageLoader.scanFile(ProfileActivity.this, new File(com.fm.app.AppConstants.appFolderPath, cropFileName + ".png"));
            uri = com.fm.util.ImageLoader.getPathFromUri(this, resultUri);
            com.fm.util.ImageLoader.loadImage(this, uri, this, 480, 480, profileImage);
        } else {
            Toast.makeText(this, R.string.string_crop_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs the UCrop error and shows its message, or a generic crop error toast when no error was
     * attached.
     */
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            com.fm.app.AppLog.error(ProfileActivity.class.getSimpleName(), "handleCropError: " + cropError);
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.string_crop_error, Toast.LENGTH_SHORT).show();
        }
    }
}
