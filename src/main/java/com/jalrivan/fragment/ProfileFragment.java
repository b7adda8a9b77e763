/*
 * Shows one user's profile: a draggable header with avatar and counts, a toolbar with name and
 * city, and a container that hosts offers, followers or following lists as child fragments. On
 * view creation it reads the uid argument, posts a profile fetch tagged with its own hash code,
 * and wires the header tiles. The matching response fills the header and, when no child is shown
 * yet, loads the offers list. Follow and unfollow responses update the cached profile and refill
 * the header. On the user's own profile, the follow toggle acts as a log-out button.
 */
package com.jalrivan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.App;
import com.jalrivan.LoginActivity;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.model.Profile;
import com.jalrivan.model.UserSubscribeBody;
import com.jalrivan.network.Dispatcher;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.jalrivan.util.U;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import github.chenupt.dragtoplayout.DragTopLayout;

public class ProfileFragment extends SMToolbarFragment {
  /**
   * Argument key for the profile's social id; PeopleListFragment puts the tapped user's id under
   * it.
   */
  public static String UID_KEY = "uidKey";

  String TAG = "ProfileFragment";

  /**
   * True when uid equals the app's social id; this switches the toggle to log-out mode and hides
   * the toolbar back button.
   */
  boolean selfProfile;
  String uid;

  @InjectView(R.id.header) View headerView;
  @InjectView(R.id.fragment_container) FrameLayout fragmentContainer;
  /**
   * The toolbar views are found from the toolbar view in onToolbarCreated rather than injected
   * from this fragment's layout.
   */
  View abBackBtn;
  @InjectView(R.id.follow_button) ToggleButton followBtn;
  TextView abUsernameView;
  TextView abCityView;
  @InjectView(R.id.drag_layout) DragTopLayout dragTopLayout;

