/*
 * Lists the users a given user follows. Each start posts a fetch request for the uid in the
 * arguments. The followings handler then fills the PeopleListAdapter made in onViewCreated from
 * the bus response.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;

import com.jalrivan.App;
import com.jalrivan.GoToProfileClickListener;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.adapter.PeopleListAdapter;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.squareup.otto.Subscribe;

import github.chenupt.dragtoplayout.AttachUtil;

public class FollowingPeopleFragment extends SMListFragment {

    /**
     * Argument key for the uid whose followings are fetched.
     */
    public static String UID_KEY = "uidKey";
    private PeopleListAdapter adapter;

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new PeopleListAdapter(getActivity());
        getListView().setAdapter(adapter);
        // Each scroll callback posts a ProfileFragment.ScrollEvent with whether AttachUtil reports
        // the list as attached.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                App.bus.post(new ProfileFragment.ScrollEvent(AttachUtil.isAdapterViewAttach(view)));
            }
        });
    }

    @Override public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen fetches the list again.
        String uid = getArguments().getString(UID_KEY);
        App.bus.post(new SubscriptionsDispatcher.FetchFollowingsRequest(uid));
    }
    /**
     * A null or empty result shows the no-users text. Otherwise the users replace the rows shown
     * and rows become clickable.
     */
    @Subscribe public void followings(final SubscriptionsDispatcher.FetchFollowingsResponse event){
        if(event.followings == null || event.followings.isEmpty()){
            setNoItemText(getString(R.string.no_following_users));
        } else {
            adapter.clear();
            adapter.addAll(event.followings);
            // Taps open a user's profile through GoToProfileClickListener; the host activity is
            // cast to MainActivity for it.
            getListView().setOnItemClickListener(new GoToProfileClickListener((MainActivity) getActivity()));
        }
    }
}
