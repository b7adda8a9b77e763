/*
 * Wires a profile fragment to its layout. It binds the header, child container, follow toggle and
 * drag layout by id, and routes clicks on the offers and deals count containers to offersClick and
 * dealsClick. reset clears the four view fields, while the two click listeners stay on their
 * views.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.jalrivan.R;

import github.chenupt.dragtoplayout.DragTopLayout;

public class ProfileFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProfileFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header, "field 'headerView'");
    target.headerView = view;
    view = finder.findRequiredView(source, R.id.fragment_container, "field 'fragmentContainer'");
    target.fragmentContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.follow_button, "field 'followBtn'");
    target.followBtn = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.drag_layout, "field 'dragTopLayout'");
    target.dragTopLayout = (DragTopLayout) view;
    // The offers and deals containers are looked up only to attach listeners, so no field keeps
    // them. Each listener calls the target captured when inject ran, and a missing id fails with
    // the quoted method name.
    view = finder.findRequiredView(source, R.id.h_offers_count_container, "method 'offersClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.offersClick();
      }
    });
    view = finder.findRequiredView(source, R.id.h_deals_count_container, "method 'dealsClick'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View p0) {
        target.dealsClick();
      }
    });
  }

  public static void reset(ProfileFragment target) {
    target.headerView = null;
    target.fragmentContainer = null;
    target.followBtn = null;
    target.dragTopLayout = null;
  }
}