  private HeaderHolder holder;
  /**
   * Last profile received. It is null until the first matching response, and the follow handlers
   * change it in place.
   */
  private Profile profile;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.profile_fragment, container, false);
    // Injection runs here, so headerView and the other fields are set before onViewCreated uses
    // them.
    ButterKnife.inject(this, view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    uid = getArguments().getString(UID_KEY);
    // The uid argument is required, because equals is called on it.
    selfProfile = uid.equals(app.getSocialId());
    holder = new HeaderHolder(headerView);
    View followingBtn = headerView.findViewById(R.id.following_tile);
    followingBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle args = new Bundle();
        args.putString(FollowingFragment.UID_KEY, uid);
        // Only the following list is told whether it shows the viewer's own subscriptions; the
        // followers list gets just the uid.
        args.putBoolean(FollowingFragment.SELF_SUBSCRIPTIONS_KEY, selfProfile);
        replaceFragmentInContainer(FollowingFragment.class, args);
      }
    });
    View followersBtn = headerView.findViewById(R.id.followers_tile);
    followersBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Bundle args = new Bundle();
        args.putString(FollowersFragment.UID_KEY, uid);
        replaceFragmentInContainer(FollowersFragment.class, args);
      }
    });
    // The fragment's hash code goes with the request as its target, so profile() accepts only the
    // response meant for this instance; e.g. with two profiles open, each sees only its own.
    App.bus.post(new Dispatcher.FetchProfileEvent(hashCode(), uid));
    // The drag layout starts open, and its listener callbacks are empty, so panel changes trigger
    // nothing here.
    DragTopLayout.from(getActivity())
        .open()
        .listener(new DragTopLayout.PanelListener() {
          @Override
          public void onPanelStateChanged(DragTopLayout.PanelState panelState) {

          }

          @Override
          public void onSliding(float v) {

          }

          @Override
          public void onRefresh() {

          }
        })
        .setup(dragTopLayout);
  }

  @Subscribe
  public void profile(Dispatcher.ProfileResponse event) {
    if (event.target.equals(hashCode())) {
      profile = event.profile;
      fillHeader(event.profile);

      // The offers list is loaded only when no child fragment exists yet, so a response that
      // arrives while a list is shown leaves that list in place.
      if (getChildFragmentManager().getFragments() == null ||
          getChildFragmentManager().getFragments().isEmpty()) {
        Bundle b = new Bundle();
        b.putString(ProfileOffersFragment.UID_KEY, uid);
        b.putString(ProfileOffersFragment.USERNAME_KEY, event.profile.user_name);
        replaceFragmentInContainer(ProfileOffersFragment.class, b);
      }
    }
  }

  @OnClick(R.id.h_offers_count_container)
  public void offersClick() {
    // profile stays null until the first response arrives, which then shows the offers itself.
    if (profile == null) return;
    Bundle b = new Bundle();
    b.putString(ProfileOffersFragment.UID_KEY, uid);
    b.putString(ProfileOffersFragment.USERNAME_KEY, profile.user_name);
    replaceFragmentInContainer(ProfileOffersFragment.class, b);
  }

  @OnClick(R.id.h_deals_count_container)
  public void dealsClick() {

  }

  private void replaceFragmentInContainer(Class<? extends Fragment> fragmentClass, Bundle args) {
    // Tagging with the class name makes a request for the list already attached do nothing. For
    // example, tapping Followers twice commits one transaction, while tapping Following next
    // replaces it.
    if (getChildFragmentManager().findFragmentByTag(fragmentClass.getName()) == null) {
      Fragment fragment = Fragment.instantiate(getActivity(), fragmentClass.getName(), args);
      getChildFragmentManager()
          .beginTransaction()
          .replace(R.id.fragment_container, fragment, fragmentClass.getName())
          .commit();
    }
  }

  void fillHeader(final Profile profile) {
    int picSize = getResources().getDimensionPixelSize(R.dimen.profile_user_pic_size);
    // The avatar loads only while the image is empty, so the refills after follow responses don't
    // load it again.
    if (holder.userImage.getDrawable() == null) {
      Picasso.with(getActivity())
          .load(profile.large_avatar_url)
          .resize(picSize, picSize)
          .transform(new RoundedTransformation(picSize))
          .into(holder.userImage);
    }
    if (!selfProfile) {
      followBtn.setVisibility(View.VISIBLE);
      // On the first fill, the check state is set before any listener exists, so showing the
      // loaded state posts no subscribe body.
      followBtn.setChecked(profile.followed_by_me);
      followBtn.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // Each toggle posts a subscribe body with this profile's id and the new state;
              // followed and unfollowed react to the matching responses.
              UserSubscribeBody body = new UserSubscribeBody(profile.social_id, isChecked);
              App.bus.post(body);
            }
          });
    } else {
      // On the own profile, all of the toggle's texts read log out, and a click opens a confirm
      // dialog instead of following.
      followBtn.setVisibility(View.VISIBLE);
      followBtn.setChecked(false);
      followBtn.setText(R.string.log_out);
      followBtn.setTextOn(getString(R.string.log_out));
      followBtn.setTextOff(getString(R.string.log_out));
      followBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          new MaterialDialog.Builder(getActivity()).
                  content(R.string.do_u_want_loguot).
                  contentGravity(GravityEnum.CENTER).
                  positiveText(R.string.log_out).
                  negativeText(R.string.cancel).
                  positiveColorRes(R.color.sm_green).
                  negativeColorRes(R.color.sm_green).
                  callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                      // The runnable given to App.logout opens the login screen and finishes the
                      // host activity.
                      final Intent i = new Intent(getActivity(), LoginActivity.class);
                      App.logout(new Runnable(){
                        @Override
                        public void run() {
                          startActivity(i);
                          getActivity().finish();
                        }
                      });


                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                      super.onNegative(dialog);
                      // A click also flips the toggle's checked state, so cancelling sets it back
                      // to unchecked.
                      followBtn.setChecked(false);
                    }
                  }).show();
        }
      });
    }
    abUsernameView.setText(profile.user_name);
    // City and country are joined with a comma; e.g. Paris and France give "Paris, France".
    abCityView.setText(profile.city + ", " + profile.country);
    // The back button shows only on other users' profiles and goes back through the activity's
    // back handling.
    if (!selfProfile) {
      abBackBtn.setVisibility(View.VISIBLE);
      abBackBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getActivity().onBackPressed();
        }
      });
    } else {
      abBackBtn.setVisibility(View.INVISIBLE);
    }

    // Concatenating with an empty string turns each count into its text; e.g. 12 followers shows
    // "12".
    holder.followersCount.setText("" + profile.followers_count);
    holder.followingCount.setText("" + profile.following_count);
    holder.dealsCount.setText("" + profile.deals_count);
    holder.offersCount.setText("" + profile.offers_count);
  }

  @Subscribe
  public void followed(SubscriptionsDispatcher.FollowUserResponse event) {
    // Ignores responses for other users, and any before the profile has loaded.
    if (profile != null && event.id.equals(profile.social_id)) {
      // The cached profile is changed in place and the whole header is refilled, which sets the
      // toggle to the new state.
      profile.followed_by_me = true;
      fillHeader(profile);
    }
  }

  @Subscribe
  public void unfollowed(SubscriptionsDispatcher.UnfollowUserResponse event) {
    if (profile != null && event.id.equals(profile.social_id)) {
      profile.followed_by_me = false;
      fillHeader(profile);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Shows the button that onPause hid, once fillHeader has filled it in.
    if (profile != null) followBtn.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The button is shown again on resume, or on the next fillHeader call.
    followBtn.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onToolbarCreated(View abView) {
    // These views are kept for fillHeader, which writes the name, city and back button into them
    // when a profile arrives.
    abUsernameView = (TextView) abView.findViewById(R.id.ab_username);
    abCityView = (TextView) abView.findViewById(R.id.ab_city);
    abBackBtn = abView.findViewById(R.id.ab_back);
    U.setTypefaceForAllChildViews(App.circeLight, (ViewGroup) abView);
  }

  @Subscribe
  public void handle(ScrollEvent event) {
    // Scroll state posted by ProfileOffersFragment decides whether the drag layout handles
    // touches.
    dragTopLayout.setTouchMode(event.shouldIntercept);
  }

  /**
   * Posted on every scroll of the offers list; shouldIntercept carries AttachUtil's result for
   * that list.
   */
  static class ScrollEvent {
    public boolean shouldIntercept;

    ScrollEvent(boolean shouldIntercept) {
      this.shouldIntercept = shouldIntercept;
    }
  }

  static class HeaderHolder {
    @InjectView(R.id.h_user_picture) ImageView userImage;
    @InjectView(R.id.h_following_count) TextView followingCount;
    @InjectView(R.id.h_followers_count) TextView followersCount;
    @InjectView(R.id.h_deals_count) TextView dealsCount;
    @InjectView(R.id.h_offers_count) TextView offersCount;

    /**
     * Binds the header views, applies the light typeface to every child, and then applies a second
     * typeface to the four count views, which overrides the first for those views.
     */
    HeaderHolder(View view) {
      ButterKnife.inject(this, view);
      U.setTypefaceForAllChildViews(App.circeLight, (ViewGroup) view);
      Integer[] viewIds = {
          R.id.h_offers_count, R.id.h_deals_count, R.id.h_followers_count, R.id.h_following_count
      };
      U.setTypefaceForIds(App.brandonLight, view, viewIds);
    }
  }
}
