/*
 * A dialog that cannot be closed by Back or by touching outside it. It loads a banner ad and shows
 * it only once the ad has loaded, or removes it if loading fails. Its buttons work as follows:
 * positive calls the registered CloseAdListener, negative dismisses, and neutral hands the context
 * to ImageLoader. Callers should call releaseAd when they are finished, which destroys the AdView.
 */
package com.fm.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppLog;
import com.fm.app.AppPreferences;
import com.fm.util.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CloseAdDialog extends android.support.v7.app.AppCompatDialog implements View.OnClickListener {
    /**
     * Set in onCreate and nulled by releaseAd, so the ad callbacks check for null before touching
     * it.
     */
    private AdView adView;
    /**
     * Optional; while it is null the positive button does nothing.
     */
    private CloseAdListener closeListener;

    public CloseAdDialog(Context context) {
        super(context);
    }

    public void setCloseAdListener(CloseAdListener listener) {
        closeListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_close_ad);
        // Together with the empty onBackPressed, only the negative button or a caller's dismiss
        // can close the dialog.
        setCanceledOnTouchOutside(false);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // GONE on failure also frees the banner's layout space, so the buttons are not pushed
        // around by an empty slot.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AppLog.info("CloseAdDialog", "onAdFailedToLoad");
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                AppLog.info("CloseAdDialog", "onAdLoaded");
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
        adView.loadAd(adRequest);

        TextView tv_positive = (TextView) findViewById(R.id.tv_positive);
        if (tv_positive != null) {
            tv_positive.setOnClickListener(this);
        }
        TextView tv_negative = (TextView) findViewById(R.id.tv_negative);
        if (tv_negative != null) {
            tv_negative.setOnClickListener(this);
        }
        // The neutral button's starting visibility comes from the layout; this code only ever
        // shows it, never hides it.
        TextView tv_neutral = (TextView) findViewById(R.id.tv_neutral);
        if (tv_neutral != null) {
            tv_neutral.setOnClickListener(this);
            // Shown only when the launch count is 30 or more. At exactly 30, the chat list also opens
            // chats directly.
            if (AppPreferences.getLaunchCount(getContext()) >= 30) {
                tv_neutral.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_positive:
                if (closeListener != null) {
                    closeListener.onPositiveClick();
                }
                break;
            case R.id.tv_negative:
                dismiss();
                break;

            case R.id.tv_neutral:
                // Unlike the negative button, this leaves the dialog open; any further effect is
                // up to ImageLoader.
                ImageLoader.onCloseDialogNeutral(getContext());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // forbid to close
    }

    public interface CloseAdListener {
        void onPositiveClick();
    }

    /**
     * Repeat calls do nothing because the field is nulled. Ad callbacks that arrive after release
     * skip their visibility changes.
     */
    public void releaseAd() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
