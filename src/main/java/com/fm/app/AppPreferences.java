/*
 * Typed read and write helpers over the app's default SharedPreferences, with one named getter and
 * setter pair per setting, all built on the six generic methods. Each generic method uses the
 * passed context, or GApplication's instance when the context is null, so code without a context
 * can call them once the application has been created. Writes go through apply(), which updates
 * the in-memory values at once and saves to disk in the background, so a read right after a write
 * already sees the new value. Per-chat and per-friend settings take one base key name with the
 * numeric id appended.
 */
package com.fm.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fb.mes.android.R;

public class AppPreferences {

    /**
     * A null context falls back to the application instance, and both give the same default
     * preferences file, so the stored value is the same either way.
     */
    public static void setBoolean(Context context, String key, boolean value) {
        Context tempContext = context != null ? context : GApplication.getInstance();
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(tempContext).edit();
        sharedPreferencesEditor.putBoolean(key, value);
        sharedPreferencesEditor.apply();
    }

    /**
     * Returns defValue only when the key is absent. A key stored under another type, such as one
     * written with setInt, makes the underlying getBoolean throw ClassCastException, so each key
     * must keep a single type.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        Context tempContext = context != null ? context : GApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(tempContext).getBoolean(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        Context tempContext = context != null ? context : GApplication.getInstance();
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(tempContext).edit();
        sharedPreferencesEditor.putInt(key, value);
        sharedPreferencesEditor.apply();
    }

    /**
     * Same lookup as getBoolean, for int values; defValue covers only a missing key, not a stored
     * zero.
     */
    public static int getInt(Context context, String key, int defValue) {
        Context tempContext = context != null ? context : GApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(tempContext).getInt(key, defValue);
    }

    /**
     * Putting a null value removes the entry in the pending edit, so a later getString for that
     * key returns its defValue.
     */
    public static void setString(Context context, String key, String value) {
        Context tempContext = context != null ? context : GApplication.getInstance();
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(tempContext).edit();
        sharedPreferencesEditor.putString(key, value);
        sharedPreferencesEditor.apply();
    }

    public static String getString(Context context, String key, String defValue) {
        Context tempContext = context != null ? context : GApplication.getInstance();
        return PreferenceManager.getDefaultSharedPreferences(tempContext).getString(key, defValue);
    }

    public static void setFirstRun(Context context, boolean isFirstRun) {
        setBoolean(context, "first_run_application", isFirstRun);
    }

    /**
     * Defaults to true, so a fresh install reads as a first run until setFirstRun(context, false)
     * has been saved; GApplication seeds its starter data on that basis.
     */
    public static boolean isFirstRun(Context context){
        return getBoolean(context, "first_run_application", true);
    }

    public static void setUserNickName(Context context, String userNickName) {
        setString(context, "user_nick_name", userNickName);
    }

    /**
     * An empty string, not null, is what comes back when no nickname has been saved.
     */
    public static String getUserNickName(Context context) {
        return getString(context, "user_nick_name", "");
    }

    public static void setUserUri(Context context, String userUri) {
        setString(context, "user_uri", userUri);
    }

    public static String getUserUri(Context context) {
        return getString(context, "user_uri", "");
    }

    public static void setUserMale(Context context, boolean isMale) {
        setBoolean(context, "user_gender", isMale);
    }

    public static boolean isUserMale(Context context) {
        return getBoolean(context, "user_gender", false);
    }

    public static void setTapTargetMain(Context context, boolean main) {
        setBoolean(context, "tap_target_main", main);
    }

    /**
     * Both tap target flags read true until false is stored for them.
     */
    public static boolean isTapTargetMain(Context context) {
        return getBoolean(context, "tap_target_main", true);
    }

    public static void setTapTargetChat(Context context, boolean chat) {
        setBoolean(context, "tap_target_chat", chat);
    }

    public static boolean isTapTargetChat(Context context) {
        return getBoolean(context, "tap_target_chat", true);
    }

