/*
 * Binds the three row views of a followed-hashtag entry to a holder and clears them again. inject
 * finds each required view by id in the source and casts it to its field's type. reset sets all
 * three fields back to null.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.EnhancedToggleButton;
import com.jalrivan.R;

public class FollowingHastagsFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FollowingHastagsFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.hashtag_text, "field 'hashTag'");
    target.hashTag = (TextView) view;
    view = finder.findRequiredView(source, R.id.follow_button, "field 'followBtn'");
    target.followBtn = (EnhancedToggleButton) view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = (ProgressBar) view;
  }

  public static void reset(FollowingHastagsFragment.ViewHolder target) {
    target.hashTag = null;
    target.followBtn = null;
    target.loading = null;
  }
}
