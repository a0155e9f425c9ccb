/*
 * Shows app settings where each row changes one AppPreferences value and refreshViews re-reads all
 * of them to redraw check boxes, labels and dependent rows. Toggle rows flip a stored flag and
 * refresh; the chat color row opens ColorPickerActivity and refreshes when it returns; the margin
 * seek bar previews padding live and stores the value when a drag ends. The help button opens an
 * email composer, and a banner ad follows the activity's pause, resume and destroy.
 */
package com.fm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout hideBarLayout;
    private LinearLayout chatColorLayout;
    private LinearLayout scaleLayout;
    private LinearLayout hideProfileImageLayout;
    private LinearLayout activeOptionLayout;
    private LinearLayout activeOptionMessageLayout;
    private LinearLayout greenDotVideoLayout;
    private LinearLayout greenDotThumbnailLayout;
    private LinearLayout marginSampleLayout;

    /**
     * These check boxes have no listeners; clicks on the enclosing rows change the settings and
     * refreshViews sets the boxes from the stored values.
     */
    private CheckBox hideBarCheckBox;
    private CheckBox hideProfileImageCheckBox;
    private CheckBox activeOptionCheckBox;
    private CheckBox greenDotVideoCheckBox;
    private CheckBox greenDotThumbnailCheckBox;

    private ImageView chatColorImage;
    private ImageView videoDotImage;
    private ImageView thumbnailDotImage;

    private TextView marginSampleText;
    private TextView scaleText;

    private EditText activeOptionMessageEdit;
    private Button saveActiveOptionButton;
    private Button helpButton;
    private AdView adView;
    private SeekBar marginSeekBar;

    /**
     * Request code of ColorPickerActivity, matched in onActivityResult.
     */
    private final int colorPickRequestCode = 800;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Views must be bound before refreshViews sets them.
        bindViews();
        refreshViews();
    }

    private void bindViews() {
        scaleLayout = (LinearLayout) findViewById(R.id.lin_profile_image_scale);
        scaleLayout.setOnClickListener(this);

        chatColorLayout = (LinearLayout) findViewById(R.id.lin_chat_color);
        chatColorLayout.setOnClickListener(this);

        scaleText = (TextView) findViewById(R.id.tv_profile_image_scale);
        chatColorImage = (ImageView) findViewById(R.id.iv_chat_color);

        hideBarLayout = (LinearLayout) findViewById(R.id.lin_hide_bar_screen_capture);
        hideBarLayout.setOnClickListener(this);

        hideProfileImageLayout = (LinearLayout) findViewById(R.id.lin_hide_profile_image_in_chatactivity);
        hideProfileImageLayout.setOnClickListener(this);

        hideBarCheckBox = (CheckBox) findViewById(R.id.checkbox_hide_bar_screen_capture);
        hideProfileImageCheckBox = (CheckBox) findViewById(R.id.checkbox_hide_profile_image_in_chatactivity);
        activeOptionLayout = (LinearLayout) findViewById(R.id.lin_active_option);
        activeOptionLayout.setOnClickListener(this);
        activeOptionCheckBox = (CheckBox) findViewById(R.id.checkbox_active_option);
        activeOptionMessageLayout = (LinearLayout) findViewById(R.id.lin_active_option_message);
        activeOptionMessageEdit = (EditText) findViewById(R.id.et_active_option_message);
        // The message field is filled once here and not in refreshViews, so refreshing after a
        // toggle never overwrites text that has not been saved yet; the cursor goes after the
        // stored text.
        activeOptionMessageEdit.setText(AppPreferences.getActiveOptionMessage(this));
        activeOptionMessageEdit.setSelection(AppPreferences.getActiveOptionMessage(this).length());

        saveActiveOptionButton = (Button) findViewById(R.id.btn_save_active_option_message);
        saveActiveOptionButton.setOnClickListener(this);
        helpButton = (Button) findViewById(R.id.btn_help_me);
        helpButton.setOnClickListener(this);
        greenDotVideoLayout = (LinearLayout) findViewById(R.id.lin_active_option_green_dot_video);
        greenDotVideoLayout.setOnClickListener(this);
        greenDotVideoCheckBox = (CheckBox) findViewById(R.id.checkbox_active_option_green_dot_video);
        videoDotImage = (ImageView) findViewById(R.id.iv_video_dot);
        greenDotThumbnailLayout = (LinearLayout) findViewById(R.id.lin_active_option_green_dot_thumbnail);
        greenDotThumbnailLayout.setOnClickListener(this);
        greenDotThumbnailCheckBox = (CheckBox) findViewById(R.id.checkbox_active_option_green_dot_thumbnail);
        thumbnailDotImage = (ImageView) findViewById(R.id.iv_thumbnail_dot);

        marginSampleLayout = (LinearLayout) findViewById(R.id.lin_chat_margin_sample);
        marginSampleText = (TextView) findViewById(R.id.tv_chat_margin_sample);
        // The stored margin is in dp and becomes pixels by the display density, e.g. 8 at density
        // 2.0 gives 16 px, applied to top and bottom while left and right padding are kept.
        int px = (int) (AppPreferences.getChatMarginTopBottom(this) * getResources().getDisplayMetrics().density);
        marginSampleText.setPadding(marginSampleText.getPaddingLeft(), px, marginSampleText.getPaddingRight(), px);
        marginSeekBar = (SeekBar) findViewById(R.id.seekbar_chat_margin);
        // The listener is attached after this call, so setting the initial progress does not run
        // the preview or save code.
        marginSeekBar.setProgress(AppPreferences.getChatMarginTopBottom(this));
        marginSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        marginSampleText.setPadding(marginSampleText.getPaddingLeft(),
                                (int) (progress * getResources().getDisplayMetrics().density),
                                marginSampleText.getPaddingRight(), (int) (progress * getResources().getDisplayMetrics().density));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // The sample row appears on the first drag and stays visible afterwards.
                        marginSampleLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The value is stored once per drag, when the finger lifts.
                        AppPreferences.setChatMarginTopBottom(SettingActivity.this, seekBar.getProgress());
                    }

                });


        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lin_profile_image_scale) {
            // Each toggle reads the current flag, stores its negation and redraws; e.g. a true
            // scale type becomes false and the label switches to scaletype_1.
            AppPreferences.setProfileImageScaleType(this, !AppPreferences.isProfileImageScaleType(this));
            refreshViews();

        } else if (id == R.id.lin_chat_color) {
            // The picker's result code is ignored; onActivityResult redraws on any return so the
            // stored color is re-read.
            startActivityForResult(new Intent(this, ColorPickerActivity.class), colorPickRequestCode);
        } else if (id == R.id.lin_hide_bar_screen_capture) {
            AppPreferences.setHideBarScreenCapture(this, !AppPreferences.isHideBarScreenCapture(this));
            refreshViews();
        } else if (id == R.id.lin_active_option) {
            AppPreferences.setActiveOption(this, !AppPreferences.isActiveOption(this));
            refreshViews();
        } else if (id == R.id.lin_active_option_green_dot_video) {
            AppPreferences.setGreenDotVideo(this, !AppPreferences.isGreenDotVideo(this));
            refreshViews();
        } else if (id == R.id.lin_active_option_green_dot_thumbnail) {
            AppPreferences.setGreenDotThumbnail(this, !AppPreferences.isGreenDotThumbnail(this));
            refreshViews();
        } else if (id == R.id.btn_save_active_option_message) {
            // An empty message is rejected with a toast and the stored message stays as it was.
            int length = activeOptionMessageEdit.getText().length();
            if (length > 0) {
                AppPreferences.setActiveOptionMessage(this, activeOptionMessageEdit.getText().toString());
                refreshViews();
                Toast.makeText(this, getString(R.string.save), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.toast_message), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.btn_help_me) {
            try {
                // Tries a mailto composer first; if starting it throws ActivityNotFoundException,
                // a plain ACTION_SEND with the address in EXTRA_EMAIL is started instead, and that
                // second start is not wrapped in a catch.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/html");
                intent.setData(Uri.parse("mailto:" + getString(R.string.mail_to)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.string_email_question, getString(R.string.app_name)));
                startActivity(Intent.createChooser(intent, getString(R.string.string_email_send)));
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.string_email_question, getString(R.string.app_name)));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.mail_to)});
                startActivity(Intent.createChooser(intent, getString(R.string.string_email_send)));
            }
        } else if (id == R.id.lin_hide_profile_image_in_chatactivity) {
            AppPreferences.setHideTopProfileImage(this, !AppPreferences.isHideTopProfileImage(this));
            refreshViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws whether or not a color was picked.
        if (requestCode == colorPickRequestCode) {
            refreshViews();
        }
    }

    /**
     * Re-reads every preference it shows, so calling it again with unchanged preferences gives the
     * same screen.
     */
    private void refreshViews() {
        scaleText.setText(AppPreferences.isProfileImageScaleType(this) ? R.string.setting_profile_image_scaletype_2 : R.string.setting_profile_image_scaletype_1);
        chatColorImage.setBackgroundColor(ContextCompat.getColor(this, com.fm.util.ImageLoader.getThemeColor(this)));

        hideBarCheckBox.setChecked(AppPreferences.isHideBarScreenCapture(this));
        hideProfileImageCheckBox.setChecked(AppPreferences.isHideTopProfileImage(this));
        activeOptionCheckBox.setChecked(AppPreferences.isActiveOption(this));
        greenDotVideoCheckBox.setChecked(AppPreferences.isGreenDotVideo(this));
        greenDotThumbnailCheckBox.setChecked(AppPreferences.isGreenDotThumbnail(this));

        // The message, video dot and thumbnail dot rows show only while the active option is on.
        if (AppPreferences.isActiveOption(this)) {
            activeOptionMessageLayout.setVisibility(View.VISIBLE);
            greenDotVideoLayout.setVisibility(View.VISIBLE);
            greenDotThumbnailLayout.setVisibility(View.VISIBLE);
            // Each dot image follows its own flag, e.g. green dot video on and thumbnail off shows
            // only videoDotImage.
            videoDotImage.setVisibility(AppPreferences.isGreenDotVideo(this) ? View.VISIBLE : View.GONE);
            thumbnailDotImage.setVisibility(AppPreferences.isGreenDotThumbnail(this) ? View.VISIBLE : View.GONE);
        } else {
            activeOptionMessageLayout.setVisibility(View.GONE);
            greenDotVideoLayout.setVisibility(View.GONE);
            greenDotThumbnailLayout.setVisibility(View.GONE);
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
}
