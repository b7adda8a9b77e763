/*
 * Binds the three image cells of an offer grid row holder. inject finds each required view in the
 * source through the ButterKnife finder and casts it to ImageView, and reset sets all three fields
 * back to null.
 */
package com.jalrivan;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class NewOfferGridAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NewOfferGridAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.offer1, "field 'offerImage1'");
    target.offerImage1 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.offer2, "field 'offerImage2'");
    target.offerImage2 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.offer3, "field 'offerImage3'");
    target.offerImage3 = (ImageView) view;
  }

  public static void reset(NewOfferGridAdapter.ViewHolder target) {
    target.offerImage1 = null;
    target.offerImage2 = null;
    target.offerImage3 = null;
  }
}
