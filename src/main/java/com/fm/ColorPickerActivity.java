/*
 * Builds one full-width coloured row at runtime for each entry of ImageLoader.CHAT_COLORS,
 * labelled with its number. A tap saves that number through AppPreferences, sets RESULT_OK and
 * finishes, so a caller that started the screen for a result learns that the colour changed.
 */
package com.fm;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fb.mes.android.R;
import com.fm.app.AppPreferences;
import com.fm.util.ImageLoader;

/**
 * Lists the 15 chat colours; a tap stores the colour number (1..15) and closes the screen.
 */
public class ColorPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        setTitle(R.string.chat_color);

        LinearLayout colors = (LinearLayout) findViewById(R.id.lin_colors);
        // Converts 48 dp to pixels; at a density of 2.0 each row is 96 px high.
        int rowHeight = (int) (48 * getResources().getDisplayMetrics().density);
        // Counts from 1 because the stored value is the colour number, not an array index; number
        // 3 uses CHAT_COLORS[2].
        for (int i = 1; i <= ImageLoader.CHAT_COLORS.length; i++) {
            // The click listener needs a final copy. It captures this row's number, not the loop
            // variable that keeps changing.
            final int color = i;
            TextView row = new TextView(this);
            row.setText(String.valueOf(color));
            row.setTextColor(Color.WHITE);
            row.setGravity(Gravity.CENTER);
            row.setBackgroundColor(ContextCompat.getColor(this, ImageLoader.CHAT_COLORS[color - 1]));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores 1..15. ImageLoader maps it back to an index when it picks the theme
                    // colour, bubble and progress drawable.
                    AppPreferences.setChatColor(ColorPickerActivity.this, color);
                    setResult(RESULT_OK);
                    finish();
                }
            });
            colors.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        }
    }
}
