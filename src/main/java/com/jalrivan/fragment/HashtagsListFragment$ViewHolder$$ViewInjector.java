/*
 * Binds the three views of a hashtag row onto a HashtagsListFragment.ViewHolder and clears them
 * again. inject looks each view up by id through the ButterKnife finder as a required view and
 * casts it to its field's type; reset sets the same three fields to null.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class HashtagsListFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HashtagsListFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.hashtag, "field 'hashtag'");
    target.hashtag = (TextView) view;
    view = finder.findRequiredView(source, R.id.count_container, "field 'counterContainer'");
    target.counterContainer = view;
    view = finder.findRequiredView(source, R.id.counter, "field 'counter'");
    target.counter = (TextView) view;
  }

  public static void reset(HashtagsListFragment.ViewHolder target) {
    target.hashtag = null;
    target.counterContainer = null;
    target.counter = null;
  }
}
