/*
 * Lets the user edit a voice message in a chat: whether it shows as playing or paused, its
 * progress and its duration text. The initial state comes from intent extras and is shown by
 * restoreState. The bottom seek bar, the play/pause button and the minute and second fields change
 * that state and call updateViews, which redraws the preview seek bar, icon, button label and
 * time. Save encodes the state into a single chat string, upserts it for the chat and returns it
 * to the caller as the "result" extra.
 */
package com.fm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fb.mes.android.R;
import com.fm.db.FameDataAccess;

public class EditVoiceActivity extends AppCompatActivity implements View.OnClickListener {
    private SeekBar seekBar;
    private ImageView playPauseIcon;
    private Button playPauseButton;
    /**
     * Shared by restoreState, updateViews and the save listener; true selects ic_play and the play
     * label.
     */
    private boolean isPlaying;
    private int progress;
    private TextView timeView;
    private String time;
    private SeekBar bottomSeekBar;
    private EditText minuteEdit;
    private EditText secondEdit;
    private int chatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editvoice);
        if (getIntent() != null) {
            // Defaults to 0, and save does nothing unless the id is positive.
            chatId = getIntent().getIntExtra("EXTRA_NAME_CHATID", 0);
            isPlaying = getIntent().getBooleanExtra("EXTRA_NAME_ISPLAY", false);
            progress = getIntent().getIntExtra("EXTRA_NAME_PROGRESS", 0);
            time = getIntent().getStringExtra("EXTRA_NAME_TIME");
        }
        initViews();
        restoreState();
    }

    private void initViews() {
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatId > 0) {
                    ContentValues values = new ContentValues();
                    values.put("chat_id", chatId);
                    // Encodes state, progress and time into one string: playing at progress 40
                    // with time 1:05 gives "fame_voice_play_40_1:05". The time is taken from the
                    // preview text view, so it is whatever updateViews last wrote.
                    String chat = "fame_voice_"
                            + (isPlaying ? "play" : "pause")
                            + "_" + progress + "_" + timeView.getText();
                    values.put("chat", chat);
                    values.put("time", System.currentTimeMillis());
                    FameDataAccess.upsertChat(EditVoiceActivity.this, values);
                    Intent intent = new Intent();
                    intent.putExtra("result", chat);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        seekBar = (SeekBar) findViewById(R.id.sb_voice);
        // Display only; its progress is set from the bottom seek bar through updateViews.
        seekBar.setEnabled(false);
        playPauseIcon = (ImageView) findViewById(R.id.iv_play_pause);
        timeView = (TextView) findViewById(R.id.tv_time);
        playPauseButton = (Button) findViewById(R.id.bottom_btn_play_pause);
        playPauseButton.setOnClickListener(this);
        bottomSeekBar = (SeekBar) findViewById(R.id.bottom_seek_bar);
        bottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                progress = p;
                updateViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        minuteEdit = (EditText) findViewById(R.id.bottom_edit_minute);
        minuteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s)){
                    int minute = Integer.parseInt(s.toString());
                    // Minutes above 1 are rejected by clearing the field. That setText fires this
                    // watcher again with empty text, which is skipped. updateViews still runs, so
                    // the time shows an empty minute part, as in ":30".
                    if(minute > 1){
                        minuteEdit.setText("");
                        Toast.makeText(EditVoiceActivity.this, getString(R.string.toast_minute), Toast.LENGTH_LONG).show();
                    }
                    updateViews();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        secondEdit = (EditText) findViewById(R.id.bottom_edit_second);
        secondEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(s)){
                    int second = Integer.parseInt(s.toString());
                    // Seconds above 59 are handled the same way: the field is cleared and the time
                    // shows an empty second part, as in "1:".
                    if(second > 59){
                        secondEdit.setText("");
                        Toast.makeText(EditVoiceActivity.this, getString(R.string.toast_second), Toast.LENGTH_LONG).show();
                    }
                    updateViews();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void restoreState() {
        seekBar.setProgress(progress);
        playPauseIcon.setImageResource(isPlaying ? R.drawable.ic_play : R.drawable.ic_pause);
        timeView.setText(time);
        playPauseButton.setText(isPlaying ? R.string.play : R.string.pause);
        bottomSeekBar.setProgress(progress);
        // time is expected as "minute:second"; either part may be empty, as in "1:" saved with
        // the seconds cleared, and the limit -1 keeps that empty part.
        if (!TextUtils.isEmpty(time) && time.contains(":")) {
            String t[] = time.split(":", -1);
            minuteEdit.setText(t[0]);
            minuteEdit.setSelection(t[0].length());
            secondEdit.setText(t[1]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_btn_play_pause:
                // Toggles only the in-memory flag; nothing is stored until save.
                isPlaying = !isPlaying;
                updateViews();
                break;
        }
    }

    /**
     * Redraws the preview from the current fields. The time is minuteEdit, a colon and secondEdit,
     * with a lone "0" for seconds shown as "00": 1 and 0 give "1:00", while 1 and 5 give "1:5".
     */
    private void updateViews() {
        playPauseIcon.setImageResource(isPlaying ? R.drawable.ic_play : R.drawable.ic_pause);
        playPauseButton.setText(isPlaying
                ? R.string.play : R.string.pause);
        seekBar.setProgress(progress);
        timeView.setText(minuteEdit.getText() + ":"
                + (secondEdit.getText().toString().equals("0") ?
                "00" : secondEdit.getText()));
    }
}
