/*
 * Lists the followers of the user whose uid is in the arguments. Each start posts a fetch request
 * on the bus, and the matching response fills the list or shows the no-followers text. Every
 * scroll is reported on the bus as a ProfileFragment.ScrollEvent, so the enclosing screen can
 * follow the list's position.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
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

/**
 * Lists the followers of the uid in the arguments, loaded through the bus.
 */
public class FollowersFragment extends SMListFragment {

    public static String UID_KEY = "uidKey";
    private PeopleListAdapter adapter;

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created with the view and starts empty, until the bus answer arrives.
        adapter = new PeopleListAdapter(getActivity());
        getListView().setAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Posted on every scroll callback, not only on state changes. It carries
                // AttachUtil's attach check for this list.
                App.bus.post(new ProfileFragment.ScrollEvent(AttachUtil.isAdapterViewAttach(view)));
            }
        });
    }

    @Override public void onStart() {
        super.onStart();
        // Posted on every start, so returning to the screen fetches again. The arguments must be
        // set, since getArguments is read without a null check.
        App.bus.post(new SubscriptionsDispatcher.FetchFollowersEvent(getArguments().getString(UID_KEY)));
    }

    /**
     * A null or empty result shows the no-followers text.
     */
    @Subscribe public void followers(SubscriptionsDispatcher.FollowersResponseEvent event) {
        if (event.followers == null || event.followers.isEmpty()) {
            setNoItemText(getString(R.string.no_followers));
        } else {
            // The response to a later start replaces the rows shown.
            adapter.clear();
            adapter.addAll(event.followers);
            // The item click listener is set only once rows exist. The hosting activity must be a
            // MainActivity for this cast.
            getListView().setOnItemClickListener(new GoToProfileClickListener((MainActivity) getActivity()));
        }
    }
}
