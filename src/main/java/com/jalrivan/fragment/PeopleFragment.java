/*
 * Shows a paged list of offers from followed people and hashtags, with pull-to-refresh, endless
 * scrolling and a sliding panel of feed filters. Requests are posted on the app bus as
 * FeedDescriptor objects tagged with this fragment's TAG, and answers come back through the Otto
 * subscriber feed, which ignores answers for other targets. shownBefore is the paging cursor: a
 * fresh request carries none, and each appended page moves it to the id of its last offer.
 * feedState holds the filter settings, written from the panel when it closes and read back into it
 * when it opens.
 */
package com.jalrivan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.baoyz.widget.PullRefreshLayout;
import com.crashlytics.android.Crashlytics;
import com.jalrivan.App;
import com.jalrivan.Const;
import com.jalrivan.EndlessScrollListener;
import com.jalrivan.FeedSettingsViewHolder;
import com.jalrivan.NotificationsActivity;
import com.jalrivan.R;
import com.jalrivan.adapter.OfferListAdapter;
import com.jalrivan.model.FeedScope;
import com.jalrivan.model.FeedState;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.UserFeedChunk;
import com.jalrivan.network.FeedDispatcher;
import com.jalrivan.network.event.FeedDescriptor;
import com.jalrivan.util.U;
import com.slidinglayer.SlidingLayer;
import com.squareup.otto.Subscribe;

public class PeopleFragment extends SMToolbarFragment {
    /**
     * buttonContainer and settingsButton are found in onToolbarCreated, which must run before
     * onViewCreated wires the button's click listener.
     */
    View buttonContainer;
    ImageView settingsButton;
    @InjectView(R.id.list)
    ListView feedList;
    @InjectView(R.id.swipeRefreshLayout)
    PullRefreshLayout pullRefreshLayout;
    @InjectView(R.id.loading)
    View loading;
    @InjectView(R.id.no_items_text)
    TextView noItemsText;

    @InjectView(R.id.slidingLayer)
    SlidingLayer mSlidingLayer;
    String uid;
    FeedSettingsViewHolder holder;
    FeedState feedState;

    String TAG = "PeopleFragment";
    /**
     * Id of the last offer appended, sent with each load-more request; 0 after a reset.
     */
    Long shownBefore = 0L;
    private OfferListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.people_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.inject(this, view);

        uid = App.getSocialId();

        noItemsText.setTypeface(App.circeReg);

