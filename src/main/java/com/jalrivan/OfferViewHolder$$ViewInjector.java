/*
 * Binds the view fields of an OfferViewHolder to views found by id under a source object, and
 * clears them again. inject asks the Butter Knife finder for each required view, passing a field
 * description the finder uses when reporting an absent id, then stores it with a cast to the
 * field's widget type. reset nulls the same fields, so it belongs after inject once the holder
 * should stop referring to those views.
 */
package com.jalrivan;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class OfferViewHolder$$ViewInjector {
  /**
   * Each lookup is required, so the layout behind source must contain all nineteen ids. A view
   * whose class does not match the cast, such as a plain View under R.id.offer_grab_button, fails
   * with ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final OfferViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.offer_image, "field 'offerImage'");
    target.offerImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.user_picture, "field 'userPhoto'");
    target.userPhoto = (ImageView) view;
    view = finder.findRequiredView(source, R.id.like_icon, "field 'likeIcon'");
    target.likeIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.dislike_icon, "field 'dislikeIcon'");
    target.dislikeIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.username, "field 'username'");
    target.username = (TextView) view;
    view = finder.findRequiredView(source, R.id.user_city, "field 'city'");
    target.city = (TextView) view;
    view = finder.findRequiredView(source, R.id.offer_likes_number, "field 'likesNumber'");
    target.likesNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.offer_dislikes_number, "field 'dislikesNumber'");
    target.dislikesNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.offer_description, "field 'description'");
    target.description = (TextView) view;
    view = finder.findRequiredView(source, R.id.order_price, "field 'offerPrice'");
    target.offerPrice = (TextView) view;
    view = finder.findRequiredView(source, R.id.offer_grab_button, "field 'grabButton'");
    target.grabButton = (ToggleButton) view;
    view = finder.findRequiredView(source, R.id.like, "field 'likeBtn'");
    // likeBtn, dislikeBtn, header, moreBtn, badgeContainer and commentBtn are stored as plain View
    // without a cast, so any widget type is accepted for those ids.
    target.likeBtn = view;
    view = finder.findRequiredView(source, R.id.dislike, "field 'dislikeBtn'");
    target.dislikeBtn = view;
    view = finder.findRequiredView(source, R.id.header, "field 'header'");
    target.header = view;
    view = finder.findRequiredView(source, R.id.offer_more_btn, "field 'moreBtn'");
    target.moreBtn = view;
    view = finder.findRequiredView(source, R.id.offer_badge_container, "field 'badgeContainer'");
    target.badgeContainer = view;
    view = finder.findRequiredView(source, R.id.badge_text, "field 'badgeText'");
    target.badgeText = (TextView) view;
    view = finder.findRequiredView(source, R.id.comment_button, "field 'commentBtn'");
    target.commentBtn = view;
    view = finder.findRequiredView(source, R.id.comments_number, "field 'commentNumber'");
    target.commentNumber = (TextView) view;
  }

  /**
   * Clears exactly the nineteen fields inject sets; it touches no views, only the holder's
   * references to them.
   */
  public static void reset(OfferViewHolder target) {
    target.offerImage = null;
    target.userPhoto = null;
    target.likeIcon = null;
    target.dislikeIcon = null;
    target.username = null;
    target.city = null;
    target.likesNumber = null;
    target.dislikesNumber = null;
    target.description = null;
    target.offerPrice = null;
    target.grabButton = null;
    target.likeBtn = null;
    target.dislikeBtn = null;
    target.header = null;
    target.moreBtn = null;
    target.badgeContainer = null;
    target.badgeText = null;
    target.commentBtn = null;
    target.commentNumber = null;
  }
}