    /**
     * The launch count is stored under the key close_dialog_rate; reads and writes must keep using
     * that exact key to see earlier values.
     */
    public static void setLaunchCount(Context context, int launchCount) {
        setInt(context, "close_dialog_rate", launchCount);
    }

    public static int getLaunchCount(Context context) {
        return getInt(context, "close_dialog_rate", 0);
    }

    public static void setProfileImageScaleType(Context context, boolean centerCrop) {
        setBoolean(context, "profile_image_scaletype", centerCrop);
    }

    public static boolean isProfileImageScaleType(Context context) {
        return getBoolean(context, "profile_image_scaletype", false);
    }

    public static void setChatColor(Context context, int chatColor) {
        setInt(context, "chat_color", chatColor);
    }

    /**
     * Reads 1 when no chat color has been stored, and the margin getter below reads 8 in the same
     * case.
     */
    public static int getChatColor(Context context) {
        return getInt(context, "chat_color", 1);
    }

    public static void setHideBarScreenCapture(Context context, boolean isHide) {
        setBoolean(context, "hide_bar_screen_capture", isHide);
    }

    public static boolean isHideBarScreenCapture(Context context) {
        return getBoolean(context, "hide_bar_screen_capture", false);
    }

    public static void setChatMarginTopBottom(Context context, int chatMarginTopBottom) {
        setInt(context, "chat_margin_top_bottom", chatMarginTopBottom);
    }

    public static int getChatMarginTopBottom(Context context) {
        return getInt(context, "chat_margin_top_bottom", 8);
    }

    public static void setActiveOption(Context context, boolean activeOption) {
        setBoolean(context, "active_option", activeOption);
    }

    public static boolean isActiveOption(Context context) {
        return getBoolean(context, "active_option", false);
    }

    public static void setActiveOptionMessage(Context context, String activeOptionMessage) {
        setString(context, "active_option_message", activeOptionMessage);
    }

    /**
     * The default text comes from context.getString before the null fallback inside getString is
     * reached, so this getter, unlike the others, needs a non-null context.
     */
    public static String getActiveOptionMessage(Context context) {
        return getString(context, "active_option_message", context.getString(R.string.setting_active_option_message_default));
    }

    public static void setAlwaysShowAllButton(Context context, boolean isAlwaysShow) {
        setBoolean(context, "always_show_allbutton", isAlwaysShow);
    }

    public static boolean isAlwaysShowAllButton(Context context) {
        return getBoolean(context, "always_show_allbutton", false);
    }

    /**
     * Per-chat keys are the base name with the chat list id appended. For example, chat list 3
     * stores under "chat_title_prefix3", so each chat keeps its own value.
     */
    public static void setChatTitlePrefix(Context context, int chatListId, String chatTitlePrefix) {
        setString(context, "chat_title_prefix" + chatListId, chatTitlePrefix);
    }

    public static String getChatTitlePrefix(Context context, int chatListId) {
        return getString(context, "chat_title_prefix" + chatListId, "");
    }

    /**
     * The image prefix has its own base key, so for chat 3 the title and image prefixes are stored
     * apart, as chat_title_prefix3 and chat_image_prefix3.
     */
    public static void setChatImagePrefix(Context context, int chatListId, String chatImagePrefix) {
        setString(context, "chat_image_prefix" + chatListId, chatImagePrefix);
    }

    public static String getChatImagePrefix(Context context, int chatListId) {
        return getString(context, "chat_image_prefix" + chatListId, "");
    }

    public static void setHideTopProfileImage(Context context, boolean isHide) {
        setBoolean(context, "hide_top_profile_image", isHide);
    }

    public static boolean isHideTopProfileImage(Context context) {
        return getBoolean(context, "hide_top_profile_image", false);
    }

    public static void setGreenDotVideo(Context context, boolean isGreenDotVideo) {
        setBoolean(context, "green_dot_video", isGreenDotVideo);
    }

