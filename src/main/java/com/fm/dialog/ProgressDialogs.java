/*
 * Shows an indeterminate progress dialog as a fragment under a fixed tag and hides it by finding
 * that tag again, so each FragmentManager holds at most one. show also remembers its manager
 * weakly, which lets the no-argument hide reach it from any thread by posting to the main looper.
 * Both paths use the state-loss variants, so they also run after the activity has saved its state.
 */
package com.fm.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * One indeterminate progress dialog per FragmentManager.
 */
public class ProgressDialogs {

    /**
     * Shared by show and hide; any fragment under this tag counts as the open dialog.
     */
    private static final String TAG = "TAG_PROGRESS";

    /**
     * Replaced on every show call. It is weak so the static field does not keep a finished
     * activity's manager alive.
     */
    private static WeakReference<FragmentManager> managerRef;

    public static void show(FragmentManager fm, boolean cancelable, String message) {
        managerRef = new WeakReference<>(fm);
        // A second show while one dialog is open keeps the first dialog and its message.
        if (fm.findFragmentByTag(TAG) != null) {
            return;
        }
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static void hide(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /**
     * Hides the dialog of the last manager passed to show; safe to call from any thread.
     */
    public static void hide() {
        // Posting moves the fragment transaction to the main thread. The manager is read when the
        // runnable runs, not when hide is called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = managerRef == null ? null : managerRef.get();
                if (fm != null) {
                    hide(fm);
                }
            }
        });
    }

    public static class ProgressFragment extends DialogFragment {

        /**
         * The framework recreates fragments through this no-argument constructor, which is why the
         * message travels in the arguments.
         */
        public ProgressFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Converts 24 dp to pixels; at a density of 3.0 that is 72 px.
            int padding = (int) (24 * getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(getActivity()));

            // With a null message the dialog shows the spinner alone.
            String message = getArguments() == null ? null : getArguments().getString("message");
            if (message != null) {
                TextView text = new TextView(getActivity());
                text.setText(message);
                text.setPadding(padding, 0, 0, 0);
                layout.addView(text);
            }
            return new AlertDialog.Builder(getActivity()).setView(layout).create();
        }
    }
}
