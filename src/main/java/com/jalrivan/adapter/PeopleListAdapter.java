/*
 * Lists user profiles, each with an avatar, name, location and a follow toggle, through
 * BaseButterKnifeAdapter, which asks this class for the row layout and for a holder per row.
 * Toggling the button posts a UserSubscribeBody on App.bus. Each holder also listens on that bus
 * for follow and unfollow responses and matches them by the id of the profile it currently shows.
 */
package com.jalrivan.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.BaseButterKnifeAdapter;
import com.jalrivan.ButterKnifeHolder;
import com.jalrivan.EnhancedToggleButton;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.model.Profile;
import com.jalrivan.model.UserSubscribeBody;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class PeopleListAdapter extends BaseButterKnifeAdapter<Profile> {

  public PeopleListAdapter(Context context) {
    super(context);
  }

  @Override
  public ButterKnifeHolder getHolderInstance(View view) {
    App app = (App) getContext().getApplicationContext();
    // The application object is fetched here and passed to each holder.
    return new Holder(getContext(), view, app);
  }

  @Override
  public int getViewResource() {
    return R.layout.follower_list_entity;
  }


  static class Holder extends ButterKnifeHolder<Profile> {
    String id;
    private App app;
    @InjectView(R.id.user_picture)
    ImageView mUserPicture;
    @InjectView(R.id.username)
    TextView mUsername;
    @InjectView(R.id.user_city)
    TextView userCity;
    @InjectView(R.id.following_button)
    EnhancedToggleButton followingBtn;

    public Holder(Context context, View view, App app) {
      super(context, view);
      this.app = app;
      // The holder receives responses for every user and matches them against id.
      registerWhileAttached(view, App.bus);
      mUsername.setTypeface(App.circeReg);
    }

    @Override
    public void inflate(final Profile profile) {
      // id is replaced on every inflate, so a reused row matches bus responses against the profile
      // it now shows.
      this.id = profile.social_id;
      boolean self = id.equals(App.getSocialId());
      int size = context.getResources().getDimensionPixelOffset(R.dimen.userpic_size_small);

      Picasso.with(context).load(profile.avatar_url)
          .transform(new RoundedTransformation(size))
          .into(mUserPicture);
      mUsername.setText(profile.user_name);
      // Builds the line as "city, country", for example "Riga, Latvia".
      userCity.setText(profile.city + ", " + profile.country);
      if (!self) {
        followingBtn.setVisibility(View.VISIBLE);

        // The checked state comes from the profile's followed_by_me and is set before this row's
        // listener is attached.
        followingBtn.setCheckedProgrammatically(profile.followed_by_me);

        followingBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each change posts this profile's social id together with the new checked state.
            UserSubscribeBody body = new UserSubscribeBody(profile.social_id, isChecked);
            App.bus.post(body);
          }
        });

      } else {
        followingBtn.setVisibility(View.GONE);
        // The user's own profile gets no toggle, and any listener left from an earlier profile on
        // a reused row is removed.
        followingBtn.setOnCheckedChangeListener(null);
      }
    }

    @Subscribe
    public void follow(SubscriptionsDispatcher.FollowUserResponse event) {
      if (id.equals(event.id)) {

      }
    }

    @Subscribe
    public void unfollow(SubscriptionsDispatcher.UnfollowUserResponse event) {
      if (id.equals(event.id)) {

      }
    }
  }
}
