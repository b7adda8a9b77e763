/*
 * Generated ButterKnife binder: inject looks up the Facebook and VK buttons by id and stores them
 * in LoginActivity's fields, failing when either is absent; reset clears both.
 */
package com.jalrivan;

import android.view.View;

import butterknife.ButterKnife;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jalrivan.LoginActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fb_btn, "field 'fbButton'");
    target.fbButton = view;
    view = finder.findRequiredView(source, R.id.vk_btn, "field 'vkButton'");
    target.vkButton = view;
  }

  public static void reset(com.jalrivan.LoginActivity target) {
    target.fbButton = null;
    target.vkButton = null;
  }
}
