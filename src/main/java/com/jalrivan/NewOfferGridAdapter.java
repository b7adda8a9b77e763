/*
 * Shows a flat list of offers as a three-column pseudo grid, where each list row holds up to three
 * consecutive offers. When the adapter is created for new-offer creation, slot 0 holds a null
 * placeholder that renders as an add button opening the camera. Every other cell loads its offer
 * image with Picasso and opens that offer's screen when tapped. Rows are recycled through a
 * ButterKnife-bound ViewHolder kept in the row's tag.
 */
package com.jalrivan;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.model.SMOffer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NewOfferGridAdapter extends BaseAdapter {

    String TAG = "NewOfferGridAdapter";

    private List<SMOffer> offers = new ArrayList<>();
    private Context context;
    boolean newOrderCreation;

    App app;
    int imageWidth;

    public NewOfferGridAdapter(Context newContext, boolean newOrderCreation) {
        context = newContext;
        app = (App) context.getApplicationContext();
        // Each cell is a third of the screen width, and offer images are resized to that square.
        imageWidth = App.displayWidth / 3;

        this.newOrderCreation = newOrderCreation;
        if (newOrderCreation) {
            // getView tests for this null at index 0 to draw the add button.
            offers.add(0, null); // placeholder for new order creation
        }
    }

    /**
     * Appends after any placeholder and refreshes the list; the adapter's own code never removes
     * offers.
     */
    public void addOffers(List<SMOffer> newOffers) {
        offers.addAll(newOffers);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        @InjectView(R.id.offer1) ImageView offerImage1;
        @InjectView(R.id.offer2) ImageView offerImage2;
        @InjectView(R.id.offer3) ImageView offerImage3;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    @Override
    public int getCount() {
        // The row count is the ceiling of size / 3. For example, 7 offers give 2 + 1 = 3 rows, and
        // an empty list gives 0 rows.
        int count = offers.size() / 3;
        if (offers.size() % 3 != 0) {
            count += 1;
        }
        return count;
    }

    @Override
    public Object getItem(int pos) {
        // Row pos covers indices pos*3 up to pos*3+3, cut off at the end of the list. For example,
        // with 7 offers row 2 is subList(6, 7). Clamping from to size-1 only matters for a pos
        // past the last row.
        int from = offers.size()-1 < pos*3 ? offers.size()-1 : pos*3;
        int to = from + 3 < offers.size() ? from + 3 : offers.size();
        return offers.subList(from, to);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered; otherwise its holder is
        // taken back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pseudo_grid_list_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        List<SMOffer> offersChunk = (List<SMOffer>) getItem(pos);
        // Only a null first offer in a placeholder-enabled adapter becomes the add button.
        if (offersChunk.get(0) == null && newOrderCreation) {
            Picasso.with(context).cancelRequest(holder.offerImage1); // a recycled row's image
            holder.offerImage1.setImageResource(R.drawable.ic_add_green);
            holder.offerImage1.setBackgroundColor(context.getResources().getColor(R.color.black));
            holder.offerImage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity parent = (MainActivity) context;
                    parent.startActivity(new Intent(parent, CameraActivity.class));
                }
            });

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.offerImage1.getLayoutParams();
            params.height = App.displayWidth / 3; // square cell: height matches the column width
            holder.offerImage1.setLayoutParams(params);
        } else {
            setOfferImage(offersChunk.get(0), holder.offerImage1);
        }
        // Cells 2 and 3 are filled only when the row has offers for them.
        if (offersChunk.size() > 1)
            setOfferImage(offersChunk.get(1), holder.offerImage2);
        if (offersChunk.size() > 2)
             setOfferImage(offersChunk.get(2), holder.offerImage3);
        // A recycled full row keeps the last row's empty cells out of sight and reach.
        holder.offerImage2.setVisibility(offersChunk.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        holder.offerImage3.setVisibility(offersChunk.size() > 2 ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    /**
     * Loads the offer's image into the cell as an imageWidth square and makes a tap open that
     * offer's screen in MainActivity. The tap casts the adapter's context, so that context must be
     * a MainActivity.
     */
    void setOfferImage(final SMOffer offer, ImageView imageView) {
        Picasso.with(context).load(offer.image_url).resize(imageWidth, imageWidth).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity parent = (MainActivity) context;
                parent.setFragment(OfferFragment.newInstance(offer.id), OfferFragment.class.getName());
            }
        });
    }

}