        // Each time the scroll listener asks for more, the next page is requested from the current
        // cursor, with the loading view shown until the answer arrives.
        feedList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                Log.i(TAG, "onLoadMore, shownBefore: " + shownBefore);
                loading.setVisibility(View.VISIBLE);
                makeFeedRequest(shownBefore);
            }
        });

        // Scales the platform's default scroll friction by a constant factor.
        feedList.setFriction(ViewConfiguration.getScrollFriction() * Const.FRICTION_SCROLL_FACTOR);

        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                makeFreshFeedRequest();
            }
        });

        holder = new FeedSettingsViewHolder(mSlidingLayer, getActivity());

        // Only the first view creation sets the default filters; a recreated view keeps the
        // feedState this instance already holds.
        if (feedState == null) {
            feedState = FeedState.DEFAULT_PEOPLE_FEED_STATE;
            U.restoreFeedState(holder, feedState, true);
        }

        U.initSlidingLayer(mSlidingLayer, holder, true);

        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSlidingLayer.isOpened()) {
                    mSlidingLayer.openLayer(true);
                } else {
                    mSlidingLayer.closeLayer(true);
                }
            }
        });

        mSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
            @Override
            public void onOpen() {
                // Opening the panel highlights the settings icon and loads the stored filters into
                // its controls.
                settingsButton.setImageResource(R.drawable.sett_active);
                U.restoreFeedState(holder, feedState, true);
            }

            @Override
            public void onClose() {}

            @Override
            public void onOpened() {}

            @Override
            public void onClosed() {
                // Closing the panel applies the filters: they are saved into feedState, the header
                // follows the new scope, and the list and cursor are emptied before a fresh
                // request.
                settingsButton.setImageResource(R.drawable.sett);

                U.saveFeedState(holder, feedState, true);

                TextView textView = (TextView) toolbar.findViewById(R.id.ab_text);
                textView.setText(getHeader(feedState.feedScope));

                adapter.clear();
                shownBefore = 0L;
                loading.setVisibility(View.VISIBLE);
                makeFreshFeedRequest();
            }
        });
    }

    /**
     * Any other scope, including null, yields an empty header.
     */
    String getHeader(FeedScope scope) {
        String header = "";

        if (scope == FeedScope.FROM_FOLLOWED_USERS) {
            header = getString(R.string.people);
        } else if (scope == FeedScope.WITH_SUBSCRIBED_HASHTAGS) {
            header = getString(R.string.hashtags);
        } else if (scope == FeedScope.USERS_AND_HASHTAGS) {
            header = getString(R.string.people) + " & " + getString(R.string.hashtags);
        }

        return header;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start builds a new adapter, so offers from before are dropped and a fresh request
        // refills the list.
        adapter = new OfferListAdapter(getActivity());
        feedList.setAdapter(adapter);

        makeFreshFeedRequest();
        loading.setVisibility(View.VISIBLE);
        shownBefore = 0L;
    }

    @Subscribe
    public void feed(FeedDispatcher.FeedResponse event) {
        if (event.target.equals(TAG)) {
            // A page asked for before the filters changed belongs to the list they cleared.
            if (!event.freshFeed && !event.shownBefore.equals(shownBefore)) return;
            // Logs the adapter's string form to Crashlytics for crash reports.
            Crashlytics.log(adapter.toString());

            // No offer list: a fresh request with an empty list retries with the current cursor,
            // and the loading views stay until its answer. Otherwise an empty list shows the
            // no-items text.
            if (event.feedChunk.offers != null) {
                addToAdapter(event.feedChunk, event.freshFeed);
            } else if (event.freshFeed && adapter.isEmpty()) {
                loading.setVisibility(View.VISIBLE);
                makeFeedRequest(shownBefore);
                return;
            } else if (adapter.isEmpty()) {
                noItemsText.setVisibility(View.VISIBLE);
            }

            // Reached for every handled answer except the retry above, ending the refresh spinner
            // and hiding the loading view.
            pullRefreshLayout.setRefreshing(false);
            loading.setVisibility(View.INVISIBLE);
        }
    }

    private void addToAdapter(UserFeedChunk chunk, boolean fresh) {
        noItemsText.setVisibility(View.INVISIBLE);

        // Fresh items newer than the top one go to the top in their own order, e.g. three new
        // offers take positions 0, 1 and 2 ahead of the old ones; the cursor stays.
        if (fresh && !adapter.isEmpty()) {
            long newest = adapter.getItem(0).id;
            // The loop stops at the first id not above the current top, so only a leading run of
            // newer offers is inserted.
            for (int i = 0; i < chunk.offers.size(); i++) {
                SMOffer offer = chunk.offers.get(i);
                if (offer.id <= newest) break;
                adapter.insert(offer, i);
            }
        } else {
            // Appending moves the cursor to the last offer's id; for example, a page ending with
            // id 812 makes the next load-more send 812, and an empty page leaves the cursor
            // unchanged.
            adapter.addAll(chunk.offers);

            if (!chunk.offers.isEmpty()) {
                shownBefore = chunk.offers.get(chunk.offers.size() - 1).id;
            }
        }
    }

    @Override
    protected void onToolbarCreated(View abView) {
        TextView text = (TextView) abView.findViewById(R.id.ab_text);
        // The header starts at the combined scope; it changes only when the settings panel closes.
        text.setText(getHeader(FeedScope.USERS_AND_HASHTAGS));
        text.setTypeface(App.circeLight);

        buttonContainer = abView.findViewById(R.id.settings_button_container);

        settingsButton = (ImageView) abView.findViewById(R.id.settings_button);

        View menu = abView.findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NotificationsActivity.class));
            }
        });
    }

    /**
     * A fresh request is one sent with no cursor.
     */
    void makeFreshFeedRequest() {
        makeFeedRequest(null);
    }

    /**
     * A distance of ANY_DISTANCE sends no distance. Any other value, e.g. 10, is sent as "10km".
     */
    void makeFeedRequest(Long shownBefore) {
        App.bus.post(new FeedDescriptor.Builder(TAG)
                .setScope(feedState.feedScope)
                .setUid(App.getSocialId())
                .setKind(feedState.getKind())
                .setDistance(feedState.distance != FeedState.ANY_DISTANCE ? feedState.distance + "km" : null)
                .setShownBefore(shownBefore)
                .build());
        Log.i(TAG, "makeFeedRequest, shown before: " + shownBefore);
    }
}
