/*
 * Exercises the settings screen opened from the main menu. This covers the toggle rows stored in
 * preferences, the active-status message with its empty-text check, the chat margin seek bar, the
 * help mail chooser and the chat colour picker. It then checks that a chat opened afterwards
 * follows the stored options. The color helper casts a view's background to ColorDrawable, so it
 * only fits views whose background is a plain colour.
 */
package com.fm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.setting);
        Ui.idle();
        return Ui.follow(main, SettingActivity.class);
    }

    private static int color(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void settingsRowsStoreTheirOptionsAndAChatFollowsThem() {
        MainActivity main = Ui.startMain();
        SettingActivity settings = openSettings(main);
        TextView scale = settings.findViewById(R.id.tv_profile_image_scale);
        // One click on the scale row switches the label to option 2 and sets the flag.
        Ui.click(settings, R.id.lin_profile_image_scale);
        assertEquals(Ui.string(R.string.setting_profile_image_scaletype_2), scale.getText().toString());
        assertTrue(AppPreferences.isProfileImageScaleType(Ui.app()));
        Ui.click(settings, R.id.lin_hide_bar_screen_capture);
        assertTrue(AppPreferences.isHideBarScreenCapture(Ui.app()));
        // This row is checked only later, through multi_image being GONE in the chat.
        Ui.click(settings, R.id.lin_hide_profile_image_in_chatactivity);

        // Turning on the active option reveals the message and green-dot rows.
        Ui.click(settings, R.id.lin_active_option);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lin_active_option_message).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lin_active_option_green_dot_video).getVisibility());
        EditText message = settings.findViewById(R.id.et_active_option_message);
        String stored = AppPreferences.getActiveOptionMessage(Ui.app());
        // An empty message is refused with a toast, and the stored message is left as it was.
        message.setText("");
        Ui.click(settings, R.id.btn_save_active_option_message);
        assertEquals(Ui.string(R.string.toast_message), ShadowToast.getTextOfLatestToast());
        assertEquals(stored, AppPreferences.getActiveOptionMessage(Ui.app()));
        message.setText("Online now");
        Ui.click(settings, R.id.btn_save_active_option_message);
        assertEquals("Online now", AppPreferences.getActiveOptionMessage(Ui.app()));

        ChatActivity chat = Ui.openChat(main, "Tom");
        assertEquals(View.GONE, chat.findViewById(R.id.multi_image).getVisibility());
        // Tom's chat shows the saved active message.
        assertEquals("Online now", ((TextView) chat.findViewById(R.id.tv_active_message)).getText().toString());
    }

    @Test
    public void chatMarginIsStoredWhenTheTouchEnds() {
        SeekBar margin = openSettings(Ui.startMain()).findViewById(R.id.seekbar_chat_margin);
        // A touch down and up near the right edge moves the bar. The test checks the stored margin
        // only after ACTION_UP, and that the progress is no longer 8.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            margin.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, margin.getWidth() - 1, 1, 0));
        }
        assertNotEquals(8, margin.getProgress());
        assertEquals(margin.getProgress(), AppPreferences.getChatMarginTopBottom(Ui.app()));
    }

    @Test
    public void helpButtonOffersAMailtoChooser() {
        SettingActivity settings = openSettings(Ui.startMain());
        Ui.click(settings, R.id.btn_help_me);
        // The chooser wraps a SENDTO intent with a mailto address in EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Ui.string(R.string.mail_to), mail.getDataString());
    }

    @Test
    public void pickedChatColourColoursTheSwatchAndTheNextChat() {
        MainActivity main = Ui.startMain();
        SettingActivity settings = openSettings(main);
        Ui.click(settings, R.id.lin_chat_color);
        ColorPickerActivity picker = Ui.follow(settings, ColorPickerActivity.class);
        LinearLayout colors = picker.findViewById(R.id.lin_colors);
        // The picker shows 15 swatches. Clicking child index 4 stores colour 5, so colours are
        // stored counted from one.
        assertEquals(15, colors.getChildCount());
        colors.getChildAt(4).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(5, AppPreferences.getChatColor(Ui.app()));

        Ui.back(settings, picker);
        int five = ContextCompat.getColor(Ui.app(), R.color.chat_color_5);
        // Colour 5 is applied to the settings swatch, the chat toolbar and tv_i.
        assertEquals(five, color(settings, R.id.iv_chat_color));
        ChatActivity chat = Ui.openChat(main, "Tom");
        assertEquals(five, color(chat, R.id.lin_tool_bar));
        assertEquals(five, color(chat, R.id.tv_i));
        ((EditText) chat.findViewById(R.id.editText)).setText("Hello");
        Ui.click(chat, R.id.btn_thumb_or_send);
        Ui.idle();
        View bubble = HeaderAndVoiceTest.row(chat, -1).findViewById(R.id.tv_chat);
        // A message sent afterwards uses bubble chat_bubble_me_5.
        assertEquals(R.drawable.chat_bubble_me_5, shadowOf(bubble.getBackground()).getCreatedFromResId());
    }
}
