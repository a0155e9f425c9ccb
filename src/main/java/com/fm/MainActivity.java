/*
 * Hosts the main tabbed screen with a banner ad, a startup interstitial, a per-chat interstitial
 * and a first-run tutorial. onCreate adds the tabs fragment and starts the banner. A stored flag
 * then picks one of two paths: load the startup interstitial under a 7000 ms timeout, or run two
 * chained tap-target tutorials. Each interstitial load raises a progress overlay that blocks the
 * floating button and the menu until the ad loads, fails, closes or times out. The timeouts are
 * messages 1 and 2, read by handleMessage, and the flags those messages set stop a late ad from
 * showing. loadChatAd holds back opening the selected chat until its ad closes, fails or times
 * out.
 */
package com.fm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.util.WeakHandler;
import com.fm.view.CloseAdDialog;
import com.fm.view.FragmentChatList;
import com.fm.view.FragmentFriend;
import com.fm.view.MainTabsFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

public class MainActivity extends AppCompatActivity implements Handler.Callback{

    private AdView adView;
    private InterstitialAd friendAd;
    private InterstitialAd chatAd;
    private RelativeLayout progressLayout;
    private CloseAdDialog exitDialog;

    /**
     * Set by message 1 and never cleared, so once the 7000 ms window passes the startup ad is
     * dropped even if it loads later.
     */
    private boolean friendAdTimedOut;
    /**
     * Set by message 2; loadChatAd clears it on each call so every chat ad gets a fresh window.
     */
    private boolean chatAdTimedOut;
    /**
     * One window shared by the startup and chat interstitial timeouts.
     */
    private final int adTimeoutMillis = 7000;

    /**
     * Nulled in onDestroy; the null checks before each use then skip scheduling or cancelling from
     * late ad callbacks.
     */
    private WeakHandler<MainActivity> timeoutHandler = new WeakHandler<>(this);
    public FloatingActionButton fab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressLayout = (RelativeLayout) findViewById(R.id.rel_progress);

