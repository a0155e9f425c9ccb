/*
 * Test helpers that drive the app under Robolectric. Each action (starting a screen, a tap, a menu
 * pick, following a started activity) is followed by idle, so work queued on the main looper has
 * run before the test looks at views. openChat goes through page, list and texts to find and click
 * a row. follow then builds the activity that the click started, from its recorded intent. back
 * must come after the started screen has finished and set its result. count and value read the
 * content provider through the resolver, and recordCursors puts a cursor-keeping provider in place
 * of the app's one for the contract authority.
 */
package com.fm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.db.DataProvider;
import com.fm.db.FameContract;
import com.fm.view.FragmentChatList;
import com.fm.view.FragmentFriend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: starts it, follows the screens it opens, answers them and
 * picks items from the menus it shows.
 */
final class Ui {

    private Ui() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // idle runs only the main-thread tasks that are due now; delayed ones wait until the
        // looper clock is moved on, as await does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until done holds, for work that other threads hand back to it. */
    static void await(BooleanSupplier done) {
        // Gives up after ten seconds of wall time, so a condition that never holds fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // other threads' delayed messages wait for the main looper's clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives other threads time to post their results before the next
            // check.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the main screen after the first launch, with its tutorial already gone through. */
    static MainActivity startMain() {
        // Both flags are set before the activity is built, so MainActivity already reads them as
        // false when it is created.
        AppPreferences.setTapTargetMain(app(), false);
        AppPreferences.setTapTargetChat(app(), false);
        // setup takes the activity through create, start and resume, so its views and fragments
        // exist on return.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Shows the main screen's page of this type (Friends, then Chats) and returns its view. */
    static View page(MainActivity main, Class<? extends Fragment> type) {
        ViewPager pager = view(main.getWindow().getDecorView(), R.id.viewpager);
        // Any type other than FragmentFriend selects page 1, so this only tells apart the two
        // pages, Friends and Chats.
        pager.setCurrentItem(type == FragmentFriend.class ? 0 : 1);
        idle();
        // The first fragment of the type is used; its view may be null if that fragment has not
        // created one yet.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the chat with these member names on the Chats page and opens it. */
    static ChatActivity openChat(MainActivity main, String names) {
        RecyclerView chats = list(page(main, FragmentChatList.class));
        // indexOf gives -1 when no row has exactly these names; getChildAt(-1) then returns null,
        // and performClick throws NullPointerException.
        chats.getChildAt(texts(chats, R.id.tv_names).indexOf(names)).performClick();
        idle();
        return follow(main, ChatActivity.class);
    }

    /** Opens the activity that from started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Only peeks, so the intent stays recorded for later calls on the same screen.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing was started", intent);
        // Fails unless the intent names exactly this class; an intent with no component throws
        // NullPointerException here instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the same intent hands the new activity the extras the app put into it.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void back(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // The request comes from from's record of startActivityForResult calls, so from must have
        // started finished that way, or this is null and throws; the code and data are whatever
        // finished set before it ended.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        // Robolectric matches the request intent to its request code and calls from's
        // onActivityResult with it.
        shadowOf(from).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    static <T extends View> T view(View root, int id) {
        T view = root.findViewById(id);
        // A missing id fails the test here rather than later with a NullPointerException.
        assertNotNull(view);
        return view;
    }

    static RecyclerView list(View root) {
        RecyclerView list = view(root, R.id.recyclerView);
        // A RecyclerView has no row children until it is measured and laid out; only rows that fit
        // in 1080 by 5000 pixels become children, so texts and openChat never see rows below that.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** The texts of the views with this id in each row. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must contain a TextView with this id, or the cast or getText throws.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps or long-presses a view and picks the item titled title from the menu it shows. */
    static void pick(View view, boolean longPress, String title) {
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        idle();
        // Takes the most recently shown dialog, so if the tap opened none, an older dialog still
        // on record is searched instead.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = find(menu.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Titles are matched exactly, case included, against each adapter item's toString; the
            // first match is clicked.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Writes a small PNG to file, as a picture the user could pick. */
    static File png(File file) throws Exception {
        // The result of mkdirs is ignored; if the folder can't be made, the stream constructor
        // throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 by 30 bitmap; for PNG, which is lossless, the quality value 100 is
            // ignored.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String string(int id) {
        return app().getString(id);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order: the view itself is tested first, then each child's subtree;
        // null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static int count(Uri uri, String selection, String... args) {
        // No projection and no sort; the try closes the cursor. A null cursor, as from an unknown
        // uri, throws here.
        try (Cursor cursor = app().getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** From now on the app's provider keeps each cursor it hands out in the list returned. */
    static List<Cursor> recordCursors() {
        // Creating the provider with the contract's authority registers it with the resolver, so
        // later queries for that authority reach this instance.
        return Robolectric.buildContentProvider(CursorRecorder.class)
                .create(FameContract.baseUri.getAuthority()).get().cursors;
    }

    /** The app's own provider, remembering the cursors of its queries. */
    public static class CursorRecorder extends DataProvider {
        /**
         * Holds every cursor query returned, in call order, including null ones.
         */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            cursors.add(cursor);
            return cursor;
        }
    }

    static String value(Uri uri, String column, String selection, String... args) {
        try (Cursor cursor = app().getContentResolver().query(uri, null, selection, args, null)) {
            // Reads the last matching row, not the first, and null when nothing matches; an
            // unknown column throws.
            return cursor.moveToLast() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }
}
