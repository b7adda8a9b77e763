/*
 * Holds the feed settings controls, binds them with ButterKnife in the constructor, and keeps the
 * range label in step with the seek bar.
 */
package com.jalrivan;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class FeedSettingsViewHolder {

    @InjectView(R.id.seek_bar) public SeekBar seekBar;
    @InjectView(R.id.free_btn) public ToggleButton freeButton;
    @InjectView(R.id.exchange_btn) public ToggleButton changeButton;
    @InjectView(R.id.sale_btn) public ToggleButton saleButton;
    @InjectView(R.id.first_btn) public ToggleButton firstButton;
    @InjectView(R.id.second_btn) public ToggleButton secondButton;
    @InjectView(R.id.range_text) public TextView rangeText;

    public FeedSettingsViewHolder(View view, final Context context) {
        // Injection must come first, since the listener below is attached to seekBar and writes
        // rangeText.
        ButterKnife.inject(this, view);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below 10 shows 5 × (progress + 1) km by replacing each letter n in the
                // range_km text, e.g. progress 3 gives 20; progress 10 shows the anywhere text.
                // The label changes only on progress changes, not at construction.
                if (progress != 10)
                    rangeText.setText(context.getString(R.string.range_km).replace("n", String.valueOf(5 * (progress + 1))));
                else
                    rangeText.setText(context.getString(R.string.anywhere));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
