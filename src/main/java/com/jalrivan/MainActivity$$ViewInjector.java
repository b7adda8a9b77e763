/*
 * Binds MainActivity's unread-message badge views. inject looks up both required views in the
 * source through the ButterKnife finder and stores them on the target, and reset sets both fields
 * back to null.
 */
package com.jalrivan;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.red_circle_container, "field 'msgCounterContainer'");
    target.msgCounterContainer = view;
    view = finder.findRequiredView(source, R.id.red_circle_counter, "field 'msgCounter'");
    target.msgCounter = (TextView) view;
  }

  public static void reset(MainActivity target) {
    target.msgCounterContainer = null;
    target.msgCounter = null;
  }
}
