/*
 * Shows one hashtag's offers, its follower and offer counts, and a follow toggle. onStart posts
 * the first feed request on the app bus. fetch appends each returned page and moves the
 * shownBefore cursor, and the endless scroll listener asks for the next page from that cursor.
 * Toggling posts a subscribe body and shows a progress bar until a subscribe or unsubscribe
 * response sets the toggle.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.EndlessScrollListener;
import com.jalrivan.R;
import com.jalrivan.adapter.OfferListAdapter;
import com.jalrivan.model.HashtagFeedResponse;
import com.jalrivan.model.HashtagSubscribeBody;
import com.jalrivan.network.FeedDispatcher;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.squareup.otto.Subscribe;

public class HashtagFragment extends BackActionBarFragment {

	@InjectView(R.id.followers_count) TextView followersCount;
	@InjectView(R.id.offers_count) TextView offersCount;
	@InjectView(R.id.no_offers_text) TextView noOffersText;
	@InjectView(R.id.follow_button) ToggleButton followBtn;
	@InjectView(R.id.progress_bar) ProgressBar loadingBar;
	@InjectView(R.id.loading) View loading;
	OfferListAdapter adapter;
	public static String HASHTAG_KEY = "hashtagkey";
	String hashTag;
	/**
	 * Id of the last offer received, sent with each request to page past it; 0 means the first
	 * page.
	 */
	long shownBefore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hashtag_screen, container, false);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start loads again from the first page: the rows shown go, and the cursor is reset
		// to 0, so the first request comes without a previous offer id.
		adapter.clear();
		shownBefore = 0;
		hashTag = getArguments().getString(HASHTAG_KEY);
		// The title always begins with a hash: "food" becomes "#food", while a name already
		// containing '#' is used as it is.
		setActionBarText((hashTag.contains("#") ? hashTag : "#"+hashTag));
		loading.setVisibility(View.VISIBLE);
		App.bus.post(new FeedDispatcher.FetchFeedByHashtagEvent(hashTag, App.getSocialId(), shownBefore));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ButterKnife.inject(this, view);
		ListView listView = (ListView) view.findViewById(R.id.list);
		adapter = new OfferListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Each further page is requested from the cursor the last fetch left.
				App.bus.post(new FeedDispatcher.FetchFeedByHashtagEvent(hashTag, App.getSocialId(), shownBefore));
			}
		});
	}
	
	@Subscribe public void fetch(final HashtagFeedResponse response){
		loading.setVisibility(View.INVISIBLE);
		// A non-empty page is appended and the cursor moves to the id of its last offer; for
		// example, a page ending in offer 80 makes the next request send 80. An empty page shows
		// the no-offers text only when no rows are shown yet.
		if(response.offers != null && !response.offers.isEmpty()){
			adapter.addAll(response.offers);
			shownBefore = response.offers.get(response.offers.size()-1).id;
		} else {
			if(adapter.isEmpty()) noOffersText.setVisibility(View.VISIBLE);
		}
		followersCount.setText(""+response.followers);
		offersCount.setText(""+response.offers_count);
		followBtn.setChecked(response.followed);
		// The listener is replaced on every response, so it posts the name from the latest one.
		followBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HashtagSubscribeBody body = new HashtagSubscribeBody(response.name, isChecked);
				App.bus.post(body);
				setLoading(true);
			}
		});
	}

	/**
	 * Any subscribe response ends the loading state and checks the toggle; any unsubscribe
	 * response below unchecks it.
	 */
	@Subscribe public void followResponse(SubscriptionsDispatcher.SubscribeHashtagResponse event){
		setLoading(false);
		followBtn.setChecked(true);
	}
	
	@Subscribe public void unfollowResponse(SubscriptionsDispatcher.UnsubscribeHashtagResponse event){
		setLoading(false);
		followBtn.setChecked(false);
	}
	
	/**
	 * Same swap as the list rows: true hides the toggle and shows the progress bar, false does the
	 * reverse.
	 */
	void setLoading(boolean load){
		followBtn.setVisibility(load ? View.INVISIBLE : View.VISIBLE);
		loadingBar.setVisibility(!load ? View.INVISIBLE : View.VISIBLE);
	}
}
