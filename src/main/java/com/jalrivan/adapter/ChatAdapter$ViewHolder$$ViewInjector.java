/*
 * Binds the ten views of one chat row to the fields of ChatAdapter.ViewHolder, and releases them
 * again. inject looks up each view by its layout id through the ButterKnife Finder, casts it to
 * the field's declared type and stores it. reset sets the same fields back to null. The holder's
 * fields hold nothing usable until inject has run on the row view.
 */
package com.jalrivan.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.jalrivan.R;

// Generated code from Butter Knife. Do not modify!
public class ChatAdapter$ViewHolder$$ViewInjector {
  /**
   * findRequiredView fails when the id is not found under source, and the quoted field name labels
   * that failure. A view of the wrong type fails at the cast instead.
   */
  public static void inject(ButterKnife.Finder finder, final com.jalrivan.adapter.ChatAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.left_message_container, "field 'leftContainer'");
    target.leftContainer = view;
    view = finder.findRequiredView(source, R.id.right_message_container, "field 'rightContainer'");
    target.rightContainer = view;
    view = finder.findRequiredView(source, R.id.r_text, "field 'rTextView'");
    target.rTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.left_msg_time, "field 'lMsgTime'");
    target.lMsgTime = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.r_offer_image_container, "field 'rightImageContainer'");
    target.rightImageContainer = (android.widget.GridLayout) view;
    view = finder.findRequiredView(source, R.id.l_text, "field 'lTextView'");
    target.lTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.right_msg_time, "field 'rMsgTime'");
    target.rMsgTime = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.message_status, "field 'msgStatus'");
    target.msgStatus = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.l_offer_image_container, "field 'leftImageContainer'");
    target.leftImageContainer = (android.widget.GridLayout) view;
    view = finder.findRequiredView(source, R.id.user_picture, "field 'userPicture'");
    target.userPicture = (android.widget.ImageView) view;
  }

  /**
   * Drops every view reference that the holder got from inject.
   */
  public static void reset(com.jalrivan.adapter.ChatAdapter.ViewHolder target) {
    target.leftContainer = null;
    target.rightContainer = null;
    target.rTextView = null;
    target.lMsgTime = null;
    target.rightImageContainer = null;
    target.lTextView = null;
    target.rMsgTime = null;
    target.msgStatus = null;
    target.leftImageContainer = null;
    target.userPicture = null;
  }
}
