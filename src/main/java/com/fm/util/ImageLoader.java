/*
 * Static helpers used across the screens: building Picasso requests from a path string, reading
 * image paths and sizes from the MediaStore, mapping the stored chat colour number to matching
 * colour and drawable resources, formatting dates, and opening the store page. Every loadImage
 * overload goes through load, which picks Uri or File. The sized overloads also go through sized,
 * which reads the scale setting from AppPreferences on each call.
 */
package com.fm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.model.MediaInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picasso loading, media queries and the chat colour resources.
 */
public class ImageLoader {

    /**
     * These are colour resource ids, not ARGB values; resolve them with ContextCompat.getColor.
     * Their order defines the colour numbers 1..15. ME_BUBBLES and PROGRESS_DRAWABLES must have
     * the same length and order because all three are indexed by colorIndex.
     */
    public static final int[] CHAT_COLORS = {
            R.color.chat_color_1, R.color.chat_color_2, R.color.chat_color_3,
            R.color.chat_color_4, R.color.chat_color_5, R.color.chat_color_6,
            R.color.chat_color_7, R.color.chat_color_8, R.color.chat_color_9,
            R.color.chat_color_10, R.color.chat_color_11, R.color.chat_color_12,
            R.color.chat_color_13, R.color.chat_color_14, R.color.chat_color_15};

    private static final int[] ME_BUBBLES = {
            R.drawable.chat_bubble_me_1, R.drawable.chat_bubble_me_2, R.drawable.chat_bubble_me_3,
            R.drawable.chat_bubble_me_4, R.drawable.chat_bubble_me_5, R.drawable.chat_bubble_me_6,
            R.drawable.chat_bubble_me_7, R.drawable.chat_bubble_me_8, R.drawable.chat_bubble_me_9,
            R.drawable.chat_bubble_me_10, R.drawable.chat_bubble_me_11, R.drawable.chat_bubble_me_12,
            R.drawable.chat_bubble_me_13, R.drawable.chat_bubble_me_14, R.drawable.chat_bubble_me_15};

    private static final int[] PROGRESS_DRAWABLES = {
            R.drawable.drawable_progress_me_1, R.drawable.drawable_progress_me_2, R.drawable.drawable_progress_me_3,
            R.drawable.drawable_progress_me_4, R.drawable.drawable_progress_me_5, R.drawable.drawable_progress_me_6,
            R.drawable.drawable_progress_me_7, R.drawable.drawable_progress_me_8, R.drawable.drawable_progress_me_9,
            R.drawable.drawable_progress_me_10, R.drawable.drawable_progress_me_11, R.drawable.drawable_progress_me_12,
            R.drawable.drawable_progress_me_13, R.drawable.drawable_progress_me_14, R.drawable.drawable_progress_me_15};

    /**
     * Loads at a fixed size, with crop or inside scaling taken from the settings. The tag lets
     * callers pause or cancel Picasso requests as a group.
     */
    public static void loadImage(Context context, String path, Object tag, int width, int height, ImageView view) {
        sized(context, load(context, path).tag(tag), width, height).into(view);
    }

    public static void loadImage(Context context, String path, Object tag, int width, int height, Target target) {
        sized(context, load(context, path).tag(tag), width, height).into(target);
    }

    /**
     * fit true sizes the image to the view with fit(); false loads it at its own size.
     */
    public static void loadImage(Context context, String path, Object tag, Transformation transformation,
                                 ImageView view, boolean fit) {
        RequestCreator request = load(context, path).tag(tag).transform(transformation);
        // Without fit no resize is applied, and so neither centerCrop nor centerInside is either.
        if (fit) {
            request.fit();
        }
        request.into(view);
    }

    /**
     * fit true sizes the image to the view with fit() instead of width and height.
     */
    public static void loadImage(Context context, String path, Object tag, int width, int height,
                                 Transformation transformation, ImageView view, boolean fit) {
        RequestCreator request = load(context, path).tag(tag);
        // Picasso does not accept fit together with resize, so exactly one of them is applied.
        if (fit) {
            request.fit();
        } else {
            sized(context, request, width, height);
        }
        request.transform(transformation).into(view);
    }

