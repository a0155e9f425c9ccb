/*
 * Robolectric tests of the main screen's exit dialog, its rating prompt and the ads that can stand
 * between a tap and the screen it opens. The launch count kept in preferences decides both: up to
 * 30 launches chats open directly, from 30 on the exit dialog offers rating, and past 30 every
 * second chat tap waits for an ad behind the rel_progress overlay. A wait ends when the ad closes,
 * fails or times out after seven seconds, and only the first of these opens the chat.
 */
package com.fm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.view.CloseAdDialog;
import com.fm.view.FragmentChatList;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitAndAdsTest {

    /** Starts the main screen as its launch number count (onCreate adds this launch). */
    private static MainActivity launch(int count) {
        // Stores one less because creating the main screen adds the current launch, e.g.
        // launch(30) stores 29 and onCreate makes it 30.
        AppPreferences.setLaunchCount(Ui.app(), count - 1);
        return Ui.startMain();
    }

    private static Dialog exitDialog(MainActivity main) {
        // Back on the main screen must open the close-ad dialog instead of finishing.
        main.onBackPressed();
        Ui.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CloseAdDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static View progress(MainActivity main) {
        return main.findViewById(R.id.rel_progress);
    }

    /**
     * On an ordinary launch the dialog hides both the ad and the rating button and shows no toast.
     */
    @Test
    public void backShowsTheExitDialogWhereCancelStaysAndExitFinishes() {
        MainActivity main = Ui.startMain();
        Dialog dialog = exitDialog(main);

        assertEquals(View.GONE, dialog.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_neutral).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Back inside the dialog does not dismiss it; only the buttons do.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_negative).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        dialog = exitDialog(main);
        dialog.findViewById(R.id.tv_positive).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * The thirtieth launch also toasts a rating request; rating starts a view intent for the store
     * page and leaves the dialog open.
     */
    @Test
    public void thirtiethLaunchAsksForARatingAndRateOpensTheStorePage() {
        MainActivity main = launch(30);
        assertEquals(30, AppPreferences.getLaunchCount(main));
        Dialog dialog = exitDialog(main);

        assertEquals(Ui.string(R.string.request_rate), ShadowToast.getTextOfLatestToast());
        View rate = dialog.findViewById(R.id.tv_neutral);
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.fb.mes.android", store.getDataString());
        assertTrue(dialog.isShowing());
    }

    /**
     * From launch 31 the button remains but the toast is only shown on launch 30.
     */
    @Test
    public void rateButtonStaysAfterTheThirtiethLaunchButTheToastDoesNot() {
        MainActivity main = launch(31);
        Dialog dialog = exitDialog(main);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_neutral).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startupAdOverlayShowsUntilTheAdFails() {
        // Turned off so the main tutorial cannot cover the screen during the check.
        AppPreferences.setTapTargetMain(Ui.app(), false);
        // the steps of setup() short of visible(), which runs what the ads posted
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume();
        MainActivity main = controller.get();
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        // The overlay is up while the start-up ad has neither loaded nor failed.
        assertEquals(View.VISIBLE, progress(main).getVisibility());

        controller.visible();
        Ui.idle();
        assertEquals(View.GONE, progress(main).getVisibility());
        // With the overlay gone a tap goes through and opens the profile screen.
        main.fab.performClick();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startupTimeoutHidesTheOverlayAfterSevenSeconds() {
        MainActivity main = Ui.startMain();
        // as if the start-up ad were still loading when its time runs out (the stand-in fails at once)
        progress(main).setVisibility(View.VISIBLE);

        // The seven second timeout fires at 7000 ms after start, not 100 ms earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertEquals(View.VISIBLE, progress(main).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, progress(main).getVisibility());
    }

    @Test
    public void firstLaunchLoadsNoStartupAd() {
        // A fresh first launch loads no start-up ad, so the overlay stays gone.
        MainActivity main = Robolectric.buildActivity(MainActivity.class)
                .create().start().postCreate(null).resume().get();
        assertEquals(View.GONE, progress(main).getVisibility());
    }

    /**
     * Past 30 launches the first chat tap opens directly but the second waits for the ad.
     */
    @Test
    public void pastThirtyLaunchesTheSecondChatTapOpensTheChatAfterTheAdFails() {
        MainActivity main = launch(31);
        RecyclerView list = Ui.list(Ui.page(main, FragmentChatList.class));
        list.getChildAt(0).performClick();
        // The first chat row opens chat list 3.
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));

        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, progress(main).getVisibility());
        // While the overlay is up the floating button starts nothing.
        main.fab.performClick();
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Running the looper lets the ad fail, which hides the overlay and opens the tapped chat
        // with its id and names.
        Ui.idle();

        assertEquals(View.GONE, progress(main).getVisibility());
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("id", -1));
        assertEquals("Tom", chat.getStringExtra("names"));
        // the timeout that the failure cancelled opens it no second time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A chat ad on a slow network: it loads only when the test says so, and closes when shown. */
    private static class SlowAd extends InterstitialAd {
        AdListener listener;
        boolean loaded;

        SlowAd(Context context) {
            super(context);
        }

        @Override
        public void setAdListener(AdListener listener) {
            this.listener = listener;
        }

        /**
         * Only clears the loaded flag, so every load stays pending until the test sets it.
         */
        @Override
        public void loadAd(AdRequest request) {
            loaded = false;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        /**
         * Closing at once lets the chat open right after show is called.
         */
        @Override
        public void show() {
            listener.onAdClosed();
        }
    }

    @Test
    public void aChatAdPastItsTimeoutOpensTheChatAndALaterAdInTimeIsShown() throws Exception {
        MainActivity main = launch(31);
        SlowAd ad = new SlowAd(main);
        // Replaces the screen's private chat ad by reflection so its loading can be controlled.
        Field chatAd = MainActivity.class.getDeclaredField("chatAd");
        chatAd.setAccessible(true);
        chatAd.set(main, ad);
        RecyclerView list = Ui.list(Ui.page(main, FragmentChatList.class));
        list.getChildAt(0).performClick();
        shadowOf(main).getNextStartedActivity();

        list.getChildAt(1).performClick();
        // With no load the seven second timeout opens chat 2 and hides the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(View.GONE, progress(main).getVisibility());
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));

        list.getChildAt(2).performClick();
        // The next waiting tap gets a load in time; onAdLoaded shows the ad, whose close opens
        // chat 1.
        ad.loaded = true;
        ad.listener.onAdLoaded();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));
        // After the ad closed, the pending timeout opens nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * At 30 launches a second chat tap opens at once and never shows the overlay.
     */
    @Test
    public void upToThirtyLaunchesEveryChatTapOpensDirectly() {
        MainActivity main = launch(30);
        RecyclerView list = Ui.list(Ui.page(main, FragmentChatList.class));
        list.getChildAt(0).performClick();
        shadowOf(main).getNextStartedActivity();

        list.getChildAt(1).performClick();
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("id", -1));
        assertEquals(View.GONE, progress(main).getVisibility());
    }
}
