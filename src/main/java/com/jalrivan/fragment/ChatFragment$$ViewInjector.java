/*
 * Copies views from an inflated chat layout into the matching fields of a ChatFragment and makes
 * click events on some of those views call fragment methods. inject looks up each id in turn,
 * stores the view (cast where the field has a narrower type) and attaches anonymous click
 * listeners to the deal button, both add-offer buttons and the bottom selector. reset later sets
 * the stored view fields back to null. inject has to run before any code that reads these fields.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class ChatFragment$$ViewInjector {
  /**
   * Each lookup fails if the id is missing from source, and the quoted text names the field or
   * method that needed it. Each cast fails if the layout puts a different widget type under that
   * id.
   */
  public static void inject(ButterKnife.Finder finder, final ChatFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chat_list, "field 'chatList'");
    target.chatList = (ListView) view;
    view = finder.findRequiredView(source, R.id.chat_input, "field 'chatInput'");
    target.chatInput = (EditText) view;
    view = finder.findRequiredView(source, R.id.chat_send_btn, "field 'sendButton'");
    target.sendButton = view;
    view = finder.findRequiredView(source, R.id.chat_slide_block, "field 'slideBlock'");
    target.slideBlock = view;
    view = finder.findRequiredView(source, R.id.chat_offer_selected_container_l, "field 'leftSelectedOffersContainer'");
    target.leftSelectedOffersContainer = (GridLayout) view;
    view = finder.findRequiredView(source, R.id.chat_offer_selected_container_r, "field 'rightSelectedOffersContainer'");
    target.rightSelectedOffersContainer = (GridLayout) view;
    view = finder.findRequiredView(source, R.id.chat_open_close_btn, "field 'openCloseBnt'");
    target.openCloseBnt = (ImageView) view;
    view = finder.findRequiredView(source, R.id.chat_my_avatar, "field 'myAvatar'");
    target.myAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.chat_his_avatar, "field 'hisAvatar'");
    target.hisAvatar = (ImageView) view;
    // This view fills a field and also gets a listener, so one lookup serves both.
    view = finder.findRequiredView(source, R.id.chat_deal_button, "field 'dealButton' and method 'click'");
    target.dealButton = (ImageView) view;
    // The listener captures the final target, so a click always calls the fragment that was
    // injected here and not a later one.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.click();
        }
      });
    view = finder.findRequiredView(source, R.id.chat_my_amount_container, "field 'myAmountContainer'");
    target.myAmountContainer = view;
    view = finder.findRequiredView(source, R.id.chat_his_amount_container, "field 'hisAmountContainer'");
    target.hisAmountContainer = view;
    view = finder.findRequiredView(source, R.id.chat_my_amount, "field 'myAmount'");
    target.myAmount = (TextView) view;
    view = finder.findRequiredView(source, R.id.chat_his_amount, "field 'hisAmount'");
    target.hisAmount = (TextView) view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = view;
    // The add-offer buttons and the bottom selector get no field, only a listener, so reset has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.chat_add_my_offer, "method 'addMy'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.addMy();
        }
      });
    view = finder.findRequiredView(source, R.id.chat_add_his_offer, "method 'addHis'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.addHis();
        }
      });
    view = finder.findRequiredView(source, R.id.bottom_selector, "method 'select'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.select();
        }
      });
  }

  /**
   * Only fields are cleared; the click listeners stay on their views and keep a reference to
   * target for as long as those views exist.
   */
  public static void reset(ChatFragment target) {
    target.chatList = null;
    target.chatInput = null;
    target.sendButton = null;
    target.slideBlock = null;
    target.leftSelectedOffersContainer = null;
    target.rightSelectedOffersContainer = null;
    target.openCloseBnt = null;
    target.myAvatar = null;
    target.hisAvatar = null;
    target.dealButton = null;
    target.myAmountContainer = null;
    target.hisAmountContainer = null;
    target.myAmount = null;
    target.hisAmount = null;
    target.loading = null;
  }
}
