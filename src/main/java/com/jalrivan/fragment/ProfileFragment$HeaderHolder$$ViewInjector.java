/*
 * Binds the profile header's avatar and four count text views by id, and reset nulls them.
 * HeaderHolder's constructor runs this binding, so the fields are set before fillHeader writes to
 * them.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class ProfileFragment$HeaderHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ProfileFragment.HeaderHolder target, Object source) {
    View view;
    // Each id is required, so a header layout missing any of them makes inject fail with the
    // quoted field name.
    view = finder.findRequiredView(source, R.id.h_user_picture, "field 'userImage'");
    target.userImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.h_following_count, "field 'followingCount'");
    target.followingCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.h_followers_count, "field 'followersCount'");
    target.followersCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.h_deals_count, "field 'dealsCount'");
    target.dealsCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.h_offers_count, "field 'offersCount'");
    target.offersCount = (TextView) view;
  }

  public static void reset(ProfileFragment.HeaderHolder target) {
    target.userImage = null;
    target.followingCount = null;
    target.followersCount = null;
    target.dealsCount = null;
    target.offersCount = null;
  }
}
