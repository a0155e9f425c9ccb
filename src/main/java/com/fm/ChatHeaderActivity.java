/*
 * Lets the user edit the header shown for one chat: a title, three description lines, an optional
 * button text and an avatar collage, with a live preview above the edit fields. The chat id and
 * member id list arrive as intent extras, and bindData reads the stored values from AppPreferences
 * under that id. Every keystroke in any edit field reruns onTextChanged, which copies all five
 * fields into the preview views. Save writes the preview views back to AppPreferences and
 * finishes; cancel finishes without writing. A banner ad is loaded on start and follows the
 * activity's resume, pause and destroy.
 */
package com.fm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.db.FameDataAccess;
import com.fm.util.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.multiimageview.MultiImageView;

public class ChatHeaderActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {
    private MultiImageView multiImageView;
    private TextView titleView;
    private TextView des1View;
    private TextView des2View;
    private TextView des3View;
    private TextView buttonView;
    private EditText titleEdit;
    private EditText des1Edit;
    private EditText des2Edit;
    private EditText des3Edit;
    private EditText headerEdit;
    private TextView cancelView;
    private TextView saveView;
    /**
     * Defaults to -1 when the intent lacks the "id" extra, so preferences are then read and
     * written under -1.
     */
    private int chatId;
    /**
     * Comma-separated member ids as stored by AddChatActivity, with "-1" first for the user; it
     * stays null when the extra is absent.
     */
    private String memberIds;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_header);
        if (getIntent() != null) {
            chatId = getIntent().getIntExtra("id", -1);
            memberIds = getIntent().getStringExtra("memberIds");
        }
        initViews();
        bindData();
    }

    private void initViews() {
        multiImageView = (MultiImageView) findViewById(R.id.multi_image);
        titleView = (TextView) findViewById(R.id.tv_title);
        des1View = (TextView) findViewById(R.id.tv_des1);
        des2View = (TextView) findViewById(R.id.tv_des2);
        des3View = (TextView) findViewById(R.id.tv_des3);
        buttonView = (TextView) findViewById(R.id.tv_button);
        titleEdit = (EditText) findViewById(R.id.et_title);
        // The watchers are attached here, before bindData runs, so each setText on an edit field
        // in bindData also fires onTextChanged and updates the preview.
        titleEdit.addTextChangedListener(this);
        des1Edit = (EditText) findViewById(R.id.et_des1);
        des1Edit.addTextChangedListener(this);
        des2Edit = (EditText) findViewById(R.id.et_des2);
        des2Edit.addTextChangedListener(this);
        des3Edit = (EditText) findViewById(R.id.et_des3);
        des3Edit.addTextChangedListener(this);
        headerEdit = (EditText) findViewById(R.id.et_header);
        headerEdit.addTextChangedListener(this);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        saveView = (TextView) findViewById(R.id.tv_save);
        saveView.setOnClickListener(this);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Fills the collage, then copies each non-empty stored value into both its preview and its
     * edit field. Each edit setText fires onTextChanged, which recomputes every preview from every
     * edit field. So once any field is set, every preview whose edit field is still empty has been
     * blanked. The button ends up shown only when stored button text exists, and the third line
     * only when it is non-empty.
     */
    private void bindData() {
        loadHeaderImage();
        if (!TextUtils.isEmpty(AppPreferences.getChatHeaderTitlePrefix(this, chatId))) {
            titleView.setText(AppPreferences.getChatHeaderTitlePrefix(this, chatId));
            titleEdit.setText(AppPreferences.getChatHeaderTitlePrefix(this, chatId));
        }
        if (!TextUtils.isEmpty(AppPreferences.getChatHeaderDes1Prefix(this, chatId))) {
            des1View.setText(AppPreferences.getChatHeaderDes1Prefix(this, chatId));
            des1Edit.setText(AppPreferences.getChatHeaderDes1Prefix(this, chatId));
        }
        if (!TextUtils.isEmpty(AppPreferences.getChatHeaderDes2Prefix(this, chatId))) {
            des2View.setText(AppPreferences.getChatHeaderDes2Prefix(this, chatId));
            des2Edit.setText(AppPreferences.getChatHeaderDes2Prefix(this, chatId));
        }
        if (!TextUtils.isEmpty(AppPreferences.getChatHeaderDes3Prefix(this, chatId))) {
            des3View.setText(AppPreferences.getChatHeaderDes3Prefix(this, chatId));
            des3Edit.setText(AppPreferences.getChatHeaderDes3Prefix(this, chatId));
        }
        // The stored flag is applied first but can be overridden: with no stored button text the
        // button is hidden whatever the flag says.
        if (AppPreferences.isChatHeaderButtonPrefix(this, chatId)) {
            buttonView.setVisibility(View.VISIBLE);
        } else {
            buttonView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(AppPreferences.getChatHeaderButtonTextPrefix(this, chatId))) {
            buttonView.setText(AppPreferences.getChatHeaderButtonTextPrefix(this, chatId));
            headerEdit.setText(AppPreferences.getChatHeaderButtonTextPrefix(this, chatId));
        } else {
            buttonView.setVisibility(View.GONE);
        }
        // The third description is hidden whenever it is empty, matching what onTextChanged does.
        if (!TextUtils.isEmpty(AppPreferences.getChatHeaderDes3Prefix(this, chatId))) {
            des3View.setVisibility(View.VISIBLE);
        } else {
            des3View.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_save:
                // The preview views are saved rather than the edit fields; they hold the same text
                // because onTextChanged mirrors every edit into them.
                AppPreferences.setChatHeaderTitlePrefix(this, chatId, titleView.getText().toString());
                AppPreferences.setChatHeaderDes1Prefix(this, chatId, des1View.getText().toString());
                AppPreferences.setChatHeaderDes2Prefix(this, chatId, des2View.getText().toString());
                AppPreferences.setChatHeaderDes3Prefix(this, chatId, des3View.getText().toString());
                AppPreferences.setChatHeaderButtonTextPrefix(this, chatId, buttonView.getText().toString());
                // The button flag is derived from the text, so an empty button text saves the
                // button as hidden.
                AppPreferences.setChatHeaderButtonPrefix(this, chatId, !TextUtils.isEmpty(buttonView.getText().toString()));
                // Set to true on every save, whatever the fields contain.
                AppPreferences.setChatHeaderAddPrefix(this, chatId, true);
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Ignores which field changed and recomputes all five previews from all five edit fields. An
     * empty third description or button text also hides its view, so the preview never shows an
     * empty third line or button.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            titleView.setText("");
        } else {
            titleView.setText(titleEdit.getText().toString());
        }
        if (TextUtils.isEmpty(des1Edit.getText().toString())) {
            des1View.setText("");
        } else {
            des1View.setText(des1Edit.getText().toString());
        }
        if (TextUtils.isEmpty(des2Edit.getText().toString())) {
            des2View.setText("");
        } else {
            des2View.setText(des2Edit.getText().toString());
        }
        if (TextUtils.isEmpty(des3Edit.getText().toString())) {
            des3View.setText("");
            des3View.setVisibility(View.GONE);
        } else {
            des3View.setText(des3Edit.getText().toString());
            des3View.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(headerEdit.getText().toString())) {
            buttonView.setText("");
            buttonView.setVisibility(View.GONE);
        } else {
            buttonView.setText(headerEdit.getText().toString());
            buttonView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Builds the round header image. A stored chat image wins and is loaded alone. Otherwise, when
     * memberIds holds a comma, one avatar is added per friend, skipping "-1" and stopping after
     * four. Three known resource names in a friend's uri are decoded locally, any other non-empty
     * uri is fetched at 138 by 138 through ImageLoader, and an empty uri falls back to the male or
     * default empty profile icon. With memberIds "-1,3,7", avatars for friends 3 and 7 are added.
     * Empty memberIds returns early, before the shape is set.
     */
    private void loadHeaderImage() {
        if (TextUtils.isEmpty(AppPreferences.getChatImagePrefix(this, chatId))) {
            if (TextUtils.isEmpty(memberIds))
                return;
            if (memberIds.contains(",")) {
                // Counts down per avatar requested, not per avatar shown, so an image whose
                // download fails still uses one of the four slots.
                int emptyImageMax = 4;
                String[] memberIdArray = memberIds.split(",");
                multiImageView.clear();
                for (String memberId : memberIdArray) {
                    // The "-1" entry, written first by AddChatActivity, stands for the user and
                    // gets no avatar.
                    boolean isMe = memberId.equals("-1");
                    // An exception for one member, such as a non-numeric id in parseInt, is
                    // printed and that member is skipped; the loop continues with the rest.
                    try {
                        if (!isMe && emptyImageMax > 0) {
                            String uri = FameDataAccess.getFriendUri(this, Integer.parseInt(memberId));
                            if (!TextUtils.isEmpty(uri) && uri.equals("R.drawable.help_default_image")) {
                                Bitmap helpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.help_default_image);
                                multiImageView.addImage(helpBitmap);
                                emptyImageMax--;
                            } else if (!TextUtils.isEmpty(uri) && uri.equals("R.drawable.friend_man")) {
                                Bitmap manBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.friend_man);
                                multiImageView.addImage(manBitmap);
                                emptyImageMax--;
                            } else if (!TextUtils.isEmpty(uri) && uri.equals("R.drawable.friend_woman")) {
                                Bitmap womanBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.friend_woman);
                                multiImageView.addImage(womanBitmap);
                                emptyImageMax--;
                            } else if (!TextUtils.isEmpty(uri)) {
                                ImageLoader.loadImage(
                                        this,
                                        FameDataAccess.getFriendUri(
                                                this,
                                                Integer.parseInt(memberId)),
                                        this,
                                        138,
                                        138,
                                        new Target() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                                // This callback arrives after the request, so a
                                                // downloaded avatar can land after locally decoded
                                                // ones that follow it in the id list.
                                                multiImageView.addImage(bitmap);
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable drawable) {
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable drawable) {

                                            }
                                        });
                                emptyImageMax--;
                            } else if (TextUtils.isEmpty(uri)) {
                                boolean isMale = AppPreferences.isFriendMale(
                                        this,
                                        Integer.parseInt(memberId));
                                int iconId = isMale ?
                                        R.drawable.profile_empty_man : R.drawable.profile_empty;
                                Bitmap emptyBitmap = BitmapFactory.decodeResource(getResources(), iconId);
                                multiImageView.addImage(emptyBitmap);
                                emptyImageMax--;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            multiImageView.setShape(MultiImageView.Shape.CIRCLE);
        } else {
            // Cleared first so only the stored chat image is shown.
            multiImageView.clear();
            ImageLoader.loadImage(
                    this,
                    AppPreferences.getChatImagePrefix(this, chatId),
                    this,
                    138,
                    138,
                    new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            multiImageView.addImage(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {
                        }
                    });
            multiImageView.setShape(MultiImageView.Shape.CIRCLE);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and destroyed before super.onDestroy; nulling the
        // field makes any later lifecycle call skip it.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
}
