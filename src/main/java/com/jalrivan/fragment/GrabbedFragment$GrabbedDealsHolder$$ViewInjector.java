/*
 * Binds the eight views of a grabbed-deal row to a GrabbedDealsHolder and clears them again.
 * inject finds each required view by id in the source and casts the image and text views to their
 * types. The indicator, count container and badge container stay plain Views, which the holder
 * uses only for visibility and background. reset sets every field back to null.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class GrabbedFragment$GrabbedDealsHolder$$ViewInjector {
  /**
   * If an id is missing, findRequiredView fails with a message naming the field it was meant for.
   */
  public static void inject(ButterKnife.Finder finder, final GrabbedFragment.GrabbedDealsHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.offer_image, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.offer_username, "field 'username'");
    target.username = (TextView) view;
    view = finder.findRequiredView(source, R.id.offer_last_message, "field 'lastMsg'");
    target.lastMsg = (TextView) view;
    view = finder.findRequiredView(source, R.id.new_msg_indicator, "field 'newMessageindicator'");
    target.newMessageindicator = view;
    view = finder.findRequiredView(source, R.id.count_container, "field 'countContainer'");
    target.countContainer = view;
    view = finder.findRequiredView(source, R.id.counter, "field 'counter'");
    target.counter = (TextView) view;
    view = finder.findRequiredView(source, R.id.badge_container, "field 'badgeContainer'");
    target.badgeContainer = view;
    view = finder.findRequiredView(source, R.id.badge_text, "field 'badgeText'");
    target.badgeText = (TextView) view;
  }

  public static void reset(GrabbedFragment.GrabbedDealsHolder target) {
    target.image = null;
    target.username = null;
    target.lastMsg = null;
    target.newMessageindicator = null;
    target.countContainer = null;
    target.counter = null;
    target.badgeContainer = null;
    target.badgeText = null;
  }
}
