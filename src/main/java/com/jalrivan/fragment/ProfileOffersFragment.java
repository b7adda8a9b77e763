/*
 * Lists one user's offers inside the profile container. On each start it reads uid and username
 * from its arguments, posts a feed request and shows the loading view. The matching response
 * either adds offers to a grid adapter or, for other users, shows a no-offers message. Every
 * scroll posts a ProfileFragment.ScrollEvent to the parent's drag layout.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.jalrivan.App;
import com.jalrivan.NewOfferGridAdapter;
import com.jalrivan.R;
import com.jalrivan.network.FeedDispatcher;
import com.squareup.otto.Subscribe;

import github.chenupt.dragtoplayout.AttachUtil;

public class ProfileOffersFragment extends SMListFragment
{
  /**
   * Argument keys read in onStart; ProfileFragment fills both when it shows this list.
   */
  public static String UID_KEY = "uidKey";
  public static String USERNAME_KEY = "usernameKey";

  NewOfferGridAdapter adapter;
  boolean selfProfile;
  String uid, username;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(
              AbsListView view,
              int firstVisibleItem,
              int visibleItemCount,
              int totalItemCount) {
        App.bus.post(new ProfileFragment.ScrollEvent(AttachUtil.isAdapterViewAttach(view)));
      }
    });
  }

  @Override
  public void onStart()
  {
    super.onStart();
    uid = getArguments().getString(UID_KEY);
    username = getArguments().getString(USERNAME_KEY);
    app.bus.post(new FeedDispatcher.FetchUserFeedRequest(uid));
    loading.setVisibility(View.VISIBLE);
    selfProfile = app.getSocialId().equals(uid);
    // A new adapter is built on every start, so a restart drops the offers shown before and waits
    // for the new response.
    adapter = new NewOfferGridAdapter(getActivity(),selfProfile);
    getListView().setAdapter(adapter);
    if(app.getSocialId().equals(uid)) {
      getListView().setDividerHeight(0);
    }
    adapter.notifyDataSetChanged();
  }

  @Subscribe
  public void feed(FeedDispatcher.FetchUserFeedResponse event)
  {
    // Any feed response reaches every registered subscriber, so responses for other users are
    // skipped here.
    if (event.uid.equals(uid)) {
      if(event.userFeedChunk.offers != null && !event.userFeedChunk.offers.isEmpty()) {
        adapter.addOffers(event.userFeedChunk.offers);
      } else if(!selfProfile) {
        String noOffersText = getResources().getString(R.string.user_have_no_offers);
        // The {username} placeholder in the string resource is replaced with the username
        // argument; the own profile gets no message.
        setNoItemText(noOffersText.replace("{username}", username));
      }
      // Loading is hidden whether or not offers came back.
      loading.setVisibility(View.INVISIBLE);
    }
  }
}
