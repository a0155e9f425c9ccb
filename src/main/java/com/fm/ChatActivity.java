/*
 * Displays and edits one stored conversation. On creation it reads the chat list id and
 * comma-separated member ids from the intent and loads that list's rows from FameDataAccess into a
 * ChatAdapter shown in a RecyclerView. Each send, thumb, voice, photo, date or header action
 * writes a row first, then appends the matching ChatMessage to the adapter and scrolls to the end.
 * The writer of each new row comes from writerId, which the two tabs switch between -1 and a
 * member id. Storage permission requests record pendingAction first, so the result handler can
 * open an image picker or save a screenshot, either of the root layout or of the whole screen
 * through MediaProjection. Title, avatar image, header, theme and button options are kept per chat
 * list in AppPreferences.
 */
package com.fm;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fb.mes.android.R;
import com.fm.adapter.ChatAdapter;
import com.fm.app.AppConstants;
import com.fm.app.AppLog;
import com.fm.app.AppPreferences;
import com.fm.app.GApplication;
import com.fm.db.FameDataAccess;
import com.fm.dialog.EditDialogFragment;
import com.fm.dialog.ProgressDialogs;
import com.fm.model.ChatMessage;
import com.fm.util.ImageLoader;
import com.fm.util.PermissionHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.multiimageview.MultiImageView;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as its own click and text listener: onClick dispatches on the view id, and onTextChanged
 * keeps the send icon and capture mode in step with the input box.
 */
public class ChatActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener {

    private RecyclerView chatList;
    private ChatAdapter chatAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * -1 is the value the "me" tab sets; any other value is a member id parsed from memberIds by
     * selectNextMember. Every new row stores it as writer and uses it to choose between a chat
     * type and that type plus 100.
     */
    private int writerId = -1;
    private EmojiEditText messageInput;
    private TextView yoursTab;
    private TextView meTab;
    private ImageButton sendButton;
    private ImageButton cameraButton;
    private ImageButton galleryButton;
    private ImageButton micButton;
    private ImageButton emojiButton;
    private ImageButton backButton;
    private ImageButton plusButton;
    private ImageButton videoButton;
    private ImageButton infoButton;
    private ImageButton callButton;
    private MultiImageView memberImages;
    private TextView titleView;
    private TextView activeMessageView;
    private LinearLayout rootLayout;
    private LinearLayout targetLayout;
    private View videoDot;
    private View adDivider;
    private AdView adView;
    /**
     * Set to true when the ad finishes loading and also when it fails, so it only records that
     * loading has ended. onBackPressed ignores the back key until then.
     */
    private boolean adLoaded;
    private EmojiPopup emojiPopup;

    /**
     * Read from the "id" extra and -1 when that extra is absent. It keys every per-chat preference
     * and selects which rows loadChats queries; finish only deletes the list when it is above -1.
     */
    private int chatListId;

    /**
     * True when the comma-split memberIds has any count other than two. For example "-1,7,9" gives
     * three entries and group mode, while "-1,7" gives two entries and a one-to-one chat, where
     * selectNextMember takes the entry that is not -1.
     */
    private boolean groupMode;
    private String memberIds;
    private String chatNames;
    /**
     * Index into otherMemberIds of the member who writes when the "yours" tab is active. onClick
     * advances it and wraps it back to 0.
     */
    private int memberIndex = 0;
    /**
     * The member ids from memberIds with every "-1" entry skipped, kept in their original order.
     * The array is sized one less than the full list.
     */
    private String[] otherMemberIds;
    private String currentMemberId;

    private PermissionHelper permissions;
    /**
     * Records which action asked for storage permission, so onRequestPermissionsResult knows what
     * to do once the user answers. galleryCode and multiImageCode each get their own branch; any
     * other value, cameraCode included, leads to the screenshot path.
     */
    private int pendingAction;
    /**
     * cameraCode, galleryCode and multiImageCode are only stored in pendingAction. The final codes
     * below are the request codes passed to startActivityForResult and matched in
     * onActivityResult. The screen capture consent request uses the literal 300.
     */
    private int cameraCode = 50;
    private int galleryCode = 51;
    private int multiImageCode = 52;
    private final int pickImageCode = 100;
    private final int voiceEditCode = 102;
    private final int backgroundCode = 104;
    private final int headerCode = 106;
    private final int headerResultCode = 108;

    /**
     * Adapter position of the message whose item menu was used last. saveEditedMessage and the
     * voice edit result both write into the item at this position, so it must stay valid until
     * those calls return.
     */
    private int selectedPosition;
    private MediaProjectionManager projectionManager;
    private MediaScannerConnection scanner;
    private ScreenshotTask screenshotTask;
    boolean scrollEnabled = true;

    /**
     * Order matters here: the theme must be set before setContentView so that the inflated views
     * pick it up. The views must be bound before refreshHeader and loadChats run, because both of
     * them use the bound views and the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        permissions = new PermissionHelper(this);

        // Member ids arrive as one comma-separated string in which "-1" marks the local side. Only
        // the ids of the other members are kept for cycling the writer in group mode.
        if (getIntent() != null) {
            chatListId = getIntent().getIntExtra("id", -1);
            memberIds = getIntent().getStringExtra("memberIds");
            String[] memberIdsList = null;
            if (memberIds != null) {
                memberIdsList = memberIds.split(",");
            }
            // A null memberIds leaves memberIdsList null, so the chat is treated as one-to-one and
            // otherMemberIds stays null.
            if (memberIdsList != null && memberIdsList.length != 2) {
                groupMode = true;
                otherMemberIds = new String[memberIdsList.length - 1];
                int j = 0;
                for (int i = 0; i < memberIdsList.length; i++) {
                    if (!memberIdsList[i].equals("-1")) {
                        otherMemberIds[j] = memberIdsList[i];
                        j++;
                    }
                }
            } else {
                groupMode = false;
            }
            chatNames = getIntent().getStringExtra("names");
        }

        setContentView(R.layout.activity_chat);
        findViewById(R.id.lin_tool_bar)
                .setBackgroundColor(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));

        adDivider = findViewById(R.id.ad_divider);
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Both callbacks set adLoaded, so the back key is released once the ad either loads or
        // fails.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                AppLog.info("ChatActivity", "onAdFailedToLoad");
                adLoaded = true;
            }

            @Override
            public void onAdLoaded() {
                AppLog.info("ChatActivity", "onAdLoaded");
                adLoaded = true;
            }
        });
        adView.loadAd(adRequest);

        // bindViews creates the adapter and the header views that refreshHeader fills in, which is
        // why it has to run first.
        bindViews();
        refreshHeader();

        // Passing true makes loadChats scroll to the last row after it fills the adapter.
        loadChats(true);
        // The tutorial chain only appears while its preference flag is set; the last step of the
        // chain clears the flag.
        showChatTutorial();
        Toast.makeText(this, getString(R.string.explain_chat),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Chat color values 1 to 15 each select a matching NoActionBar style. Any other value sets no
     * style, so the activity keeps the theme it already has.
     */
    private void applyTheme() {
        int style = AppPreferences.getChatColor(this);
        if (style == 1) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (style == 2) {
            setTheme(R.style.AppTheme_NoActionBar_2);
        } else if (style == 3) {
            setTheme(R.style.AppTheme_NoActionBar_3);
        } else if (style == 4) {
            setTheme(R.style.AppTheme_NoActionBar_4);
        } else if (style == 5) {
            setTheme(R.style.AppTheme_NoActionBar_5);
        } else if (style == 6) {
            setTheme(R.style.AppTheme_NoActionBar_6);
        } else if (style == 7) {
            setTheme(R.style.AppTheme_NoActionBar_7);
        } else if (style == 8) {
            setTheme(R.style.AppTheme_NoActionBar_8);
        } else if (style == 9) {
            setTheme(R.style.AppTheme_NoActionBar_9);
        } else if (style == 10) {
            setTheme(R.style.AppTheme_NoActionBar_10);
        } else if (style == 11) {
            setTheme(R.style.AppTheme_NoActionBar_11);
        } else if (style == 12) {
            setTheme(R.style.AppTheme_NoActionBar_12);
        } else if (style == 13) {
            setTheme(R.style.AppTheme_NoActionBar_13);
        } else if (style == 14) {
            setTheme(R.style.AppTheme_NoActionBar_14);
        } else if (style == 15) {
            setTheme(R.style.AppTheme_NoActionBar_15);
        }
    }

