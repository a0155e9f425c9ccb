/*
 * Builds an AlertDialog from resource ids kept in the fragment's arguments and forwards each
 * button click to a listener set after construction. Both buttons share one forwarding listener,
 * and the which argument tells them apart.
 */
package com.fm.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with a positive and a negative button; both clicks go to the listener.
 */
public class ActionDialog extends DialogFragment {

    /**
     * Not part of the arguments, so it is gone when the system recreates the fragment. Clicks then
     * only close the dialog.
     */
    private DialogInterface.OnClickListener listener;

    /**
     * titleRes 0 shows no title.
     */
    public static ActionDialog newInstance(int titleRes, int messageRes, int positiveRes, int negativeRes) {
        // Arguments survive recreation of the fragment; plain fields do not.
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("message", messageRes);
        args.putInt("positive", positiveRes);
        args.putInt("negative", negativeRes);
        ActionDialog dialog = new ActionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The listener is read at click time, so setListener may be called any time before the
        // click.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("positive"), clickListener)
                .setNegativeButton(args.getInt("negative"), clickListener);
        // 0 is never a valid resource id, so it marks a dialog without a title.
        if (args.getInt("title") != 0) {
            builder.setTitle(args.getInt("title"));
        }
        return builder.create();
    }
}
