/*
 * Lists SMOffer items in feed rows whose content is filled in by OfferViewHolder. For each row it
 * also builds the menu behind the more button and wires the comment button to open the offer
 * screen. A data change reported by the holder triggers notifyDataSetChanged, which runs getView
 * again for the visible rows.
 */
package com.jalrivan.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.App;
import com.jalrivan.DialogAction;
import com.jalrivan.DialogActionCallback;
import com.jalrivan.MainActivity;
import com.jalrivan.OfferViewHolder;
import com.jalrivan.R;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.model.SMOffer;
import com.jalrivan.util.H;

import java.util.ArrayList;
import java.util.List;

public class OfferListAdapter extends ArrayAdapter<SMOffer> {
  String TAG = "OfferListAdapter";
  App app;

  public OfferListAdapter(Context context) {
    super(context, -1);
    this.app = (App) context.getApplicationContext();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Context context = getContext();
    OfferViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.feed_list_entry, parent, false);
      holder = new OfferViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (OfferViewHolder) convertView.getTag();
    }

    final SMOffer offer = getItem(position);
    // This listener lets the holder ask for a full redraw after it changes the offer's data.
    holder.inflate(offer, context, new OfferViewHolder.OnDataChangedListener() {
      @Override
      public void onDataChanged() {
        notifyDataSetChanged();
      }
    });


    // The menu entries depend on the viewer. Bookmark appears only when H.isBookmarkable allows it
    // for the current user, share always appears, and report appears only for offers posted by
    // someone else. So the user's own offer, when it cannot be bookmarked, shows only share.
    final List<DialogAction> actions = new ArrayList<DialogAction>();
    if (H.isBookmarkable(offer, App.getSocialId())) {
      actions.add(DialogAction.BOOKMARK_OFFER);
    }
    actions.add(DialogAction.SHARE_OFFER);
    if (!offer.user_social_id.equals(App.getSocialId())) {
      actions.add(DialogAction.REPORT_OFFER);
    }

    // The names are built in the same order as actions, so the item picked in the dialog lines up
    // with the DialogAction array given to DialogActionCallback.
    final List<String> actionNames = new ArrayList<String>();
    for (DialogAction action : actions) {
      actionNames.add(action.getName(getContext()));
    }


    holder.moreBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        new MaterialDialog.Builder(getContext())
            .items(actionNames.toArray(new String[0]))
            .itemsCallback(new DialogActionCallback(getContext(),
                actions.toArray(new DialogAction[0]),
                offer.id, new DialogActionCallback.OnActionPerformedListener() {
              @Override
              public void onActionPerformed(DialogAction action) {
                if (action == DialogAction.BOOKMARK_OFFER) {
                  Toast.makeText(getContext(),
                      getContext().getResources().getString(R.string.successfuly_bookmarked),
                      Toast.LENGTH_SHORT).show();
                  // Only the in-memory offer's badge is changed here, and this callback requests
                  // no redraw.
                  offer.badge = "favorite";
                }
              }
            }))
            .show();
      }
    });

    holder.commentBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle bundle = new Bundle();
        // OfferFragment, with the comments, receives the offer id under OFFER_ID_KEY.
        bundle.putLong(OfferFragment.OFFER_ID_KEY, offer.id);
        App.bus.post(new MainActivity.FragmentChangeEvent(OfferFragment.class.getName(), bundle));
      }
    });

    return convertView;
  }


}
