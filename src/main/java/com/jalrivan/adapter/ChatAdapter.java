/*
 * Renders each chat Message as a bubble, on the right when the current user sent it and on the
 * left otherwise. getView reuses a row through its ViewHolder and fills in the body, a relative
 * time and a grid of offer thumbnails. It also looks at the neighbouring items to decide whether
 * to show the other party's avatar and the message status. Thumbnail URLs come from the offer-id
 * map given to the constructor. Taps on an avatar or a thumbnail post a FragmentChangeEvent on
 * App.bus to open the profile or offer screen.
 */
package com.jalrivan.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.model.Message;
import com.jalrivan.util.U;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class ChatAdapter extends ArrayAdapter<Message> {

  final String TAG = "ChatAdapter";
  String anotherPartyAvatar;
  String myId;
  Map<Long, String> offerImgUrlMap;
  private App app;

  public ChatAdapter(Context context, Map<Long, String> offerImgUrlMap, String anotherPartyAvatar) {
    // The resource id -1 is not used for inflation, because getView inflates chat_list_entity
    // itself.
    super(context, -1);
    app = (App) context.getApplicationContext();
    this.myId = App.getSocialId();
    this.anotherPartyAvatar = anotherPartyAvatar;
    // map from offer id to offer image url
    this.offerImgUrlMap = offerImgUrlMap;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Context context = getContext();

    ViewHolder holder;
    if (null == convertView) {
      convertView = LayoutInflater.from(context).inflate(R.layout.chat_list_entity, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    Message message = getItem(position);

    // A message counts as the user's own when its sender_id equals the social id read at
    // construction. This flag picks between the left and right views everywhere below.
    boolean selfMessage = message.sender_id.equals(myId);
    holder.leftContainer.setVisibility(selfMessage ? View.GONE : View.VISIBLE);
    holder.rightContainer.setVisibility(selfMessage ? View.VISIBLE : View.GONE);

    TextView offerTextView = selfMessage ? holder.rTextView : holder.lTextView;
    // do not show text in case it contains waiting message in it, only picture should be shown here
    if (!"...".equals(message.body)) {
      offerTextView.setVisibility(View.VISIBLE);
      offerTextView.setText(message.body);
    } else {
      offerTextView.setVisibility(View.GONE);
    }

    TextView timeTextView = selfMessage ? holder.rMsgTime : holder.lMsgTime;

    // The message time goes into a Calendar set to the default zone, so U.getTimeDifferenceText
    // can compare it against now.
    Calendar now = Calendar.getInstance();
    Calendar messageCreatedAt = Calendar.getInstance();
    messageCreatedAt.setTime(message.created_at);
    messageCreatedAt.setTimeZone(TimeZone.getDefault());

    timeTextView.setText(U.getTimeDifferenceText(now, messageCreatedAt));

    GridLayout imageContainer = selfMessage ? holder.rightImageContainer : holder.leftImageContainer;

    // clear images left over from a recycled view
    imageContainer.removeAllViews();
    imageContainer.removeAllViewsInLayout();
    if (message.offer_ids != null && !message.offer_ids.isEmpty()) {
      imageContainer.setVisibility(View.VISIBLE);
      fillImageContainer(imageContainer, message);
    } else {
      imageContainer.setVisibility(View.GONE);
    }


    // At position 0 there is no previous message, so sameAuthor stays false. next stays null for
    // the final item.
    Message prev = null;
    Message next = null;
    boolean sameAuthor = false;
    boolean isLastMessage = false;
    // A next item exists only when position + 1 is inside the count. With 3 items, position 2
    // gives 3 > 3, which is false, so next stays null.
    if (getCount() > position + 1) {
      next = getItem(position + 1);
    }
    if (position > 0) {
      prev = getItem(position - 1);
      // sameAuthor is true when the row above came from the same sender, so only the first message
      // of a run shows the avatar.
      sameAuthor = message.sender_id.equals(prev.sender_id);
    }
    // The status appears on the last message of a run of the user's own messages. Take own
    // messages A and B followed by an incoming C. A is followed by an own message and gets no
    // status, while B is followed by C and gets it. An own message at the end of the list always
    // gets it.
    if (selfMessage && (next == null || !next.sender_id.equals(App.getSocialId()))) {
      isLastMessage = true;
    } else {
      isLastMessage = false;
    }

    if (!selfMessage && !sameAuthor) {
      int size = context.getResources().getDimensionPixelSize(R.dimen.message_user_pic_size);

      holder.userPicture.setVisibility(View.VISIBLE);
      Picasso.with(context).load(anotherPartyAvatar)
          .transform(new RoundedTransformation(size)).into(holder.userPicture);
      holder.userPicture.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View ignore) {
          Bundle bundle = new Bundle();
          // This listener is attached only when selfMessage is false, so the sender's id is the
          // one placed under UID_KEY.
          bundle.putString(ProfileFragment.UID_KEY, selfMessage ? message.recipient_id : message.sender_id);
          App.bus.post(new MainActivity.FragmentChangeEvent(ProfileFragment.class.getName(), bundle));
        }
      });
    } else {
      // INVISIBLE, unlike GONE, keeps the avatar's space in the layout.
      holder.userPicture.setVisibility(View.INVISIBLE);
    }

    if (isLastMessage) {
      holder.msgStatus.setVisibility(View.VISIBLE);
      holder.msgStatus.setText(U.firstLetterToUppercase(message.status));
    } else {
      holder.msgStatus.setVisibility(View.GONE);
    }


    return convertView;
  }

  // filling right or left image container with preloaded from the server image_urls
  private void fillImageContainer(GridLayout imageContainer, Message msg) {
    // Adds one tile per offer id, in the message's order, to a container that getView has just
    // emptied.
    for (long offerId : msg.getOfferIds()) {
      addToGridContainer(getContext(), imageContainer, offerId);
    }
  }

  /**
   * Each offer becomes a square tile, chat_offer_tile_size on a side, with 5px margins and pinned
   * bottom-right in its cell. An id missing from offerImgUrlMap gives a null URL. A tap opens
   * OfferFragment with the id under OFFER_ID_KEY.
   */
  public void addToGridContainer(Context ctx, GridLayout container, final long offerId) {
    String imgUrl = offerImgUrlMap.get(offerId);
    ImageView imageView = new ImageView(ctx);
    int size = ctx.getResources().getDimensionPixelSize(R.dimen.chat_offer_tile_size);
    // addView with a width and height gives the view GridLayout.LayoutParams, which is why the
    // cast below works. The margins and gravity are then changed on those params and set back on
    // the view.
    container.addView(imageView, size, size);
    GridLayout.LayoutParams paramsFeedImage = (GridLayout.LayoutParams) imageView.getLayoutParams();
    paramsFeedImage.setMargins(5, 5, 5, 5);
    paramsFeedImage.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
    imageView.setLayoutParams(paramsFeedImage);
    Picasso.with(ctx).load(imgUrl).transform(new RoundedTransformation(15)).into(imageView);

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View ignore) {
        Bundle bundle = new Bundle();
        bundle.putLong(OfferFragment.OFFER_ID_KEY, offerId);
        App.bus.post(new MainActivity.FragmentChangeEvent(OfferFragment.class.getName(), bundle));
      }
    });

  }


  /**
   * Caches the views of one chat row. It is created once per inflated row and kept as that row's
   * tag.
   */
  static class ViewHolder {
    final float ratio = .55f;
    @InjectView(R.id.left_message_container)
    View leftContainer;
    @InjectView(R.id.right_message_container)
    View rightContainer;

    @InjectView(R.id.r_text)
    TextView rTextView;
    @InjectView(R.id.left_msg_time)
    TextView lMsgTime;
    @InjectView(R.id.r_offer_image_container)
    GridLayout rightImageContainer;

    @InjectView(R.id.l_text)
    TextView lTextView;
    @InjectView(R.id.right_msg_time)
    TextView rMsgTime;

    @InjectView(R.id.message_status)
    TextView msgStatus;
    @InjectView(R.id.l_offer_image_container)
    GridLayout leftImageContainer;

    @InjectView(R.id.user_picture)
    ImageView userPicture;

    ViewHolder(View view) {
      ButterKnife.inject(this, view);
      // Both bubbles are capped at 55% of the display width. A display 1080 px wide gives
      // round(594.0) = 594 px.
      int maxWidth = Math.round(ratio * App.displayWidth);
      rTextView.setMaxWidth(maxWidth);
      lTextView.setMaxWidth(maxWidth);
    }
  }
}
