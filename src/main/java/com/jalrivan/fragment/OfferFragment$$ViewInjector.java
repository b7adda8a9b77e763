/*
 * Binds OfferFragment's comment views and wires its send button. inject looks up three required
 * views by id and stores them in the fragment's fields, then makes a click on comment_send call
 * the fragment's send method; reset clears the three fields.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.jalrivan.R;

public class OfferFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final OfferFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.send_comment_container, "field 'sendCommentContainer'");
    target.sendCommentContainer = view;
    view = finder.findRequiredView(source, R.id.comments_container, "field 'commentsContainer'");
    target.commentsContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.comment_input, "field 'commentInput'");
    target.commentInput = (EditText) view;
    // The send button is looked up only to attach its listener and is kept in no field, so reset
    // has nothing of it to clear.
    view = finder.findRequiredView(source, R.id.comment_send, "method 'send'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.send();
        }
      });
  }

  public static void reset(OfferFragment target) {
    target.sendCommentContainer = null;
    target.commentsContainer = null;
    target.commentInput = null;
  }
}
