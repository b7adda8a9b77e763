/*
 * Shows a paged grid of feed offers that loads more on scroll, refreshes on pull, and reloads from
 * scratch whenever the settings layer closes. Requests go out as FeedDescriptor events on the bus,
 * tagged with TAG. Answers come back to the Otto-subscribed feed method, which keeps only its own
 * tag and drops pages from a cleared grid. shownBefore is the paging cursor that feed,
 * addToAdapter and the request methods share. While the footer is visible a request is treated as
 * in flight, and hiding it lets the scroll listener ask again. On the third scroll-triggered load,
 * a one-time showcase points at the new-offer button.
 */
package com.jalrivan.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.jalrivan.App;
import com.jalrivan.Const;
import com.jalrivan.EndlessScrollListener;
import com.jalrivan.FeedSettingsViewHolder;
import com.jalrivan.MainActivity;
import com.jalrivan.NotificationsActivity;
import com.jalrivan.R;
import com.jalrivan.adapter.OfferGridAdapter;
import com.jalrivan.model.FeedState;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.UserFeedChunk;
import com.jalrivan.network.FeedDispatcher;
import com.jalrivan.network.event.FeedDescriptor;
import com.jalrivan.util.U;
import com.slidinglayer.SlidingLayer;
import com.squareup.otto.Subscribe;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class FeedFragment extends SMToolbarFragment {
	/**
	 * Used both as the log tag and as the request target; feed() accepts only responses whose
	 * target equals it.
	 */
	String TAG = "FeedFragment";
	
	public static final float ALPHA_DIM_VALUE = 0.3f;
	SearchView searchView;
	SlidingLayer mSlidingLayer;
	FeedSettingsViewHolder holder;
	
	App app;
	protected GridViewWithHeaderAndFooter gridView;
	
	FeedState feedState;
	protected OfferGridAdapter adapter;

	String uid;

	TextView noItemsText;
	View settingsButtonContainer;
	ImageView settingsButton;
	ShowcaseView sv;
	View loading;
	View footerView;
    PullRefreshLayout pullRefreshLayout;

	/**
	 * Id of the last offer appended, passed as the cursor for the next page; 0 means no page has
	 * been appended since the last reset.
	 */
	long shownBefore = 0;

	/**
	 * Counts scroll-triggered loads. showcase() is called on the third load only.
	 */
	int pagesLoaded = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feed_layout, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		app = (App) getActivity().getApplication();
		uid = app.getSocialId();

		loading = view.findViewById(R.id.loading);
		mSlidingLayer = (SlidingLayer)view.findViewById(R.id.slidingLayer);
		noItemsText = (TextView)view.findViewById(R.id.no_items_text);
		noItemsText.setTypeface(App.circeReg);

		// The footer doubles as the in-flight flag. It is GONE only once feed() has handled an
		// answer, and onLoadMore requests a page only then.
		footerView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_footer, null, false);

		gridView = (GridViewWithHeaderAndFooter)view.findViewById(R.id.offer_grid);
		gridView.setFriction(ViewConfiguration.getScrollFriction() * Const.FRICTION_SCROLL_FACTOR);
	
		gridView.addFooterView(footerView);
		// The adapter survives view re-creation because the instance is retained, so an existing
		// one is reused with its offers.
		if (adapter == null) {
			adapter = new OfferGridAdapter(getActivity(), false);
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SMOffer offer = (SMOffer)parent.getAdapter().getItem(position);
				Bundle args = new Bundle();
				args.putLong(OfferFragment.OFFER_ID_KEY, offer.id);
				app.bus.post(new MainActivity.FragmentChangeEvent(OfferFragment.class.getName(), args));
			}
		});

		// Keeps adapter, feedState, shownBefore and pagesLoaded across activity re-creation, which
		// is why adapter and feedState are null-checked here.
		setRetainInstance(true);

		gridView.setOnScrollListener(new EndlessScrollListener(7) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// A visible footer means a request is pending, so further scroll callbacks are
				// ignored until feed() hides it again.
				if (footerView.getVisibility() == View.GONE) {
					Log.i(TAG, "onLoadMore, shownBefore: " + shownBefore);
					footerView.setVisibility(View.VISIBLE);
					makeFeedRequest(shownBefore);

					pagesLoaded++;
					if (pagesLoaded == 3) {
						showcase(getActivity().findViewById(R.id.new_offer_btn));
					}
				}
			}
		});

		pullRefreshLayout = (PullRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
		pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				makeFreshFeedRequest();
			}
		});

		holder = new FeedSettingsViewHolder(mSlidingLayer, getActivity());
		// Before restoreFeedState, so that its listeners disable the checked scope button.
		U.initSlidingLayer(mSlidingLayer, holder, false);

		// The default state applies only on first creation; a retained instance keeps the state
		// the user chose.
		if (feedState == null) {
			feedState = FeedState.DEFAULT_FEED_STATE;
			U.restoreFeedState(holder, feedState, false);
		}

		// settingsButtonContainer and settingsButton are assigned in onToolbarCreated, which must
		// have run before this line.
		settingsButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mSlidingLayer.isOpened()) {
					mSlidingLayer.openLayer(true);
				}
				else {
					mSlidingLayer.closeLayer(true);
				}
			}
		});
		mSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
			@Override
			public void onOpen() {
				settingsButton.setImageResource(R.drawable.sett_active);
				U.restoreFeedState(holder, feedState, false);
			}
			@Override
			public void onClose() {
			}
			@Override
			public void onOpened() {

			}
			@Override
			public void onClosed() {
				settingsButton.setImageResource(R.drawable.sett);
				// Closing the layer always reloads the feed from the start, even when no setting
				// changed.
				U.saveFeedState(holder, feedState, false);

				// clearing out the adapter and loading fresh users feed
				adapter.clear();
				// Resetting the cursor makes feed() drop late answers to pages requested with the
				// old cursor. For example, a page asked with cursor 25 returns 25, which no longer
				// matches 0.
				shownBefore = 0;
				loading.setVisibility(View.VISIBLE);
				// A pending request: the cleared grid's scroll listener must not ask for a page.
				footerView.setVisibility(View.VISIBLE);
				makeFreshFeedRequest();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// After re-creation the retained adapter is non-empty, so no new request is made and the
		// grid keeps its offers.
		if (adapter.isEmpty()) {
            loading.setVisibility(View.VISIBLE);
			shownBefore = 0;
			makeFreshFeedRequest();
		}
	}

	@Override
	protected void onToolbarCreated(View abView) {
		searchView = (SearchView)abView.findViewById(R.id.search);

		View backBtn = abView.findViewById(R.id.ab_back);
		View menu = abView.findViewById(R.id.menu);
		menu.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.INVISIBLE);

		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				startActivity(new Intent(getActivity(), NotificationsActivity.class));
			}
		});

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Posted on any focus change, gaining or losing, so each one asks MainActivity to
				// switch to the search screen.
				app.bus.post(new MainActivity.FragmentChangeEvent(SearchFragment.class.getName(), null));
			}
		});

		settingsButtonContainer = abView.findViewById(R.id.settings_button_container);
		settingsButton = (ImageView)abView.findViewById(R.id.settings_button);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the listener stops focus changes while paused from posting navigation events.
		searchView.setOnQueryTextFocusChangeListener(null);
		if (sv != null) {
			sv.hide();
		}
	}

	@Subscribe
	public void feed(FeedDispatcher.FeedResponse event) {

		// Other fragments' feed responses on the same bus are ignored here.
		if (event.target.equals(TAG)) {
			// A page asked for before the filters changed belongs to the grid they cleared.
			if (!event.freshFeed && event.shownBefore != shownBefore) return;
			Log.i(TAG, "fetchFollowedFeed success, shownBefore: " + shownBefore);
			if (event.feedChunk.offers != null) {
				addToAdapter(event.feedChunk, event.freshFeed);

				// If user hasn't filled out the screen get more offers
				if (adapter.getCount() < 20) {
					makeFeedRequest(shownBefore);
				}
			}
			// Special case, we have just requested a fresh feed. The loading views and the footer
			// (the in-flight flag) stay until the retry's answer.
			else if (event.freshFeed && adapter.isEmpty()) {
				loading.setVisibility(View.VISIBLE);
				makeFeedRequest(shownBefore);
				return;
			}
			else if (adapter.isEmpty()) {
				noItemsText.setVisibility(View.VISIBLE);
			}
            // These three lines end every pending state: the pull spinner, the first-load view,
            // and the footer whose GONE state re-enables onLoadMore.
            pullRefreshLayout.setRefreshing(false);
			loading.setVisibility(View.INVISIBLE);
			footerView.setVisibility(View.GONE);
		}
	}

	private void addToAdapter(UserFeedChunk chunk, boolean fresh) {
		Log.i(TAG, "addToAdapter: " + shownBefore);
		// On a refresh with offers already shown, the offers newer than the top one are inserted at
		// positions 0..n-1, which keeps their server order at the top; the cursor stays.
		if (fresh && !adapter.isEmpty()) {
			// we need to insert offers from refreshed 
			// users feed recent to older
			// making sure that we add them to the top
			long newest = adapter.getItem(0).id;
			for (int i = 0; i < chunk.offers.size(); i++) {
				SMOffer offer = chunk.offers.get(i);
				// Example: the top offer has id 50 and the chunk ids are 53, 52, 50, 49. Then 53
				// goes in at 0, 52 at 1, and the loop stops at 50, so no offer is duplicated.
				if (offer.id <= newest) break;
				adapter.insert(offer, i);
			}
		}
		else {
			noItemsText.setVisibility(View.INVISIBLE);
			adapter.addAll(chunk.offers);
			// The cursor becomes the last offer's id. For chunk ids 30, 29, 25 the next page
			// request passes 25.
			shownBefore = chunk.offers.get(chunk.offers.size() - 1).id;
		}
	}

	void makeFreshFeedRequest() {
		// Sends null as the cursor, unlike page requests, which pass shownBefore.
		makeFeedRequest(null);
	}

	void makeFeedRequest(Long shownBefore) {
		app.bus.post(new FeedDescriptor.Builder(TAG).setScope(feedState.feedScope)
                                                    .setUid(app.getSocialId())
                                                    .setKind(feedState.getKind())
													.setDistance((feedState.distance == FeedState.ANY_DISTANCE ? null : feedState.distance + "km"))
													.setShownBefore(shownBefore)
													.build());
		Log.i(TAG, "makeFeedRequest, shown_before: " + shownBefore);
	}

	/**
	 * ShowCaseView settings
	 */

	private final ApiUtils apiUtils = new ApiUtils();

	void showcase(View view) {
		Activity parent = getActivity();
		final View fragmentView = getView();
		ViewTarget target = new ViewTarget(view);

		// singleShot gives the showcase an id, so ShowcaseView displays it only once for that id,
		// even across launches.
		sv = new ShowcaseView.Builder(parent, true)
				.setTarget(target)
				.setContentTitle(R.string.showcase_new_offer)
				.setContentText(R.string.showcase_new_offer_message)
				.setStyle(R.style.CustomShowcaseTheme)

				.singleShot(Const.SHOWCASE_NEW_OFFER_ID)
				.setShowcaseEventListener(new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {
						// Alpha is restored only where dimView could have changed it, that is on
						// Honeycomb and later.
						if (apiUtils.isCompatWithHoneycomb()) {
							fragmentView.setAlpha(1.0f);
						}
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

					}

					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {
						dimView(fragmentView);
					}
				})
				.build();

		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		lps.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Converts 12 dp to pixels. For example, density 1.5 gives a margin of 18 pixels.
		int margin = (int) (getResources().getDisplayMetrics().density * 12);
		lps.setMargins(margin, margin, margin, margin);

		sv.setButtonPosition(lps);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void dimView(View view) {
		if (apiUtils.isCompatWithHoneycomb()) {
			view.setAlpha(ALPHA_DIM_VALUE);
		}
	}
}
