/*
 * Binds FiltersActivity's full image and filter-row container by id through ButterKnife's finder,
 * failing if either view is missing; reset clears both fields.
 */
package com.jalrivan;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class FiltersActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.jalrivan.FiltersActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fullImg, "field 'mFullImg'");
    target.mFullImg = (ImageView) view;
    view = finder.findRequiredView(source, R.id.filetersContainer, "field 'mFiltersContainer'");
    target.mFiltersContainer = (LinearLayout) view;
  }

  public static void reset(com.jalrivan.FiltersActivity target) {
    target.mFullImg = null;
    target.mFiltersContainer = null;
  }
}
