/*
 * Binds the seven view fields of FeedSettingsViewHolder by looking each id up under the source
 * through ButterKnife's finder and casting it to the field's type; reset sets the same fields back
 * to null.
 */
package com.jalrivan;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

public class FeedSettingsViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jalrivan.FeedSettingsViewHolder target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted text names the field for that
    // error; a view of the wrong class makes the cast throw ClassCastException.
    view = finder.findRequiredView(source, R.id.seek_bar, "field 'seekBar'");
    target.seekBar = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.free_btn, "field 'freeButton'");
    target.freeButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.exchange_btn, "field 'changeButton'");
    target.changeButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.sale_btn, "field 'saleButton'");
    target.saleButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.first_btn, "field 'firstButton'");
    target.firstButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.second_btn, "field 'secondButton'");
    target.secondButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.range_text, "field 'rangeText'");
    target.rangeText = (TextView) view;
  }

  /**
   * Nulls every field set by inject, so the holder must be injected again before its views are
   * touched.
   */
  public static void reset(com.jalrivan.FeedSettingsViewHolder target) {
    target.seekBar = null;
    target.freeButton = null;
    target.changeButton = null;
    target.saleButton = null;
    target.firstButton = null;
    target.secondButton = null;
    target.rangeText = null;
  }
}
