/*
 * Binds the avatar, name, city text and follow toggle of one people-list row to
 * PeopleListAdapter.Holder, and reset nulls them again. findRequiredView fails when an id is
 * absent, and the string names the field involved. The toggle must be an EnhancedToggleButton or
 * the cast fails.
 */
package com.jalrivan.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.jalrivan.R;

// Generated code from Butter Knife. Do not modify!
public class PeopleListAdapter$Holder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jalrivan.adapter.PeopleListAdapter.Holder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_picture, "field 'mUserPicture'");
    target.mUserPicture = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUsername'");
    target.mUsername = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.user_city, "field 'userCity'");
    target.userCity = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.following_button, "field 'followingBtn'");
    target.followingBtn = (com.jalrivan.EnhancedToggleButton) view;
  }

  public static void reset(com.jalrivan.adapter.PeopleListAdapter.Holder target) {
    target.mUserPicture = null;
    target.mUsername = null;
    target.userCity = null;
    target.followingBtn = null;
  }
}
