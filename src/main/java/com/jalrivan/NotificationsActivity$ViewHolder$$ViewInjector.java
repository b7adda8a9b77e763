/*
 * Binds the three views of a notification row to a ViewHolder's fields by resource id, with
 * findRequiredView failing when an id is absent. reset clears those same three fields so the
 * holder drops its view references.
 */
package com.jalrivan;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class NotificationsActivity$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, NotificationsActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.text, "field 'text'");
    target.text = (TextView) view;
    view = finder.findRequiredView(source, R.id.created_at, "field 'createdAt'");
    target.createdAt = (TextView) view;
  }

  public static void reset(NotificationsActivity.ViewHolder target) {
    target.image = null;
    target.text = null;
    target.createdAt = null;
  }
}
