/*
 * Binds OfferSelectionFragment's view fields to views found by id in a given source and attaches
 * click listeners that call the fragment's propose and submit methods; reset nulls the same fields
 * again. inject must run after the layout exists, since every lookup is required, and reset
 * releases the view references when the views go away.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class OfferSelectionFragment$$ViewInjector {
  /**
   * Each lookup is required, so a layout missing any of these ids fails here instead of leaving a
   * null field; the text passed names the field or method for that error.
   */
  public static void inject(ButterKnife.Finder finder, final OfferSelectionFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.h_deals_count, "field 'dealsCount'");
    target.dealsCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.h_offers_count, "field 'offersCount'");
    target.offersCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.h_user_picture, "field 'userImage'");
    target.userImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.offer_grid, "field 'offerGrid'");
    target.offerGrid = (GridView) view;
    view = finder.findRequiredView(source, R.id.number_selected, "field 'numberSelectedView'");
    target.numberSelectedView = (TextView) view;
    view = finder.findRequiredView(source, R.id.s_currency_spinner, "field 'currencySpinner'");
    target.currencySpinner = (Spinner) view;
    view = finder.findRequiredView(source, R.id.s_price, "field 'priceInput'");
    target.priceInput = (EditText) view;
    view = finder.findRequiredView(source, R.id.propose_money_btn, "field 'proposeMoneyBtn' and method 'propose'");
    target.proposeMoneyBtn = view;
    // The propose-money view is kept in a field and also wired to propose, which reveals the price
    // input.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.propose();
        }
      });
    view = finder.findRequiredView(source, R.id.s_price_container, "field 'priceContainer'");
    target.priceContainer = view;
    view = finder.findRequiredView(source, R.id.s_propose_text, "field 'proposeText'");
    target.proposeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.no_offers_text, "field 'noOffersText'");
    target.noOffersText = (TextView) view;
    // The submit view is wired to submit but kept in no field, so reset has nothing of it to
    // clear.
    view = finder.findRequiredView(source, R.id.submit, "method 'submit'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.submit();
        }
      });
  }

  public static void reset(OfferSelectionFragment target) {
    target.dealsCount = null;
    target.offersCount = null;
    target.userImage = null;
    target.offerGrid = null;
    target.numberSelectedView = null;
    target.currencySpinner = null;
    target.priceInput = null;
    target.proposeMoneyBtn = null;
    target.priceContainer = null;
    target.proposeText = null;
    target.noOffersText = null;
  }
}
