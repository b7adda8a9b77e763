/*
 * Binds the four row views of a people-list holder by id, and reset clears those fields again.
 * inject must run before the holder fills a row.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class PeopleListFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PeopleListFragment.ViewHolder target, Object source) {
    View view;
    // Each lookup is required, so a row layout that lacks any of these ids makes inject fail with
    // the quoted field description.
    view = finder.findRequiredView(source, R.id.userpic, "field 'userpic'");
    target.userpic = (ImageView) view;
    view = finder.findRequiredView(source, R.id.username, "field 'username'");
    target.username = (TextView) view;
    view = finder.findRequiredView(source, R.id.count_container, "field 'countContainer'");
    target.countContainer = view;
    view = finder.findRequiredView(source, R.id.counter, "field 'counter'");
    target.counter = (TextView) view;
  }

  public static void reset(PeopleListFragment.ViewHolder target) {
    target.userpic = null;
    target.username = null;
    target.countContainer = null;
    target.counter = null;
  }
}
