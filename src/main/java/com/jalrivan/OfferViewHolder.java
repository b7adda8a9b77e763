/*
 * Fills one offer card from an SMOffer and wires its profile, like, dislike, grab and hashtag
 * actions. The constructor binds the views and applies size, fonts and the badge offset once, and
 * inflate is then called for each offer shown, setting images, price, place, counters and click
 * listeners. Like and dislike callbacks change the same SMOffer object only after the server
 * answers, then tell the OnDataChangedListener so the owner can redraw. Grab and hashtag taps,
 * like the header tap, navigate by posting a FragmentChangeEvent on App.bus.
 */
package com.jalrivan;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jalrivan.fragment.ChatFragment;
import com.jalrivan.fragment.HashtagFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.model.Deal;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.SMOffer;
import com.jalrivan.util.U;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OfferViewHolder {

    /**
     * Log tag for the failure messages of the server callbacks.
     */
    private final String TAG = "OfferViewHolder";
    /**
     * Splits the description into words on any run of newlines or other whitespace.
     */
    final String SPLIT = "(\\n+|\\s+)";
    /**
     * Matches a single comma or period; every match is removed from each word before hashtags are
     * found.
     */
    final String SEPARATORS = "(,|\\.)";

    @InjectView(R.id.offer_image)
    public ImageView offerImage;
    @InjectView(R.id.user_picture)
    ImageView userPhoto;
    @InjectView(R.id.like_icon)
    ImageView likeIcon;
    @InjectView(R.id.dislike_icon)
    ImageView dislikeIcon;
    @InjectView(R.id.username)
    TextView username;
    @InjectView(R.id.user_city)
    TextView city;
    @InjectView(R.id.offer_likes_number)
    TextView likesNumber;
    @InjectView(R.id.offer_dislikes_number)
    TextView dislikesNumber;
    @InjectView(R.id.offer_description)
    TextView description;
    @InjectView(R.id.order_price)
    public TextView offerPrice;
    @InjectView(R.id.offer_grab_button)
    public ToggleButton grabButton;
    @InjectView(R.id.like)
    public View likeBtn;
    @InjectView(R.id.dislike)
    public View dislikeBtn;
    @InjectView(R.id.header)
    public View header;
    @InjectView(R.id.offer_more_btn)
    public View moreBtn;
    @InjectView(R.id.offer_badge_container)
    public View badgeContainer;
    @InjectView(R.id.badge_text)
    public TextView badgeText;
    @InjectView(R.id.comment_button)
    public View commentBtn;
    @InjectView(R.id.comments_number)
    TextView commentNumber;

    /**
     * Kept from the latest inflate call; the click callbacks use the inflate parameter of the same
     * name, which shadows this field inside inflate.
     */
    private OnDataChangedListener listener;


    /**
     * Fonts and layout tweaks here do not depend on an offer, so they run once per holder rather
     * than on every inflate.
     */
    public OfferViewHolder(View v) {
        ButterKnife.inject(this, v);

        // Matches the square displayWidth by displayWidth size Picasso loads into in inflate, so
        // the card keeps its height before the image arrives.
        offerImage.setMinimumHeight(App.displayWidth);

        offerPrice.setTypeface(App.circeReg);
        description.setTypeface(App.circeLight);
        grabButton.setTypeface(App.circeReg);
        username.setTypeface(App.circeLight);
        badgeText.setTypeface(App.circeBold);

        // The cast requires badgeContainer's parent to be a RelativeLayout. The margin centers the
        // badge on the header's bottom edge: a 56px header and 24px badge give 56 - 12 = 44, and
        // an odd badge height of 25 also gives 12 by integer division.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badgeContainer.getLayoutParams();
        Resources res = v.getContext().getResources();
        int topMargin = res.getDimensionPixelSize(R.dimen.user_header_height)
                - res.getDimensionPixelSize(R.dimen.small_badge_height) / 2;
        params.topMargin = topMargin;
    }


    /**
     * Called again for each offer this holder shows, so every view and listener is set on each
     * call to replace what an earlier offer left behind.
     */
    public void inflate(final SMOffer offer, final Context context, OnDataChangedListener listener) {

        // Stored before the context check, so a null context still replaces the listener while
        // leaving the views as an earlier call set them.
        this.listener = listener;

        //never pass null context or something will go wrong
        if (context == null) return;

        // Captured by the click handlers below, which reach the server through app.server.
        final App app = (App) context.getApplicationContext();
        // The transparent placeholder keeps the square slot empty while loading, and centerCrop
        // fills the displayWidth square without stretching.
        Picasso.with(context)
                .load(offer.image_url)
                .placeholder(R.color.transparent)
                .centerCrop()
                .resize(App.displayWidth, App.displayWidth)
                .into(offerImage);

        // Rounds the avatar using the small user picture size in pixels.
        int picSize = context.getResources().getDimensionPixelSize(R.dimen.userpic_size_small);
        Picasso.with(context)
                .load(offer.user_avatar_url)
                .transform(new RoundedTransformation(picSize))
                .into(userPhoto);

        // Only kinds containing "sale" with a non-empty price show currency plus amount. "gift"
        // and "change" show fixed labels instead, and anything else no price.
        if (offer.kind.contains("sale") && !offer.price.isEmpty()) {
            // The symbol mapped from the offer's currency code is put before the amount, so a
            // symbol S with price 10 shows as S10.
            offerPrice.setText(Const.currencyMap.get(offer.currency) + offer.price);
        } else if (offer.kind.equals("gift")) {
            offerPrice.setText(context.getString(R.string.free_capital));
        } else if (offer.kind.equals("change")) {
            offerPrice.setText(context.getString(R.string.exchange_capital));
        } else {
            offerPrice.setText("");
        }

        // The author of an offer cannot grab it: INVISIBLE hides the button but keeps its space in
        // the layout. For other offers the toggle is checked only when grabbed is exactly "yes".
        if (App.getSocialId().equals(offer.user_social_id))
            grabButton.setVisibility(View.INVISIBLE);
        else {
            grabButton.setVisibility(View.VISIBLE);
            grabButton.setChecked(offer.grabbed.equals("yes"));
        }


        username.setText(offer.user_name);


        //set the description, split on whitespace and #
        linkifyText(context, description, offer.description, offer.hashtags);


        // Joins the available parts: city and country give "Paris, France", country alone gives
        // "France", and neither gives an empty string.
        StringBuilder cityDescription = new StringBuilder();
        if (offer.city != null) cityDescription.append(offer.city);
        if (offer.country != null) {
            if (offer.city != null) cityDescription.append(", ");
            cityDescription.append(offer.country);
        }

        // Zero comments show as blank text rather than "0".
        commentNumber.setText(offer.comments_count == 0 ? "" : offer.comments_count + "");

        city.setText(cityDescription.toString());

        likeIcon.setImageResource(offer.liked ? R.drawable.like_icon_active : R.drawable.like_icon);
        dislikeIcon.setImageResource(offer.disliked ? R.drawable.dislike_icon_active : R.drawable.dislike_icon);

        // An active like turns the count green; a zero count uses GONE so it takes no space at
        // all.
        int likeNumberColor = offer.liked ? R.color.sm_green : R.color.border_grey;
        likesNumber.setVisibility(offer.likes_count != 0 ? View.VISIBLE : View.GONE);
        likesNumber.setText(offer.likes_count + "");
        likesNumber.setTextColor(context.getResources().getColor(likeNumberColor));

        int dislikeNumberColor = offer.disliked ? R.color.sm_green : R.color.border_grey;
        dislikesNumber.setVisibility(offer.dislikes_count != 0 ? View.VISIBLE : View.GONE);
        dislikesNumber.setText(offer.dislikes_count + "");
        dislikesNumber.setTextColor(context.getResources().getColor(dislikeNumberColor));

        // Tapping the header opens the author's profile, passing the offer's user social id under
        // ProfileFragment.UID_KEY.
        header.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        b.putString(ProfileFragment.UID_KEY, offer.user_social_id);
                        App.bus.post(new MainActivity.FragmentChangeEvent(ProfileFragment.class.getName(), b));
                    }
                }
        );


        // Only badges found in the color map are shown, with a color and a label; "none" is hidden.
        badgeContainer.setVisibility(Const.badgeColorMap.containsKey(offer.badge) ? View.VISIBLE : View.INVISIBLE);
        // The map value is a color resource id; the badge name is shown with its first letter
        // uppercased.
        if (Const.badgeColorMap.containsKey(offer.badge)) {
            badgeContainer.setBackgroundColor(context.getResources().getColor(Const.badgeColorMap.get(offer.badge)));
            badgeText.setText("" + U.firstLetterToUppercase(offer.badge));
        }

        // A tap unlikes a liked offer, likes an offer that is neither liked nor disliked, and does
        // nothing while the offer is disliked. Like and dislike therefore never hold together, and
        // a disliked offer must be undisliked first.
        likeBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String authToken = App.getAuthToken();

                        // The auth token is read at tap time, not when inflate ran.
                        final OfferBody ofBody = new OfferBody(offer.id, authToken);

                        if (offer.liked) {

                            app.server.unlikeOffer(ofBody, new Callback<Object>() {
                                @Override
                                public void success(Object o, Response response) {
                                    // Local state changes only after the server confirms: a count
                                    // of 5 becomes 4 here, and a failure only logs, leaving the
                                    // offer as it was.
                                    offer.liked = false;
                                    offer.likes_count--;
                                    // This holder does not redraw the like views itself; the owner
                                    // is expected to call inflate again.
                                    if (listener != null) listener.onDataChanged();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.i(TAG, "unlikeOffer failure");
                                }
                            });

                        } else if (!offer.disliked) {

                            app.server.likeOffer(ofBody, new Callback<Object>() {
                                @Override
                                public void success(Object o, Response response) {
                                    offer.liked = true;
                                    offer.likes_count++;
                                    if (listener != null) listener.onDataChanged();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.i(TAG, "likeOffer failure");
                                }
                            });
                        }
                    }
                }

        );


        // Mirrors the like handler: undislike when disliked, dislike when neither flag is set, and
        // no request while the offer is liked.
        dislikeBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        long offerId = offer.id;

                        String authToken = App.getAuthToken();

                        final OfferBody ofBody = new OfferBody(offerId, authToken);

                        if (offer.disliked) {
                            app.server.undislikeOffer(ofBody, new Callback<Object>() {
                                @Override
                                public void success(Object o, Response response) {
                                    offer.disliked = false;
                                    offer.dislikes_count--;
                                    if (listener != null) listener.onDataChanged();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.i(TAG, "dislikeOffer failure");
                                }
                            });
                        } else if (!offer.liked) {

                            app.server.dislikeOffer(ofBody, new Callback<Object>() {
                                @Override
                                public void success(Object o, Response response) {
                                    offer.disliked = true;
                                    offer.dislikes_count++;
                                    if (listener != null) listener.onDataChanged();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.i(TAG, "dislikeOffer failure");
                                }
                            });

                        }
                    }
                }
        );


        // The grab action is live only when grabbed is exactly "no"; "yes", "forbidden" or any
        // other value takes the else branch and disables the button.
        if (offer.grabbed.equals("no") && !offer.grabbed.equals("forbidden")) {

            grabButton.setEnabled(true);

            grabButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // A ToggleButton flips its checked state on its own when clicked, so
                            // failure sets it back to unchecked. Success marks the offer grabbed
                            // and opens the chat for the returned deal id.
                            app.server.grabOffer(new OfferBody(offer.id, App.getAuthToken()), new Callback<Deal>() {
                                @Override
                                public void success(Deal deal, Response response) {

                                    offer.grabbed = "yes";
                                    grabButton.setChecked(true);

                                    Bundle b = new Bundle();
                                    b.putLong(ChatFragment.DEAL_ID_KEY, deal.id);
                                    App.bus.post(new MainActivity.FragmentChangeEvent(ChatFragment.class.getName(), b));
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.i(TAG, "grabOffer failure");
                                    grabButton.setChecked(false);
                                }
                            });
                        }
                    }
            );


        } else {
            // Clearing the listener stops a grab handler from an earlier inflate, bound to another
            // offer, from staying on this reused button.
            grabButton.setOnClickListener(null);
            grabButton.setEnabled(false);

        }

    }


    /**
     * Called on the main thread's callback after a like or dislike request succeeds, with the
     * SMOffer already updated.
     */
    public interface OnDataChangedListener {
        public void onDataChanged();
    }


    /**
     * Rebuilds the description, making words found in hashtags clickable and blue. Each word is
     * stripped of , and ., runs of # are collapsed, and the word is split on #. Example:
     * "#red,#blue." becomes "#red#blue", then ["", "red", "blue"], and renders as "#red#blue "
     * with a space only after the last piece; a piece that is no known hashtag keeps its #. The
     * hashtags list must hold lowercase entries that include the leading #.
     */
    private void linkifyText(Context context, TextView descriptionView, String description, List<String> hashtags) {

        // Spans are attached while appending, so each span start is the builder length taken just
        // before the text it covers.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Every word ends with one trailing space. A word that is only "#" splits into an empty
        // array and adds nothing, not even the space.
        for (String s : description.split(SPLIT)) {
            // String.split drops trailing empty pieces, so "#red#" gives ["", "red"]; a word
            // without # stays a single piece.
            String[] multiHashtags = s.replaceAll(SEPARATORS, "").replaceAll("#++", "#").split("#");
            for (int i = 0; i < multiHashtags.length; i++) {
                String hashtag = multiHashtags[i];
                int length = builder.length();
                String subHashtag = "#" + hashtag;
                // Only the lookup is lowercased; the displayed and clicked hashtag keeps the case
                // it had in the description.
                if (hashtags.contains(subHashtag.toLowerCase())) {
                    builder.append("#");
                    builder.append(hashtag);
                    // The span covers the # plus the word, from length to length +
                    // hashtag.length() + 1; "red" appended at 10 spans 10 to 14.
                    builder.setSpan(new MyClickableSpan(hashtag), length, length + hashtag.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.hashtag_blue)), length, length + hashtag.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                } else
                    builder.append(i == 0 ? hashtag : subHashtag);
                if (i == multiHashtags.length - 1)
                    builder.append(" ");
            }
        }

        // LinkMovementMethod is what delivers taps to the ClickableSpan objects; without it
        // hashtags would be colored but not clickable.
        descriptionView.setText(builder);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Holds the hashtag without its leading # and, on tap, opens HashtagFragment for it through
     * App.bus.
     */
    static class MyClickableSpan extends ClickableSpan {

        String hashtag;

        MyClickableSpan(String hashtag) {
            super();
            this.hashtag = hashtag;
        }

        @Override
        public void onClick(View view) {
            Bundle b = new Bundle();
            b.putString(HashtagFragment.HASHTAG_KEY, hashtag);
            App.bus.post(new MainActivity.FragmentChangeEvent(HashtagFragment.class.getName(), b));
        }

        /**
         * The parent sets link color and underline; only the underline is switched off, while the
         * blue ForegroundColorSpan set in linkifyText supplies the color.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
