/*
 * Binds the four views of a SelfFollowingPeopleFragment.Holder by resource id, and clears them
 * again. inject looks up each view through the ButterKnife finder, which fails with the given
 * field description if a required view is missing, then casts the view to the field's type. reset
 * sets the same four fields back to null.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class SelfFollowingPeopleFragment$Holder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SelfFollowingPeopleFragment.Holder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_picture, "field 'mUserPicture'");
    target.mUserPicture = (ImageView) view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUsername'");
    target.mUsername = (TextView) view;
    view = finder.findRequiredView(source, R.id.new_offers_count, "field 'mNewOffersCount'");
    target.mNewOffersCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.count_container, "field 'countContainer'");
    target.countContainer = view;
  }

  public static void reset(SelfFollowingPeopleFragment.Holder target) {
    target.mUserPicture = null;
    target.mUsername = null;
    target.mNewOffersCount = null;
    target.countContainer = null;
  }
}