    /**
     * Both green-dot flags read true when unset, unlike most flags in this class.
     */
    public static boolean isGreenDotVideo(Context context) {
        return getBoolean(context, "green_dot_video", true);
    }

    public static void setGreenDotThumbnail(Context context, boolean isGreenDotThumbnail) {
        setBoolean(context, "green_dot_thumbnail", isGreenDotThumbnail);
    }

    public static boolean isGreenDotThumbnail(Context context) {
        return getBoolean(context, "green_dot_thumbnail", true);
    }

    /**
     * For chat 5 this flag is stored as chat_header_add_prefix5 and reads false until set.
     */
    public static void setChatHeaderAddPrefix(Context context, int chatListId, boolean isAdded) {
        setBoolean(context, "chat_header_add_prefix" + chatListId, isAdded);
    }

    public static boolean isChatHeaderAddPrefix(Context context, int chatListId) {
        return getBoolean(context, "chat_header_add_prefix" + chatListId, false);
    }

    public static void setChatHeaderTitlePrefix(Context context, int chatListId, String chatHeaderTitlePrefix) {
        setString(context, "chat_header_title_prefix" + chatListId, chatHeaderTitlePrefix);
    }

    public static String getChatHeaderTitlePrefix(Context context, int chatListId) {
        return getString(context, "chat_header_title_prefix" + chatListId, "");
    }

    /**
     * The three description fields differ only by the digit inside the base name, so for chat 2
     * their keys are chat_header_des1_prefix2, chat_header_des2_prefix2 and
     * chat_header_des3_prefix2.
     */
    public static void setChatHeaderDes1Prefix(Context context, int chatListId, String chatHeaderDes1Prefix) {
        setString(context, "chat_header_des1_prefix" + chatListId, chatHeaderDes1Prefix);
    }

    public static String getChatHeaderDes1Prefix(Context context, int chatListId) {
        return getString(context, "chat_header_des1_prefix" + chatListId, "");
    }

    public static void setChatHeaderDes2Prefix(Context context, int chatListId, String chatHeaderDes2Prefix) {
        setString(context, "chat_header_des2_prefix" + chatListId, chatHeaderDes2Prefix);
    }

    public static String getChatHeaderDes2Prefix(Context context, int chatListId) {
        return getString(context, "chat_header_des2_prefix" + chatListId, "");
    }

    public static void setChatHeaderDes3Prefix(Context context, int chatListId, String chatHeaderDes3Prefix) {
        setString(context, "chat_header_des3_prefix" + chatListId, chatHeaderDes3Prefix);
    }

    public static String getChatHeaderDes3Prefix(Context context, int chatListId) {
        return getString(context, "chat_header_des3_prefix" + chatListId, "");
    }

    public static void setChatHeaderButtonPrefix(Context context, int chatListId, boolean isShown) {
        setBoolean(context, "chat_header_button_prefix" + chatListId, isShown);
    }

    /**
     * Unlike the other per-chat flags, this one reads as true when nothing is stored.
     */
    public static boolean isChatHeaderButtonPrefix(Context context, int chatListId) {
        return getBoolean(context, "chat_header_button_prefix" + chatListId, true);
    }

    public static void setChatHeaderButtonTextPrefix(Context context, int chatListId, String chatHeaderButtonTextPrefix) {
        setString(context, "chat_header_button_text_prefix" + chatListId, chatHeaderButtonTextPrefix);
    }

    public static String getChatHeaderButtonTextPrefix(Context context, int chatListId) {
        return getString(context, "chat_header_button_text_prefix" + chatListId, "");
    }

    /**
     * Friend 4's flag is stored under male_female4 and reads false until set.
     */
    public static void setFriendMale(Context context, int friendId, boolean isMale) {
        setBoolean(context, "male_female" + friendId, isMale);
    }

    public static boolean isFriendMale(Context context, int friendId) {
        return getBoolean(context, "male_female" + friendId, false);
    }
}
