/*
 * Binds the six views of the hashtag screen to a HashtagFragment and clears them again. inject
 * finds each required view by id in the source and casts it to its field's type, leaving loading a
 * plain View. reset sets each field back to null. HashtagFragment calls ButterKnife.inject in
 * onViewCreated, so these fields are set before its onStart runs.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class HashtagFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HashtagFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.followers_count, "field 'followersCount'");
    target.followersCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.offers_count, "field 'offersCount'");
    target.offersCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.no_offers_text, "field 'noOffersText'");
    target.noOffersText = (TextView) view;
    view = finder.findRequiredView(source, R.id.follow_button, "field 'followBtn'");
    target.followBtn = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'loadingBar'");
    target.loadingBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = view;
  }

  public static void reset(HashtagFragment target) {
    target.followersCount = null;
    target.offersCount = null;
    target.noOffersText = null;
    target.followBtn = null;
    target.loadingBar = null;
    target.loading = null;
  }
}
