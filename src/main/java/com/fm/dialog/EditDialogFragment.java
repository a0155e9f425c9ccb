/*
 * Shows an EditText inside an AlertDialog, configured from the arguments, and reports button
 * clicks together with the current text. onCreateDialog builds the field and the negative button.
 * onStart, which runs after the dialog is shown, attaches the positive handler, so it relies on
 * onCreateDialog having run first. A listener that accepts the text on the positive button has to
 * call dismiss itself.
 */
package com.fm.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * A dialog with one text field. The positive button does not close the dialog by itself, so the
 * listener can reject the text and keep it open.
 */
public class EditDialogFragment extends DialogFragment {

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; message is the field's text at
     * the moment of the click.
     */
    public interface DialogResultListener {
        void onDialogResult(DialogInterface dialog, int which, String message);
    }

    private DialogResultListener listener;
    /**
     * Created in onCreateDialog and read by both click handlers.
     */
    private EditText editText;

    public static EditDialogFragment newInstance(int titleRes, String text, int hintRes, int minLines,
                                                 int positiveRes, int negativeRes) {
        // Defaults to a multi-line field without select-all.
        return newInstance(titleRes, text, hintRes, minLines, positiveRes, negativeRes, false, false);
    }

    /**
     * hintRes 0 shows no hint.
     */
    public static EditDialogFragment newInstance(int titleRes, String text, int hintRes, int minLines,
                                                 int positiveRes, int negativeRes,
                                                 boolean singleLine, boolean selectAll) {
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putString("text", text);
        args.putInt("hint", hintRes);
        args.putInt("min_lines", minLines);
        args.putInt("positive", positiveRes);
        args.putInt("negative", negativeRes);
        args.putBoolean("single_line", singleLine);
        args.putBoolean("select_all", selectAll);
        EditDialogFragment fragment = new EditDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setResultListener(DialogResultListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        editText = new EditText(getActivity());
        // A null text leaves the field empty.
        editText.setText(args.getString("text"));
        if (args.getInt("hint") != 0) {
            editText.setHint(args.getInt("hint"));
        }
        editText.setMinLines(args.getInt("min_lines"));
        if (args.getBoolean("single_line")) {
            editText.setSingleLine();
        }
        if (args.getBoolean("select_all")) {
            editText.setSelectAllOnFocus(true);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setView(editText)
                .setPositiveButton(args.getInt("positive"), null)
                .setNegativeButton(args.getInt("negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogResult(dialog, DialogInterface.BUTTON_NEGATIVE,
                                    editText.getText().toString());
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces the positive click after show(), which is what keeps the dialog open.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        // The button exists only once the dialog has been shown, which super.onStart does.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the positive button closes the dialog, like a plain
                // AlertDialog button.
                if (listener != null) {
                    listener.onDialogResult(getDialog(), DialogInterface.BUTTON_POSITIVE,
                            editText.getText().toString());
                } else {
                    dismiss();
                }
            }
        });
    }
}