    /**
     * Strings with a scheme are loaded as Uri, anything else as a file path.
     */
    private static RequestCreator load(Context context, String path) {
        Picasso picasso = Picasso.with(context);
        if (TextUtils.isEmpty(path)) {
            // The cast selects the Uri overload, so an empty path is never turned into a File.
            return picasso.load((Uri) null);
        }
        // The "http" prefix also matches https. A path such as /sdcard/a.jpg matches none of these
        // prefixes and is loaded as a File.
        if (path.startsWith("content:") || path.startsWith("file:") || path.startsWith("http")
                || path.startsWith("android.resource:")) {
            return picasso.load(Uri.parse(path));
        }
        return picasso.load(new File(path));
    }

    /**
     * The settings' image scale type picks centerCrop, otherwise centerInside.
     */
    private static RequestCreator sized(Context context, RequestCreator request, int width, int height) {
        // Picasso requires resize before centerCrop or centerInside, so this call has to come
        // first.
        request.resize(width, height);
        if (AppPreferences.isProfileImageScaleType(context)) {
            request.centerCrop();
        } else {
            request.centerInside();
        }
        return request;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        // A file Uri already carries the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return "";
        }
        Cursor cursor = null;
        try {
            // Asks the provider for its DATA column. A provider without that column makes
            // getColumnIndexOrThrow throw, which the catch below turns into "".
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                return path == null ? "" : path;
            }
        } catch (Exception e) {
            // Any failure gives "", the same as finding no row; the finally block still closes the
            // cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Size in kilobytes and dimensions of the MediaStore image stored at path, or null when there is none.
     */
    public static MediaInfo queryMediaInfo(ContentResolver resolver, String path) {
        Cursor cursor = null;
        try {
            // Looks the image up by exact match on DATA, so a path written differently from the
            // stored one finds no row.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH,
                            MediaStore.Images.Media.HEIGHT},
                    MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                MediaInfo info = new MediaInfo();
                // Column indexes follow the projection order. SIZE is in bytes and the integer
                // division truncates: 1,536,000 bytes gives 1500, and anything under 1024 gives 0.
                info.size = cursor.getInt(0) / 1024;
                info.width = cursor.getInt(1);
                info.height = cursor.getInt(2);
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The chosen chat colour as 0..14; anything out of range reads as the first colour.
     */
    private static int colorIndex(Context context) {
        int color = AppPreferences.getChatColor(context);
        // Handles an unset or stale value: 0 and 16 both become 1, which is index 0. A stored 7
        // gives index 6.
        if (color < 1 || color > CHAT_COLORS.length) {
            color = 1;
        }
        return color - 1;
    }

    public static int getThemeColor(Context context) {
        // Returns a colour resource id, not the colour itself.
        return CHAT_COLORS[colorIndex(context)];
    }

    public static int getMeBubbleResource(Context context) {
        return ME_BUBBLES[colorIndex(context)];
    }

    public static int getProgressDrawableRes(Context context) {
        return PROGRESS_DRAWABLES[colorIndex(context)];
    }

    /**
     * Today's date as shown in a date row.
     */
    public static String getDateText(Context context) {
        // Uses full weekday and month names in the device's default locale; the context is not
        // used.
        return formatDate("EEEE, MMMM d, yyyy", System.currentTimeMillis());
    }

    public static String formatDate(String pattern, long millis) {
        // Creates a new formatter per call because SimpleDateFormat keeps mutable state and must
        // not be shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // getRealSize includes the areas of the system bars, unlike getSize.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static void scanFile(Context context, File file) {
        // Tells the media scanner about the file so that MediaStore queries such as queryMediaInfo
        // can find it. The scan runs asynchronously and no callback is passed.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    // The app has no purchase, so ads are never removed.
    public static boolean isAdFree() {
        return false;
    }

    /**
     * Opens the app's store page, in the store app or else in the browser.
     */
    public static void onCloseDialogNeutral(Context context) {
        String packageName = context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // The context may not be an activity, and starting an activity from another context
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the store scheme. If no browser is present either, this
            // second startActivity throws to the caller.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
