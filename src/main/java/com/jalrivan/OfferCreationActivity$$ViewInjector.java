/*
 * Binds the offer-creation screen's ten views to OfferCreationActivity fields by resource id, with
 * findRequiredView failing if any id is missing. reset nulls every one of these fields. The
 * activity calls ButterKnife.inject(this) right after setContentView, so each id listed here must
 * exist in that layout. Any field bound in inject also needs clearing in reset.
 */
package com.jalrivan;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

public class OfferCreationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, OfferCreationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.n_offer_image, "field 'offerImage'");
    target.offerImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.n_offer_currency_spinner, "field 'currencySpinner'");
    target.currencySpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.free_btn, "field 'freeBtn'");
    target.freeBtn = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.exchange_btn, "field 'exchangeBtn'");
    target.exchangeBtn = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.sale_btn, "field 'saleBtn'");
    target.saleBtn = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.n_privacy_btn, "field 'privacyBtn'");
    target.privacyBtn = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.progress_wheel, "field 'progressWheel'");
    // progressWheel and blur are kept as plain Views, so they need no cast; the activity only
    // changes their visibility.
    target.progressWheel = view;
    // This binding casts the lookup straight into the field rather than going through view, with
    // the same result as the others.
    target.offerDescription = (EditText) finder.findRequiredView(source, R.id.n_offer_description, "field 'offerDescription'");
    view = finder.findRequiredView(source, R.id.n_price_input, "field 'priceInput'");
    target.priceInput = (EditText) view;
    view = finder.findRequiredView(source, R.id.n_blurring, "field 'blur'");
    target.blur = view;
  }

  public static void reset(OfferCreationActivity target) {
    target.offerImage = null;
    target.currencySpinner = null;
    target.freeBtn = null;
    target.exchangeBtn = null;
    target.saleBtn = null;
    target.privacyBtn = null;
    target.progressWheel = null;
    target.offerDescription = null;
    target.priceInput = null;
    target.blur = null;
  }
}