    /**
     * Fills the toolbar from the intent and from preferences. A stored title prefix wins over
     * chatNames: with names "Ann, Bob" and a saved prefix "Team", the title reads "Team". With no
     * saved prefix it reads "Ann, Bob".
     */
    private void refreshHeader() {
        // The projection manager is only obtained on API 21 and above. Later code reads it only
        // when the SDK check and the hide-bar preference both lead to the MediaProjection path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(chatNames))
            titleView.setText(chatNames);

        if (!TextUtils.isEmpty(AppPreferences.getChatTitlePrefix(this, chatListId)))
            titleView.setText(AppPreferences.getChatTitlePrefix(this, chatListId));

        // The green video dot is only considered while the active-status line is shown. When the
        // active option is off, the dot keeps whatever visibility it had before.
        if (AppPreferences.isActiveOption(this)) {
            activeMessageView.setVisibility(View.VISIBLE);
            activeMessageView.setText(AppPreferences.getActiveOptionMessage(this));

            if (AppPreferences.isGreenDotVideo(this)) {
                videoDot.setVisibility(View.VISIBLE);
            } else {
                videoDot.setVisibility(View.GONE);
            }
        } else {
            activeMessageView.setVisibility(View.GONE);
        }
        // The avatars are refreshed before the top image is hidden or shown, so the images are
        // loaded even when the view ends up gone.
        refreshAvatars();

        if (AppPreferences.isHideTopProfileImage(this)) {
            memberImages.setVisibility(View.GONE);
        } else {
            memberImages.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up every view and attaches its listener. It also builds the adapter and the emoji
     * popup, so both stay null until this has run.
     */
    private void bindViews() {
        yoursTab = (TextView) findViewById(R.id.tv_yours);
        yoursTab.setOnClickListener(this);

        meTab = (TextView) findViewById(R.id.tv_i);
        meTab.setOnClickListener(this);
        meTab.setBackgroundColor(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));

        messageInput = (EmojiEditText) findViewById(R.id.editText);
        messageInput.addTextChangedListener(this);

        rootLayout = (LinearLayout) findViewById(R.id.rootView);
        targetLayout = (LinearLayout) findViewById(R.id.lin_target);

        try {
            // The first child of the content frame is watched for layout changes so the code can
            // tell when the soft keyboard opens or closes.
            final View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (content != null) {
                content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // In dp; the API 21+ threshold adds 48 dp on top of this base value.
                    final int baseHeight = 100;
                    final int threshold = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? baseHeight + 48 : baseHeight;
                    final Rect r = new Rect();
                    // Remembers the last state that was acted on, so the body only runs when the
                    // keyboard state actually changes.
                    boolean keyboardOpen = false;

                    @Override
                    public void onGlobalLayout() {
                        boolean keyboardShown = true;
                        // The threshold is 148 dp on API 21+ and 100 dp before that. At density
                        // 2.0 that is 296 px. A 1920 px root view over a 1500 px visible frame
                        // differs by 420 px, which counts as the keyboard being open.
                        int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, threshold, content.getResources().getDisplayMetrics());
                        content.getWindowVisibleDisplayFrame(r);
                        // the keyboard counts as shown once the visible frame shrinks by at least the threshold
                        if (content.getRootView().getHeight() - (r.bottom - r.top) < thresholdPx) {
                            keyboardShown = false;
                        }
                        AppLog.debug("ChatActivity", "isShown " + keyboardShown + " alreadyOpen:" + keyboardOpen);
                        // Global layout fires on every layout pass. Returning when the state is
                        // unchanged avoids scrolling again and toggling the buttons each time.
                        if (keyboardShown == keyboardOpen) {
                            AppLog.info("Keyboard state", "Ignoring global layout change...");
                            return;
                        }
                        keyboardOpen = keyboardShown;
                        if (keyboardShown) {
                            // While an edit dialog is open (editing is true), opening the keyboard
                            // does not scroll the list to the end.
                            if (chatAdapter.getItemCount() > 0 && !editing) {
                                layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                            }
                            // With the always-show preference off, the camera, gallery and mic
                            // buttons hide while the keyboard is up, leaving more room for the
                            // input box.
                            if (!AppPreferences.isAlwaysShowAllButton(ChatActivity.this)) {
                                cameraButton.setVisibility(View.GONE);
                                galleryButton.setVisibility(View.GONE);
                                micButton.setVisibility(View.GONE);
                            }
                            return;
                        }
                        // Reached only when the keyboard has just closed; the three media buttons
                        // are shown again whatever the preference says.
                        cameraButton.setVisibility(View.VISIBLE);
                        galleryButton.setVisibility(View.VISIBLE);
                        micButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        memberImages = (MultiImageView) findViewById(R.id.multi_image);
        // Tapping the group image requests storage permission with multiImageCode. When permission
        // is granted, the result handler opens a picker under backgroundCode, and the picked path
        // becomes this chat's avatar image.
        memberImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(ChatActivity.this, getString(R.string.toast_chat_image_warning),
                        Toast.LENGTH_LONG).show();
                pendingAction = multiImageCode;
                permissions.request(AppConstants.storagePermissions);
            }
        });

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the title editor prefilled with the stored prefix, or with an empty string
                // when none is stored.
                showTitleDialog(AppPreferences.getChatTitlePrefix(ChatActivity.this, chatListId));
            }
        });

        activeMessageView = (TextView) findViewById(R.id.tv_active_message);

        callButton = (ImageButton) findViewById(R.id.btn_call);
        callButton.setOnClickListener(this);

        videoButton = (ImageButton) findViewById(R.id.btn_video);
        videoButton.setOnClickListener(this);
        videoDot = findViewById(R.id.view_video_dot);

        infoButton = (ImageButton) findViewById(R.id.btn_info);
        infoButton.setOnClickListener(this);

        plusButton = (ImageButton) findViewById(R.id.btn_plus);
        plusButton.setColorFilter(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));
        plusButton.setOnClickListener(this);
        // The menu is rebuilt on each long press, so the header item's label always reflects the
        // preference at that moment. A plain click on the plus button also opens it through
        // performLongClick.
        plusButton.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                menu.add(0, 0, 0, R.string.add_date).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                // The date row uses writer -2 and type 1001, and its text is the
                                // current date text from ImageLoader. Unlike the message rows, no
                                // no_read_members value is written, although the in-memory
                                // ChatMessage still gets memberIds.
                                ContentValues values = new ContentValues();
                                values.put("chatlist_id", chatListId);
                                String message = ImageLoader.getDateText(ChatActivity.this);
                                values.put("chat", message);
                                values.put("writer", -2);
                                values.put("time", System.currentTimeMillis());
                                values.put("chat_type", 1001);
                                int insertId = FameDataAccess.upsertChat(ChatActivity.this, values);

                                // This follows the same append, notify and scroll steps that every
                                // new row uses, so that what is on screen matches the stored row.
                                chatAdapter.addItem(new ChatMessage(insertId, chatListId, message, 1001, -2,
                                        memberIds, System.currentTimeMillis(), false));
                                chatAdapter.notifyItemChanged(chatAdapter.getItemCount());
                                scrollToIndex(chatAdapter.getItemCount());
                                if (chatAdapter.getItemCount() > 0) {
                                    layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                                }
                                showDateToast();
                                break;
                        }
                        return false;
                    }
                });
                menu.add(0, 1, 0, R.string.change_capture_mode).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 1:
                                        // The mode is flipped first and then applied. captureMode
                                        // has only two values, so two selections bring the input
                                        // strip and the ad back.
                                        toggleCaptureMode();
                                        updateCaptureVisibility();
                                        break;
                                }
                                return false;
                            }
                        }
                );
                menu.add(0, 2, 0, R.string.send_photo).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 2:
                                        // Reuses the gallery button's click handling, so the same
                                        // permission request and picker run.
                                        galleryButton.performClick();
                                        break;
                                }
                                return false;
                            }
                        }
                );
                menu.add(0, 4, 0, R.string.send_voice).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 4:
                                        micButton.performClick();
                                        break;
                                }
                                return false;
                            }
                        }
                );
                menu.add(0, 3, 0, R.string.always_show_allbutton).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 3:
                                        // The preference is flipped and read back, and the button
                                        // visibility then follows the new value straight away
                                        // instead of waiting for the next keyboard change.
                                        AppPreferences.setAlwaysShowAllButton(ChatActivity.this,
                                                !AppPreferences.isAlwaysShowAllButton(ChatActivity.this));
                                        if (!AppPreferences.isAlwaysShowAllButton(ChatActivity.this)) {
                                            cameraButton.setVisibility(View.GONE);
                                            galleryButton.setVisibility(View.GONE);
                                            micButton.setVisibility(View.GONE);
                                            break;
                                        }
                                        cameraButton.setVisibility(View.VISIBLE);
                                        galleryButton.setVisibility(View.VISIBLE);
                                        micButton.setVisibility(View.VISIBLE);
                                        break;
                                }
                                return false;
                            }
                        }
                );
                menu.add(0,
                        5,
                        0,
                        AppPreferences.isChatHeaderAddPrefix(ChatActivity.this, chatListId) ?
                                R.string.hide_header : R.string.add_header
                ).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case 5:
                                        // Removing the header assumes it is the item at index 0,
                                        // which is where loadChats and the headerCode result put
                                        // the placeholder.
                                        if (AppPreferences.isChatHeaderAddPrefix(ChatActivity.this, chatListId)) {
                                            AppPreferences.setChatHeaderAddPrefix(ChatActivity.this, chatListId, false);
                                            chatAdapter.setHasHeader(false);
                                            chatAdapter.removeItem(0);
                                            chatAdapter.notifyDataSetChanged();
                                        } else {
                                            // Turning the header on goes through
                                            // ChatHeaderActivity. On return, the headerCode branch
                                            // inserts the placeholder only if that activity set
                                            // the preference.
                                            Intent intent = new Intent(ChatActivity.this, ChatHeaderActivity.class);
                                            intent.putExtra("id", chatListId);
                                            intent.putExtra("memberIds", memberIds);
                                            startActivityForResult(intent, headerCode);
                                        }
                                        break;
                                }
                                return false;
                            }
                        });
            }
        });

        cameraButton = (ImageButton) findViewById(R.id.btn_camera);
        cameraButton.setColorFilter(ContextCompat.getColor(this, R.color.nero_100_9e9e9e));
        cameraButton.setOnClickListener(this);

        galleryButton = (ImageButton) findViewById(R.id.btn_gallery);
        galleryButton.setColorFilter(ContextCompat.getColor(this, R.color.nero_100_9e9e9e));
        galleryButton.setOnClickListener(this);

        micButton = (ImageButton) findViewById(R.id.btn_mic);
        micButton.setColorFilter(ContextCompat.getColor(this, R.color.nero_100_9e9e9e));
        micButton.setOnClickListener(this);

        emojiButton = (ImageButton) findViewById(R.id.btn_emoji);
        emojiButton.setOnClickListener(this);
        emojiButton.setColorFilter(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));

        sendButton = (ImageButton) findViewById(R.id.btn_thumb_or_send);
        sendButton.setOnClickListener(this);
        sendButton.setColorFilter(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));

        chatList = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        chatList.setLayoutManager(layoutManager);
        // The adapter is given the chat id and the member ids before any items are loaded. The
        // header flag is also set before the placeholder item from loadChats arrives.
        chatAdapter = new ChatAdapter(this);
        chatAdapter.setChatId(chatListId);
        chatAdapter.setMemberIds(memberIds);

        if (AppPreferences.isChatHeaderAddPrefix(this, chatListId)) {
            chatAdapter.setHasHeader(true);
        }

        chatAdapter.setItemClickListener(this);
        // Menu item ids map to actions: 0 edits, 1 deletes and 2 toggles the circle image. The
        // position is saved in selectedPosition first, because the edit dialog and the voice
        // editor report back later and write to that position.
        chatAdapter.setMenuListener(new ChatAdapter.MenuActionListener() {
            @Override
            public boolean onMenuAction(MenuItem menuItem, int pos) {
                int itemId = menuItem.getItemId();
                selectedPosition = pos;
                ChatMessage message = chatAdapter.getItem(pos);
                switch (itemId) {
                    case 0:
                        // edit
                        if (message.isMine()) {
                            // Voice rows keep their state in the text itself. After "fame_voice_"
                            // is removed, the rest is split on "_": "fame_voice_play_0_0:10" gives
                            // "play", "0" and "0:10", so isPlay is true, progress is 0 and time is
                            // "0:10".
                            if (!TextUtils.isEmpty(message.text) && message.text.startsWith("fame_voice_")) {
                                Intent intent = new Intent(ChatActivity.this, EditVoiceActivity.class);
                                String[] songInfo = message.text.replace("fame_voice_", "").split("_");
                                boolean isPlay = false;
                                if (songInfo[0].equalsIgnoreCase("play")) {
                                    isPlay = true;
                                }
                                int progress = Integer.valueOf(songInfo[1]);
                                String time = songInfo[2];
                                intent.putExtra("EXTRA_NAME_CHATID", message.chatId);
                                intent.putExtra("EXTRA_NAME_ISPLAY", isPlay);
                                intent.putExtra("EXTRA_NAME_PROGRESS", progress);
                                intent.putExtra("EXTRA_NAME_TIME", time);
                                startActivityForResult(intent, voiceEditCode);
                            } else {
                                showEditDialog(message);
                            }
                        } else if (message.type == 1004) {
                            Intent intent = new Intent(ChatActivity.this, ChatHeaderActivity.class);
                            intent.putExtra("id", chatListId);
                            intent.putExtra("memberIds", memberIds);
                            startActivityForResult(intent, headerResultCode);
                        } else {
                            showEditDialog(message);
                        }
                        break;
                    case 1:
                        // delete
                        if (message.type == 1004) {
                            AppPreferences.setChatHeaderAddPrefix(ChatActivity.this, chatListId, false);
                            chatAdapter.setHasHeader(false);
                            chatAdapter.removeItem(0);
                            chatAdapter.notifyDataSetChanged();
                        } else {
                            deleteMessage(message, pos);
                        }
                        break;
                    case 2:
                        // toggle circle image
                        toggleCircleImage(message, pos);
                        break;
                }
                return false;
            }
        });
        chatList.setAdapter(chatAdapter);
        // The popup is anchored to the root layout and types into messageInput. onClick toggles it
        // only when it is not null.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootLayout).build(messageInput);
    }

    private void showDateToast() {
        Toast.makeText(this, getString(R.string.toast_date), Toast.LENGTH_SHORT).show();
    }

    /**
     * Two-state capture mode: when it is on, the input strip and the ad are hidden so the screen
     * shows only the conversation. Any text change sets it back to off.
     */
    int captureMode = 0;
    final int modeOff = 0;
    final int modeOn = 1;


    private void toggleCaptureMode() {
        if (captureMode == modeOff) {
            captureMode = modeOn;
        } else if (captureMode == modeOn) {
            captureMode = modeOff;
        }
    }

    /**
     * When capture mode turns off, the ad is resumed only if it had been hidden. This keeps resume
     * from being called again when the mode is applied while it is already off, as happens on
     * every keystroke.
     */
    private void updateCaptureVisibility() {
        if (captureMode == modeOff) {
            targetLayout.setVisibility(View.VISIBLE);
            if (adView != null) {
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);
                    adDivider.setVisibility(View.VISIBLE);
                    adView.resume();
                }
            }
        } else if (captureMode == modeOn) {
            targetLayout.setVisibility(View.GONE);
            if (adView != null) {
                adView.pause();
                adView.setVisibility(View.GONE);
                adDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True while the edit-message dialog is open. The keyboard listener reads it to avoid
     * scrolling, and the dialog listener sets it back to false when the dialog closes.
     */
    boolean editing;

    /**
     * Checking the fragment tag first keeps repeated taps from stacking several edit dialogs.
     */
    private void showEditDialog(ChatMessage message) {
        if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_EDIT") == null) {
            EditDialogFragment dialog = EditDialogFragment.newInstance(
                    R.string.edit, message.text, 0, 1, R.string.string_confirm, R.string.string_cancel);
            dialog.setResultListener(new MessageDialogListener(this));
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_EDIT");
            editing = true;
        }
    }

    /**
     * The two extra true arguments separate this call from the message editor's. The title editor
     * uses its own tag, so both dialogs can be open at once.
     */
    private void showTitleDialog(String title) {
        if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_EDIT_TITLE") == null) {
            EditDialogFragment dialog = EditDialogFragment.newInstance(
                    R.string.edit,
                    TextUtils.isEmpty(title) ? "" : title,
                    0,
                    1,
                    R.string.string_confirm,
                    R.string.string_cancel,
                    true,
                    true
            );
            dialog.setResultListener(new TitleDialogListener(this));
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_EDIT_TITLE");
        }
    }

    /**
     * The row is deleted from the database before the adapter item is removed, using the message's
     * chatId. The removal is announced at the same position, so the list animates it.
     */
    private void deleteMessage(ChatMessage message, int pos) {
        FameDataAccess.deleteChat(this, message.chatId);
        chatAdapter.removeItem(pos);
        chatAdapter.notifyItemRemoved(pos);
    }

    /**
     * The stored value is the opposite of the message's current flag, written as 1 or 0 to match
     * the "== 1" check in loadChats. The adapter item is then flipped in memory so it matches
     * without a reload.
     */
    private void toggleCircleImage(ChatMessage message, int pos) {
        ContentValues values = new ContentValues();
        values.put("chat_id", message.chatId);
        values.put("circle_image", message.circleImage ? 0 : 1);
        FameDataAccess.upsertChat(this, values);

        chatAdapter.getItem(pos).circleImage = !chatAdapter.getItem(pos).circleImage;
        chatAdapter.notifyItemChanged(pos);
        scrollToIndex(chatAdapter.getItemCount());
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass call and resumed after it, which matches the
        // order of the activity lifecycle.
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

    @Override
    protected void onDestroy() {
        AppLog.info("ChatActivity", "onDestroy");
        // The ad is destroyed and the field cleared. Later null checks on adView, such as the one
        // in updateCaptureVisibility, then skip it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // The capture thread, if one was started, ends with the screen.
        if (captureHandler != null) {
            captureHandler.getLooper().quitSafely();
            captureHandler = null;
        }
        super.onDestroy();
    }

    /**
     * A blank or whitespace-only entry shows a toast and returns false, so the caller keeps the
     * dialog open. Otherwise the trimmed text goes into both the adapter item and the row keyed by
     * chat_id, and time is set to now.
     */
    private boolean saveEditedMessage(String message) {
        if (TextUtils.isEmpty(message.trim())) {
            Toast.makeText(this, getString(R.string.toast_message), Toast.LENGTH_LONG).show();
            return false;
        }
        ChatMessage chatMessage = chatAdapter.getItem(selectedPosition);
        chatMessage.text = message.trim();
        ContentValues values = new ContentValues();
        values.put("chat_id", chatMessage.chatId);
        values.put("chat", message.trim());
        values.put("time", System.currentTimeMillis());
        FameDataAccess.upsertChat(this, values);
        return true;
    }

    /**
     * Always returns true, so the title dialog closes after every confirm, even when the title is
     * empty.
     */
    private boolean saveTitle(String title) {
        AppPreferences.setChatTitlePrefix(this, chatListId, title);
        return true;
    }

    /**
     * When the header preference is set, the header placeholder is added first, so it sits at
     * index 0 ahead of the stored rows. If the cursor is null, the adapter keeps its old items and
     * no scroll happens.
     */
    private void loadChats(boolean scrollToEnd) {
        Cursor c = FameDataAccess.queryChatsOfList(this, chatListId);
        ArrayList<ChatMessage> messages = new ArrayList<>();

        if (AppPreferences.isChatHeaderAddPrefix(this, chatListId)) {
            messages.add(new ChatMessage(1004));
        }

        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    // The loop counts rows with getCount and moves with moveToNext, so the rows
                    // reach the list in the order the query returns them.
                    for (int i = 0; i < c.getCount(); i++) {
                        int chatId = c.getInt(c.getColumnIndexOrThrow("chat_id"));
                        int chatListId = c.getInt(c.getColumnIndexOrThrow("chatlist_id"));
                        String chat = c.getString(c.getColumnIndexOrThrow("chat"));
                        int chatType = c.getInt(c.getColumnIndexOrThrow("chat_type"));
                        int writer = c.getInt(c.getColumnIndexOrThrow("writer"));
                        String noReadMembers = c.getString(c.getColumnIndexOrThrow("no_read_members"));
                        long time = c.getLong(c.getColumnIndexOrThrow("time"));
                        // circle_image is stored as an integer, and only the value 1 counts as
                        // true.
                        boolean circleImage = c.getInt(c.getColumnIndexOrThrow("circle_image")) == 1;
                        messages.add(new ChatMessage(
                                chatId, chatListId, chat, chatType, writer, noReadMembers, time, circleImage));
                        AppLog.debug("ChatActivity", "cursor chatId:" + chatId + ", chatListId:" + chatListId +
                                ", chat:" + chat + ", chatType:" + chatType + ", writer:" + writer +
                                ", noReadMembers:" + noReadMembers + ", time:" + time +
                                ", circleImage:" + circleImage);
                        c.moveToNext();
                    }
                }
            }
            // The adapter is replaced and refreshed even when the cursor has no rows. In that case
            // it ends up holding only the header placeholder, or nothing at all.
            chatAdapter.setItems(messages);
            chatAdapter.notifyDataSetChanged();
            c.close();
            if (scrollToEnd && chatAdapter.getItemCount() > 0) {
                layoutManager.scrollToPosition((chatAdapter.getItemCount() - 1));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * The same button sends text when the box has something in it, and otherwise sends a thumb
     * row. The icon is swapped to match, and the theme tint is applied again after each swap.
     */
    private void updateSendButton() {
        if (messageInput.getText().length() > 0) {
            sendButton.setImageResource(R.drawable.chat_send);
            sendButton.setColorFilter(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));
        } else {
            sendButton.setImageResource(R.drawable.chat_thumb);
            sendButton.setColorFilter(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Every edit of the input resets capture mode to off, so the input strip and the ad come
        // back as soon as the user types.
        updateSendButton();
        captureMode = modeOff;
        updateCaptureVisibility();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The tab backgrounds are swapped to show which side is writing, then the writer id is
        // updated.
        if (id == R.id.tv_yours) {
            yoursTab.setBackgroundColor(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));
            meTab.setBackgroundResource(R.drawable.drawable_btn_chat_not_select);

            // In group mode the index only advances when "yours" was already active (writerId is
            // not -1), so the first tap after "me" keeps the current member. With three other
            // members and memberIndex at 2, the next tap wraps it to 0.
            if (groupMode) {
                if (writerId != -1) {
                    if (otherMemberIds != null) {
                        if (otherMemberIds.length == memberIndex + 1) {
                            memberIndex = 0;
                        } else {
                            memberIndex++;
                        }
                    }
                }
            }
            selectNextMember();
        } else if (id == R.id.tv_i) {
            yoursTab.setBackgroundResource(R.drawable.drawable_btn_chat_not_select);
            meTab.setBackgroundColor(ContextCompat.getColor(this, ImageLoader.getThemeColor(this)));
            writerId = -1;
        } else if (id == R.id.btn_thumb_or_send) {
            // Text rows use type 1 for the local writer and 101 for another member, and mark all
            // memberIds as unread.
            if (messageInput.getText().toString().length() > 0) {
                ContentValues values = new ContentValues();
                values.put("chatlist_id", chatListId);
                values.put("chat", messageInput.getText().toString());
                values.put("writer", writerId);
                values.put("no_read_members", memberIds);
                values.put("time", System.currentTimeMillis());
                values.put("chat_type", writerId == -1 ? 1 : 101);
                int insertId = FameDataAccess.upsertChat(this, values);

                chatAdapter.addItem(new ChatMessage(
                        insertId, chatListId, messageInput.getText().toString(),
                        writerId == -1 ? 1 : 101, writerId, memberIds, System.currentTimeMillis(), false));
                chatAdapter.notifyItemChanged(chatAdapter.getItemCount());
                scrollToIndex(chatAdapter.getItemCount());
                if (chatAdapter.getItemCount() > 0) {
                    layoutManager.scrollToPosition((chatAdapter.getItemCount() - 1));
                }

                // updateLastMessage reads the input box, so it must run before the box is cleared.
                // Otherwise the chat list would store an empty last message.
                updateLastMessage();
                messageInput.setText("");
                messageInput.setSelection(0);
            } else {
                // An empty box sends a thumb row with fixed text "thumb_blah_blah" and type 6 or
                // 106. updateLastMessage then stores the still-empty input as the last message.
                ContentValues values = new ContentValues();
                values.put("chatlist_id", chatListId);
                values.put("chat", "thumb_blah_blah");
                values.put("writer", writerId);
                values.put("no_read_members", memberIds);
                values.put("time", System.currentTimeMillis());
                values.put("chat_type", writerId == -1 ? 6 : 106);
                int insertId = FameDataAccess.upsertChat(this, values);

                chatAdapter.addItem(new ChatMessage(insertId, chatListId, "thumb_blah_blah",
                        writerId == -1 ? 6 : 106, writerId, memberIds, System.currentTimeMillis(), false));
                chatAdapter.notifyItemChanged(chatAdapter.getItemCount());
                scrollToIndex(chatAdapter.getItemCount());
                if (chatAdapter.getItemCount() > 0) {
                    layoutManager.scrollToPosition((chatAdapter.getItemCount() - 1));
                }

                updateLastMessage();
            }
        } else if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_call || id == R.id.btn_video || id == R.id.btn_info) {
            Toast.makeText(this, getString(R.string.toast_message_ready_to_service), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.btn_plus) {
            // A plain click on plus opens the same context menu as a long press.
            plusButton.performLongClick();
        } else if (id == R.id.btn_camera) {
            // Camera and gallery both ask for the same storage permissions. Only pendingAction
            // tells the result handler which one was pressed.
            pendingAction = cameraCode;
            permissions.request(AppConstants.storagePermissions);
        } else if (id == R.id.btn_gallery) {
            pendingAction = galleryCode;
            permissions.request(AppConstants.storagePermissions);
        } else if (id == R.id.btn_mic) {
            // The mic button does not record anything: it inserts a voice row with the default
            // text "fame_voice_play_0_0:10", type 5 or 105, which the edit menu can later parse
            // and change.
            ContentValues values = new ContentValues();
            values.put("chatlist_id", chatListId);
            values.put("chat", "fame_voice_play_0_0:10");
            values.put("writer", writerId);
            values.put("no_read_members", memberIds);
            values.put("time", System.currentTimeMillis());
            values.put("chat_type", writerId == -1 ? 5 : 105);
            int insertId = FameDataAccess.upsertChat(this, values);

            chatAdapter.addItem(new ChatMessage(insertId, chatListId, "fame_voice_play_0_0:10",
                    writerId == -1 ? 5 : 105, writerId, memberIds, System.currentTimeMillis(), false));
            chatAdapter.notifyItemChanged(chatAdapter.getItemCount());
            scrollToIndex(chatAdapter.getItemCount());
            if (chatAdapter.getItemCount() > 0) {
                layoutManager.scrollToPosition((chatAdapter.getItemCount() - 1));
            }

            updateLastMessage();
        } else if (id == R.id.btn_emoji) {
            // The toast appears with every toggle, whether the popup opens or closes.
            if (emojiPopup != null) {
                emojiPopup.toggle();
                Toast.makeText(this, getString(R.string.toast_emoji_button),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * last_message takes the current input text and last_time takes now, both written to the chat
     * list row for chatListId.
     */
    private void updateLastMessage() {
        ContentValues values = new ContentValues();
        values.put("chatlist_id", chatListId);
        values.put("last_message", messageInput.getText().toString());
        values.put("last_time", System.currentTimeMillis());
        FameDataAccess.upsertChatList(this, values);
    }

    /**
     * In a one-to-one chat it scans both entries and keeps the one that is not -1; if neither is
     * -1, the later one wins. In group mode it takes otherMemberIds at memberIndex and puts that
     * friend's name on the tab.
     */
    private void selectNextMember() {
        if (!groupMode) {
            if (memberIds.contains(",")) {
                String[] memberIdsList = memberIds.split(",");
                if (memberIdsList.length > 0) {
                    if (memberIdsList.length == 2) {
                        for (int i = 0; i < memberIdsList.length; i++) {
                            if (Integer.valueOf(memberIdsList[i]) != -1) {
                                writerId = Integer.valueOf(memberIdsList[i]);
                            }
                        }
                    }
                }
            }
        } else {
            writerId = Integer.valueOf(otherMemberIds[memberIndex]);
            yoursTab.setText(FameDataAccess.getFriendName(this, writerId));
        }
    }

    @Override
    public void finish() {
        // A chat list whose adapter is empty is deleted on exit, and any error in doing so is
        // swallowed. The header placeholder counts as an item, so a list that holds only a header
        // is kept.
        if (chatAdapter != null && chatAdapter.getItemCount() == 0 && chatListId > -1)
            try {
                FameDataAccess.deleteChatList(GApplication.getInstance(), chatListId);
            } catch (Exception e) {
            }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the ad has either loaded or failed, since both callbacks set
        // adLoaded.
        if (adLoaded) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper returns whether the request was granted. pendingAction, set before the
        // request was made, then decides which of the branches below runs.
        boolean isGranted = this.permissions.onPermissionResult(requestCode, permissions, grantResults);

        // The gallery branch picks an image under pickImageCode, and its result becomes a photo
        // message.
        if (pendingAction == galleryCode) {
            if (!isGranted) {
                Toast.makeText(this, getString(R.string.permission_write_read), Toast.LENGTH_LONG).show();
            } else {
                try {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(i, pickImageCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (this.pendingAction == multiImageCode) {
            if (!isGranted) {
                Toast.makeText(this, getString(R.string.permission_write_read), Toast.LENGTH_LONG).show();
            } else {
                try {
                    Intent backgroundIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    backgroundIntent.setType("image/*");
                    startActivityForResult(backgroundIntent, backgroundCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (!isGranted) {
            Toast.makeText(this, getString(R.string.permission_write_read_capture), Toast.LENGTH_LONG).show();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || AppPreferences.isHideBarScreenCapture(this)) {
            setProgressVisible(true);
            // A task that is still running is cancelled before a new one takes the field.
            if (screenshotTask != null) {
                screenshotTask.cancel(true);
            }
            screenshotTask = new ScreenshotTask();
            screenshotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 300);
        }
    }

    /**
     * Shows or hides the shared progress dialog through this activity's fragment manager. The
     * capture paths later hide it with the no-argument call.
     */
    protected void setProgressVisible(boolean visible) {
        if (getSupportFragmentManager() != null) {
            if (visible) {
                ProgressDialogs.show(getSupportFragmentManager(), true, null);
            } else {
                ProgressDialogs.hide(getSupportFragmentManager());
            }
        }
    }

    /**
     * Produces a name such as yyyyMMdd_HHmmss in local time, so saved files sort by when they were
     * taken, down to the second.
     */
    public String createFileTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).
                format(new Date(System.currentTimeMillis()));
    }

    /**
     * Each call opens a new scanner connection and stores it in the field. The client then scans
     * the file once connected and disconnects when the scan completes.
     */
    public void scanFile(String fileName) {
        scanner = new MediaScannerConnection(this, new MediaScanClient(fileName));
        scanner.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 300 is the request code used for the screen capture consent screen.
        if (requestCode == 300) {
            // If the consent screen is declined, nothing happens.
            if (resultCode == RESULT_OK) {
                startScreenCapture(resultCode, data);
            }
        } else if (requestCode == pickImageCode) {
            if (data != null) {
                if (data.getData() != null) {
                    ContentValues values = new ContentValues();
                    values.put("chatlist_id", chatListId);
                    String picturePath;
                    // On API 19 and above the picked URI is resolved to a file path. If that path
                    // comes back empty, the URI string is used instead, so the row always has
                    // something after the "fame_image_" prefix.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        picturePath = ImageLoader.getPathFromUri(this, data.getData());
                    } else {
                        picturePath = data.getData().toString();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if (TextUtils.isEmpty(picturePath)) {
                            picturePath = data.getData().toString();
                        }
                    }
                    values.put("chat", "fame_image_" + picturePath);
                    values.put("writer", writerId);
                    values.put("no_read_members", memberIds);
                    values.put("time", System.currentTimeMillis());
                    // Photo rows use type 2 for the local writer and 102 for another member. The
                    // path sits inside the text column rather than in a separate field.
                    values.put("chat_type", writerId == -1 ? 2 : 102);
                    int insertId = FameDataAccess.upsertChat(this, values);

                    chatAdapter.addItem(new ChatMessage(insertId, chatListId, "fame_image_" + picturePath,
                            writerId == -1 ? 2 : 102, writerId, memberIds, System.currentTimeMillis(), false));
                    chatAdapter.notifyItemChanged(chatAdapter.getItemCount());
                    scrollToIndex(chatAdapter.getItemCount());
                    if (chatAdapter.getItemCount() > 0) {
                        layoutManager.scrollToPosition((chatAdapter.getItemCount() - 1));
                    }

                    updateLastMessage();
                }
            }
        } else if (requestCode == voiceEditCode) {
            if (resultCode == RESULT_OK) {
                // The voice editor's "result" extra replaces the text of the item at
                // selectedPosition, which was set when the edit menu opened.
                chatAdapter.getItem(selectedPosition).text = data.getStringExtra("result");
                chatAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == backgroundCode) {
            // Cancelling the picker or returning no URI stores an empty image prefix.
            // refreshAvatars then falls back to the member pictures.
            if (data != null) {
                if (data.getData() != null) {
                    String path = ImageLoader.getPathFromUri(this, data.getData());
                    AppPreferences.setChatImagePrefix(this, chatListId, path);
                    refreshAvatars();
                } else {
                    AppPreferences.setChatImagePrefix(this, chatListId, "");
                    refreshAvatars();
                }
            } else {
                AppPreferences.setChatImagePrefix(this, chatListId, "");
                refreshAvatars();
            }
        } else if (requestCode == headerCode) {
            // The placeholder is only inserted when ChatHeaderActivity left the header preference
            // on; it goes in at index 0 to match loadChats.
            if (AppPreferences.isChatHeaderAddPrefix(this, chatListId)) {
                chatAdapter.setHasHeader(true);
                chatAdapter.insertItem(new ChatMessage(1004), 0);
                chatAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == headerResultCode) {
            // The header screen was opened from the placeholder at index 0, so only that position
            // is rebound.
            if (chatAdapter.getItemCount() > 0) {
                chatAdapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * With no custom image stored, up to four member pictures are shown, skipping "-1". Otherwise
     * the one stored image is loaded. Each member processed also becomes the adapter's contact id,
     * so the last one handled is the one left set.
     */
    private void refreshAvatars() {
        if (TextUtils.isEmpty(AppPreferences.getChatImagePrefix(this, chatListId))) {
            if (!TextUtils.isEmpty(memberIds)) {
                if (memberIds.contains(",")) {
                    String[] memberIdsList = memberIds.split(",");
                    // At most four pictures are added. A remote load counts against this limit
                    // when it is started, even though its bitmap arrives later or may never
                    // arrive.
                    int imageCount = 4;
                    // The view is cleared first so that refreshing again, for example after a new
                    // avatar is picked, does not add images on top of the old ones.
                    memberImages.clear();
                    for (String id : memberIdsList) {
                        if (!id.equals("-1")) {
                            if (imageCount > 0) {
                                currentMemberId = id;
                                chatAdapter.setContactId(currentMemberId);
                                chatAdapter.setGroupMode(groupMode);
                                String url;
                                try {
                                    url = FameDataAccess.getFriendUri(this, Integer.valueOf(id));
                                    // These stored strings name bundled drawables, not real
                                    // locations, and each maps to its resource below. An empty url
                                    // falls through to a default picture chosen by isFriendMale.
                                    if (TextUtils.isEmpty(url) || !url.equals("R.drawable.help_default_image")) {
                                        if (TextUtils.isEmpty(url) || !url.equals("R.drawable.friend_man")) {
                                            if (TextUtils.isEmpty(url) || !url.equals("R.drawable.friend_woman")) {
                                                if (!TextUtils.isEmpty(url)) {
                                                    // Loaded at 138 by 138 and added to the view when
                                                    // the bitmap arrives. A failed load adds nothing, so
                                                    // fewer than four images can show.
                                                    ImageLoader.loadImage(
                                                            this,
                                                            FameDataAccess.getFriendUri(this, Integer.valueOf(id)),
                                                            this,
                                                            138,
                                                            138,
                                                            new Target() {
                                                                @Override
                                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                    memberImages.addImage(bitmap);
                                                                }

                                                                @Override
                                                                public void onBitmapFailed(Drawable errorDrawable) {

                                                                }

                                                                @Override
                                                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                                }
                                                            }
                                                    );
                                                    imageCount--;
                                                } else if (TextUtils.isEmpty(url)) {
                                                    memberImages.addImage(BitmapFactory.decodeResource(getResources(),
                                                            AppPreferences.isFriendMale(this, Integer.valueOf(id)) ?
                                                                    R.drawable.profile_empty_man :
                                                                    R.drawable.profile_empty));
                                                    imageCount--;
                                                }
                                            } else {
                                                memberImages.addImage(BitmapFactory.decodeResource(getResources(), R.drawable.friend_woman));
                                                imageCount--;
                                            }
                                        } else {
                                            memberImages.addImage(BitmapFactory.decodeResource(getResources(), R.drawable.friend_man));
                                            imageCount--;
                                        }
                                    } else {
                                        memberImages.addImage(BitmapFactory.decodeResource(getResources(), R.drawable.help_default_image));
                                        imageCount--;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // The circle shape is set even when memberIds has no comma and no images were
                // added.
                memberImages.setShape(MultiImageView.Shape.CIRCLE);
            }
        } else {
            // The custom image is loaded at the same 138 size as the member pictures, and it
            // replaces them all.
            int size = 138;
            memberImages.clear();
            ImageLoader.loadImage(
                    this,
                    AppPreferences.getChatImagePrefix(this, chatListId),
                    this,
                    size,
                    size,
                    new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            memberImages.addImage(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
            memberImages.setShape(MultiImageView.Shape.CIRCLE);
        }
    }

    /**
     * It does not scroll: it only rebinds the item two before the index it is given. The callers
     * pass the item count, so with five items position 3 is redrawn, which is the bubble just
     * before the newest one. Any exception is swallowed.
     */
    private void scrollToIndex(int index) {
        try {
            if (chatAdapter.getItemCount() > 1) {
                chatAdapter.notifyItemChanged(index - 2);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Static, so it is shared by every instance: 1 while a projection capture is running and 0
     * once its frame has been handled. It is set and cleared only through the two synchronized
     * methods below.
     */
    static AtomicInteger captureFlag = new AtomicInteger(0);
    Handler captureHandler;

    private synchronized void markCapturing() {
        captureFlag.set(1);
    }

    private synchronized void clearCapturing() {
        captureFlag.set(0);
    }

    private void startScreenCapture(final int resultCode, final Intent data) {
        // The capture setup is posted with a 200 ms delay to the capture thread, not the UI
        // thread, so that thread also creates the virtual display and the reader.
        getCaptureHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    markCapturing();
                    // The projection is built from the consent result code and intent that
                    // onActivityResult passed in.
                    MediaProjection projection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                            .getMediaProjection(resultCode, data);
                    // The virtual display and the reader use the screen size in pixels, so each
                    // frame covers the whole display.
                    Point size = ImageLoader.getScreenSize(ChatActivity.this);
                    int width = size.x;
                    int height = size.y;
                    // RGBA_8888 has four bytes per pixel, so the plane can be copied straight into
                    // an ARGB_8888 bitmap. At most two images are held by the reader at once.
                    final ImageReader imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                    // The virtual display renders into the reader's surface, so each frame shows
                    // up as an available image.
                    final VirtualDisplay display = projection.createVirtualDisplay("screen-mirror",
                            width, height, DisplayMetrics.DENSITY_DEFAULT, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                            imageReader.getSurface(), null, null);
                    // The listener runs on the capture handler. The first frame that arrives is
                    // saved, and the finally block then closes the reader, so no further frames
                    // are handled.
                    imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(ImageReader reader) {
                            Image image = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    // Only the newest frame is taken, and any older queued frames
                                    // are dropped.
                                    image = reader.acquireLatestImage();
                                    Bitmap bitmap = null;
                                    Bitmap cropped = null;
                                    ByteArrayOutputStream baos = null;
                                    if (image != null) {
                                        Image.Plane[] planes = image.getPlanes();
                                        if (planes.length > 0) {
                                            ByteBuffer buffer = planes[0].getBuffer();
                                            int pixelStride = planes[0].getPixelStride();
                                            int rowStride = planes[0].getRowStride();
                                            // Rows can be wider than the image. With width 1080,
                                            // pixel stride 4 and row stride 4352, the padding is
                                            // 4352 - 4320 = 32 bytes, so the bitmap is made 1080 +
                                            // 8 = 1088 pixels wide and then cropped back to 1080.
                                            int rowPadding = rowStride - (pixelStride * width);
                                            bitmap = Bitmap.createBitmap(width + (rowPadding / pixelStride), height, Bitmap.Config.ARGB_8888);
                                            bitmap.copyPixelsFromBuffer(buffer);
                                            cropped = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                                            baos = new ByteArrayOutputStream();
                                            // PNG is lossless, so the quality value of 100 has no
                                            // effect on it.
                                            cropped.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                            try {
                                                // The app folder is created if it is missing, and
                                                // the file is named with the timestamp.
                                                File f = new File(AppConstants.appFolderPath);
                                                f.mkdirs();
                                                f = new File(f, createFileTimestamp() + ".png");
                                                FileOutputStream fos = new FileOutputStream(f);
                                                fos.write(baos.toByteArray());
                                                fos.close();
                                                // Setting cropped to null after recycling it makes
                                                // the later recycle check skip it.
                                                if (cropped != null) {
                                                    if (!cropped.isRecycled()) {
                                                        cropped.recycle();
                                                        cropped = null;
                                                    }
                                                }
                                                // The saved file is handed to the media scanner so
                                                // it appears in the gallery.
                                                scanFile(f.toString());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (cropped != null) {
                                                cropped.recycle();
                                            }
                                            if (bitmap != null) {
                                                bitmap.recycle();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // a single frame is captured, then the capture is torn down
                                    if (image != null) {
                                        image.close();
                                    }
                                    if (reader != null) {
                                        reader.close();
                                    }
                                    if (display != null) {
                                        display.release();
                                    }
                                    // The listener is removed and the projection stopped so that
                                    // nothing more is delivered. clearCapturing then resets the
                                    // shared flag.
                                    reader.setOnImageAvailableListener(null, null);
                                    projection.stop();
                                    clearCapturing();
                                    // The progress dialog from the permission step is hidden here,
                                    // and a toast names the save folder.
                                    ProgressDialogs.hide();
                                    Toast.makeText(
                                            ChatActivity.this,
                                            getString(R.string.toast_save_file, AppConstants.appFolderPath),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, getCaptureHandler());
                }
            }
        }, 200);
    }

    /**
     * Lazily starts one background-priority thread and reuses it for every capture. The image
     * listener also runs on it, so decoding and file writing stay off the UI thread.
     */
    private Handler getCaptureHandler() {
        if (captureHandler == null) {
            HandlerThread thread = new HandlerThread("capture", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            captureHandler = new Handler(thread.getLooper());
        }
        return captureHandler;
    }

    /**
     * Saves the root layout as a PNG without using MediaProjection. The constructor runs on the
     * thread that creates the task, so the view is copied there, and only compressing and writing
     * happen in doInBackground.
     */
    private class ScreenshotTask extends AsyncTask<Void, Void, Void> {
        Bitmap screenshot;
        String fileName;
        ByteArrayOutputStream pngStream = new ByteArrayOutputStream();

        public ScreenshotTask() {
            rootLayout.setDrawingCacheEnabled(true);
            // Bitmap.createBitmap copies the drawing cache, so the copy stays valid after the
            // cache is turned off on the next line.
            screenshot = Bitmap.createBitmap(rootLayout.getDrawingCache());
            rootLayout.setDrawingCacheEnabled(false);
            // The file name is fixed when the task is created, not when it runs.
            fileName = createFileTimestamp();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // PNG compression into the in-memory stream runs off the UI thread, because it can
            // take noticeable time for a full-screen bitmap.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
            try {
                File f = new File(AppConstants.appFolderPath);
                f.mkdirs();
                f = new File(f, fileName + ".png");
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(pngStream.toByteArray());
                fos.close();
                // The bitmap is recycled only after the bytes have been written. If writing fails,
                // it is left unrecycled.
                if (screenshot != null) {
                    if (!screenshot.isRecycled()) {
                        screenshot.recycle();
                        screenshot = null;
                    }
                }
                scanFile(f.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // onPostExecute runs on the UI thread, where the progress dialog is hidden and the
            // toast names the save folder.
            ProgressDialogs.hide();
            Toast.makeText(ChatActivity.this,
                    getString(R.string.toast_save_file, AppConstants.appFolderPath), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the single path to scan. It starts the scan once connected and disconnects from the
     * scanner field when the scan completes.
     */
    class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
        final String path;

        MediaScanClient(String p) {
            path = p;
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(path, null);
        }

        @Override
        public void onScanCompleted(String path, Uri u) {
            scanner.disconnect();
        }
    }

    /**
     * Holds the activity through a weak reference. A cancel, or an activity that has already gone,
     * just closes the dialog and clears editing. A confirm closes it only when saveEditedMessage
     * accepts the text.
     */
    private class MessageDialogListener implements EditDialogFragment.DialogResultListener {
        WeakReference<ChatActivity> activityRef;

        MessageDialogListener(ChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onDialogResult(DialogInterface dialog, int which, String message) {
            // When the save is rejected, the dialog stays open so the text can be corrected, and
            // editing stays true until the dialog closes.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
                editing = false;
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                ChatActivity chatActivity = activityRef.get();
                if (chatActivity == null) {
                    dialog.dismiss();
                    editing = false;
                } else if (chatActivity.saveEditedMessage(message)) {
                    // The whole list is refreshed because the edited item was changed in place
                    // through selectedPosition.
                    chatAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    editing = false;
                }
            }
        }
    }

    /**
     * Works like the message listener, but since saveTitle always returns true, a confirm always
     * closes the dialog after the title is set.
     */
    private class TitleDialogListener implements EditDialogFragment.DialogResultListener {
        WeakReference<ChatActivity> activityRef;

        TitleDialogListener(ChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onDialogResult(DialogInterface dialog, int which, String message) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                ChatActivity chatActivity = activityRef.get();
                if (chatActivity == null) {
                    dialog.dismiss();
                } else if (chatActivity.saveTitle(message)) {
                    // The title is applied again with the same order as refreshHeader: chat names
                    // first, then a non-empty saved title on top.
                    if (!TextUtils.isEmpty(chatNames))
                        titleView.setText(chatNames);

                    if (!TextUtils.isEmpty(AppPreferences.getChatTitlePrefix(ChatActivity.this, chatListId)))
                        titleView.setText(AppPreferences.getChatTitlePrefix(ChatActivity.this, chatListId));

                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Runs only while the tutorial preference is set. Each step's dismissal starts the next step,
     * from the plus button to the camera and then the gallery.
     */
    private void showChatTutorial() {
        if (AppPreferences.isTapTargetChat(this)) {
            com.getkeepsafe.taptargetview.TapTargetView
                    .showFor(
                            this,
                            com.getkeepsafe.taptargetview.TapTarget.forView(findViewById(R.id.btn_plus), getString(R.string.taptarget_chat_plus),
                                    getString(R.string.taptarget_chat_plus_1)).targetRadius(29),
                            new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
                                @Override
                                public void onTargetDismissed(com.getkeepsafe.taptargetview.TapTargetView sequence, boolean triggedByUser) {
                                    showCameraTutorial();
                                }
                            }
                    );
        }
    }

    /**
     * Started from the plus step's dismissal callback, however that step was dismissed.
     */
    private void showCameraTutorial() {
        com.getkeepsafe.taptargetview.TapTargetView
                .showFor(
                        this,
                        com.getkeepsafe.taptargetview.TapTarget.forView(findViewById(R.id.btn_camera), getString(R.string.taptarget_chat_camera),
                                getString(R.string.taptarget_chat_camera_1)).targetRadius(29),
                        new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
                            @Override
                            public void onTargetDismissed(com.getkeepsafe.taptargetview.TapTargetView sequence, boolean triggedByUser) {
                                showGalleryTutorial();
                            }
                        }
                );
    }

    /**
     * The last step clears the tutorial preference when it is dismissed, so the chain runs once.
     * If it is left before this step, the flag stays set and the chain runs again next time.
     */
    private void showGalleryTutorial() {
        com.getkeepsafe.taptargetview.TapTargetView
                .showFor(
                        this,
                        com.getkeepsafe.taptargetview.TapTarget.forView(findViewById(R.id.btn_gallery), getString(R.string.taptarget_chat_gallery),
                                getString(R.string.taptarget_chat_gallery_1)).targetRadius(29),
                        new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
                            @Override
                            public void onTargetDismissed(com.getkeepsafe.taptargetview.TapTargetView sequence, boolean triggedByUser) {
                                AppPreferences.setTapTargetChat(ChatActivity.this, false);
                            }
                        }
                );
    }
}
