/*
 * Binds the image, selection overlay, badge container and badge text of one offer grid cell to
 * OfferGridAdapter.ViewHolder, and reset nulls them again. findRequiredView fails when an id is
 * absent, and the given string names the field involved. The image must be a SquareImageView or
 * the cast fails.
 */
package com.jalrivan.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.jalrivan.R;

// Generated code from Butter Knife. Do not modify!
public class OfferGridAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jalrivan.adapter.OfferGridAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.image = (com.jalrivan.SquareImageView) view;
    view = finder.findRequiredView(source, R.id.selected, "field 'selected'");
    target.selected = view;
    view = finder.findRequiredView(source, R.id.badge_container, "field 'badgeContainer'");
    target.badgeContainer = view;
    view = finder.findRequiredView(source, R.id.badge_text, "field 'badgeText'");
    target.badgeText = (android.widget.TextView) view;
  }

  public static void reset(com.jalrivan.adapter.OfferGridAdapter.ViewHolder target) {
    target.image = null;
    target.selected = null;
    target.badgeContainer = null;
    target.badgeText = null;
  }
}