        // Armed even when the tutorial runs instead of the ad; on that path message 1 only sets an
        // unused flag and hides the overlay.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(1);
            timeoutHandler.sendEmptyMessageDelayed(1, adTimeoutMillis);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
            setSupportActionBar(toolbar);
        }

        // Only on a fresh start: after recreation the fragment manager restores the tabs fragment,
        // and replacing it again would discard it.
        if (savedInstanceState == null) {
            addContentFragment();
        }

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }
        });

        adView.loadAd(adRequest);


        // Interstitial shown at startup
        if (!AppPreferences.isTapTargetMain(this)){
            // Any exception while setting up the interstitials is printed and skipped, so onCreate
            // still wires the button, the tutorial and the exit dialog.
            try {
                MobileAds.initialize(this, getString(R.string.ad_id));

                friendAd = new InterstitialAd(this);

                friendAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
                AdRequest adRequest2 = new AdRequest.Builder().build();
                friendAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        hideProgress();

                        // Shown only if it loaded inside the window; cancelling message 1 keeps
                        // the timeout from firing while the ad is up. Example: loaded at 5000 ms
                        // it shows; loaded at 8000 ms the flag was set at 7000 ms, so it is
                        // dropped.
                        if (!isFinishing() && friendAd != null && friendAd.isLoaded() && !friendAdTimedOut) {
                            if (timeoutHandler != null) {
                                timeoutHandler.removeMessages(1);
                            }
                            friendAd.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        hideProgress();
                    }

                    @Override
                    public void onAdClosed() {
                        hideProgress();
                    }
                });
                friendAd.loadAd(adRequest2);
                // The overlay goes up after the request is sent and comes down on load, failure,
                // close or message 1.
                showProgress();


                // Ad For Chat Tab.
                chatAd = new InterstitialAd(this);
                // Only given its unit id here; loadChatAd attaches a fresh listener and sends the
                // request each time it is called.
                chatAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_chatting));

            } catch (Exception e){
                e.printStackTrace();
            }

        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignored while the ad overlay is up. Otherwise acts on whichever tab is
                // user-visible, checking the friend tab first; if neither is found and visible,
                // nothing happens.
                if ((progressLayout == null) || (progressLayout.getVisibility() != View.VISIBLE)) {
                    if (findFriendFragment() != null && findFriendFragment().getUserVisibleHint()) {
                        findFriendFragment().openAddFriend();
                    } else if (findChatListFragment() != null && findChatListFragment().getUserVisibleHint()) {
                        findChatListFragment().openAddChat();
                    }
                }
            }
        });

        // Runs only while the stored tutorial flag is set, the opposite case from the startup ad
        // above.
        showAddFriendTutorial();

        if (exitDialog == null) {
            exitDialog = new CloseAdDialog(this);
            // A positive click finishes the activity; onBackPressed shows this dialog instead of
            // leaving directly.
            exitDialog.setCloseAdListener(new CloseAdDialog.CloseAdListener() {
                @Override
                public void onPositiveClick() {
                    finish();
                }
            });
        }

        // Counted once per onCreate, so a recreation such as a rotation also counts.
        int launchCount = AppPreferences.getLaunchCount(this);
        launchCount = launchCount + 1;

        AppPreferences.setLaunchCount(this, launchCount);
    }

    private void addContentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag must match the lookup in showAddChatTutorial.
        transaction.replace(R.id.sample_content_fragment, new MainTabsFragment(), "SlidingTabsBasicFragment");

        transaction.commit();
    }

    /**
     * Matches by simple class name rather than by type and returns the first match, or null when
     * the list is null or holds none.
     */
    private FragmentFriend findFriendFragment() {
        List<Fragment> fs = getSupportFragmentManager().getFragments();
        if (fs != null) {
            for (int i = 0; i < fs.size(); i++) {
                Fragment f = fs.get(i);
                if (f != null && TextUtils.equals(f.getClass().getSimpleName(), "FragmentFriend")) {
                    return (FragmentFriend) fs.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as findFriendFragment, for the chat list fragment.
     */
    private FragmentChatList findChatListFragment() {
        List<Fragment> fs = getSupportFragmentManager().getFragments();
        if (fs != null) {
            for (int i = 0; i < fs.size(); i++) {
                Fragment f = fs.get(i);
                if (f != null && TextUtils.equals(f.getClass().getSimpleName(), "FragmentChatList")) {
                    return (FragmentChatList) fs.get(i);
                }
            }
        }
        return null;
    }

    public void refreshChatList() {
        // No-op while finishing or when the fragment manager holds no chat list fragment.
        if (!isFinishing() && findChatListFragment() != null) {
            findChatListFragment().loadChatList();
        }
    }

    private void showAddFriendTutorial(){

        // Dismissing this first step chains into showAddChatTutorial; the flag is cleared only at
        // the end of that second step.
        if (AppPreferences.isTapTargetMain(this)) {
            com.getkeepsafe.taptargetview.TapTargetView.showFor(this,
                    com.getkeepsafe.taptargetview.TapTarget.forView(findViewById(R.id.fab),
                            getString(R.string.taptarget_main_add_friend), getString(R.string.taptarget_main_add_friend_1))
                            .cancelable(false)
                            .targetRadius(29),
                    new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
                        @Override
                        public void onTargetDismissed(com.getkeepsafe.taptargetview.TapTargetView view, boolean userInitiated) {
                            showAddChatTutorial();
                        }
                    });
        }
    }

    private void showAddChatTutorial(){
        MainTabsFragment fragment = (MainTabsFragment) getSupportFragmentManager().findFragmentByTag("SlidingTabsBasicFragment");
        // If the tabs fragment is missing, the second step is skipped and the flag stays set, so
        // both steps run again on the next launch and the startup ad stays off.
        if (fragment != null) {
            fragment.showChatTab();
            com.getkeepsafe.taptargetview.TapTargetView.showFor(this,
                    com.getkeepsafe.taptargetview.TapTarget.forView(findViewById(R.id.fab),
                            getString(R.string.taptarget_main_add_chat), getString(R.string.taptarget_main_add_chat_1))
                            .cancelable(false)
                            .targetRadius(29),
                    new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
                        @Override
                        public void onTargetDismissed(com.getkeepsafe.taptargetview.TapTargetView view, boolean userInitiated) {
                            // Clearing the flag ends the tutorial for later launches and lets the
                            // startup interstitial load from the next onCreate on.
                            AppPreferences.setTapTargetMain(MainActivity.this, false);
                        }
                    });
        }
    }

    private void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    // Message 1: startup ad timed out, message 2: chat ad timed out.
    @Override
    public boolean handleMessage(Message message) {

        // Once onDestroy has nulled the handler, or while finishing, pending timeouts do nothing.
        if (timeoutHandler == null || isFinishing()) {
            return false;
        }

        if (message.what == 1) {
            // onAdLoaded checks this flag, so a later load hides the overlay but never shows the
            // ad.
            friendAdTimedOut = true;
            hideProgress();
        } else if (message.what == 2) {
            // The chat ad took too long: the selected chat opens now, and the ad is not shown
            // if it loads later.
            chatAdTimedOut = true;
            hideProgress();
            // The chat opens here instead of after the ad; onAdFailedToLoad checks the flag, so it
            // does not open the chat a second time.
            if (findChatListFragment() != null) {
                findChatListFragment().openSelectedChat();
            }
        }

        return false;
    }

    @Override
    protected void onDestroy() {

        // Drops both pending timeouts, then nulls the handler so every later null check skips it.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(1);
            timeoutHandler.removeMessages(2);

            timeoutHandler = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (exitDialog != null) {
            exitDialog.releaseAd();
            exitDialog.dismiss();
            exitDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The banner pauses before super.onPause and resumes after super.onResume.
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
    public void onBackPressed() {
        // While the dialog exists, back never leaves directly; leaving goes through its positive
        // button. Example: in a session where the count reached exactly 30, every back press also
        // shows the rating toast; at 29 or 31 it does not.
        if (exitDialog != null) {
            exitDialog.show();

            int launchCount = AppPreferences.getLaunchCount(this);
            if (launchCount == 30){
                Toast.makeText(this, getString(R.string.request_rate), Toast.LENGTH_LONG).show();
            }

        } else {
            super.onBackPressed();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While the overlay is up, every menu item is consumed and ignored.
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {

            return true;

        } else {

            if (item.getItemId() == R.id.setting) {

                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                return true;

            } else if (item.getItemId() == R.id.menu_person_add) {
                // The two add items fall through to super after acting, unlike settings, which
                // returns true.
                if (findFriendFragment() != null) {
                    findFriendFragment().openAddFriend();
                }

            } else if (item.getItemId() == R.id.menu_chat_add) {
                if (findChatListFragment() != null) {
                    findChatListFragment().openAddChat();
                }
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the selected chat after the chat ad either closes or fails to load, or at the message
     * 2 timeout. Progress stays visible until load, failure, close or that timeout.
     */
    public void loadChatAd() {

        // Each load gets its own 7000 ms window; an earlier timeout does not block this ad.
        chatAdTimedOut = false;
        AdRequest adRequest = new AdRequest.Builder().build();
        // A new listener on each call replaces the previous one, so its callbacks read the
        // chatAdTimedOut that was just reset.
        chatAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                hideProgress();

                // Cancelling message 2 before showing means the chat opens only from onAdClosed. A
                // load after the timeout shows nothing, since message 2 already opened the chat.
                if (!isFinishing() && chatAd != null && chatAd.isLoaded() && !chatAdTimedOut) {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(2);
                    }

                    chatAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                hideProgress();
                // The chat opens once: here before the timeout, which is then cancelled, or
                // from the timeout itself.
                if (timeoutHandler != null) {
                    timeoutHandler.removeMessages(2);
                }
                if (!isFinishing() && !chatAdTimedOut && findChatListFragment() != null) {
                    findChatListFragment().openSelectedChat();
                }
            }

            @Override
            public void onAdClosed() {
                hideProgress();
                // Only a shown ad can close, and showing cancelled the timeout, so on this path
                // the chat opens only here.
                if (!isFinishing() && findChatListFragment() != null) {
                    findChatListFragment().openSelectedChat();
                }
            }
        });

        // The listener is attached before the request, and message 2 is scheduled last, replacing
        // any earlier one.
        chatAd.loadAd(adRequest);
        showProgress();

        // Example: the load starts at 0 ms; a failure at 3000 ms cancels message 2 and opens the
        // chat; with no callback by 7000 ms, message 2 opens it instead.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(2);
            timeoutHandler.sendEmptyMessageDelayed(2, adTimeoutMillis);
        }
    }
}
