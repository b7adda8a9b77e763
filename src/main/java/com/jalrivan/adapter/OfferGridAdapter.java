/*
 * Shows SMOffer items as grid cells a third of the display wide. Each cell has an image loaded by
 * Picasso and a badge. When the adapter is selectable, it also has an overlay marking the offer as
 * selected. Rows are reused through a ViewHolder stored as the view's tag.
 */
package com.jalrivan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.Const;
import com.jalrivan.R;
import com.jalrivan.SquareImageView;
import com.jalrivan.model.SMOffer;
import com.jalrivan.util.U;
import com.squareup.picasso.Picasso;

public class OfferGridAdapter extends ArrayAdapter<SMOffer> {
  boolean isSelectable;

  public OfferGridAdapter(Context context, boolean isSelectable) {
    super(context, -1);
    this.isSelectable = isSelectable;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (null == convertView) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.offer_grid_entity, parent, false);
      holder = new ViewHolder(convertView);

      // The overlay is sized only when a row is first inflated, and a reused row keeps those
      // params.
      if (isSelectable) {
        ViewGroup.LayoutParams selectedLayoutParams = holder.selected.getLayoutParams();
        selectedLayoutParams.width = App.displayWidth / 3;
        selectedLayoutParams.height = App.displayWidth / 3;
        holder.selected.setLayoutParams(selectedLayoutParams);
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    SMOffer offer = getItem(position);
    int size = App.displayWidth / 3;
    // Clearing the image to white first hides the previous offer's picture on a reused cell until
    // the new one loads. On a 1080 px display the request is resized to 360 x 360.
    holder.image.setImageResource(R.color.white);

    Picasso.with(getContext()).load(offer.image_url)
        .placeholder(R.color.white).resize(size, size)
        .into(holder.image);

    if (isSelectable) {
      // The overlay follows offer.selected only in selectable mode. Otherwise it keeps its state
      // from the layout.
      holder.selected.setVisibility(offer.selected ? View.VISIBLE : View.GONE);
    }

    holder.badgeContainer.setVisibility(offer.badge.equals("none")? View.INVISIBLE : View.VISIBLE);
    // A badge that is not in badgeColorMap leaves the container's colour and the badge text as
    // they were.
    if(Const.badgeColorMap.containsKey(offer.badge)) {
      holder.badgeContainer.setBackgroundColor(
          getContext().getResources().getColor(Const.badgeColorMap.get(offer.badge))
      );
      holder.badgeText.setText(
          ""+U.firstLetterToUppercase(offer.badge)
      );
    }
    return convertView;
  }

  static class ViewHolder {
    @InjectView(R.id.image)
    SquareImageView image;
    @InjectView(R.id.selected)
    View selected;
    @InjectView(R.id.badge_container)
    View badgeContainer;
    @InjectView(R.id.badge_text)
    TextView badgeText;

    ViewHolder(View view) {
      ButterKnife.inject(this, view);
      badgeText.setTypeface(App.circeReg);
    }
  }
}
