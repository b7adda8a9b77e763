/*
 * Shows the hashtags from a subscriptions result passed in the arguments, one row each, and opens
 * a hashtag screen when a row is tapped. The fragment fills a HashTagsAdapter, whose holders bind
 * each row. Unless the list is the viewer's own, each row has a follow toggle. The toggle posts a
 * subscribe or unsubscribe body on the app bus and shows a progress bar until a response for the
 * same hashtag comes back on that bus. Each scroll callback posts a ProfileFragment.ScrollEvent.
 */
package com.jalrivan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.BaseButterKnifeAdapter;
import com.jalrivan.ButterKnifeHolder;
import com.jalrivan.EnhancedToggleButton;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.model.HashtagSubscribeBody;
import com.jalrivan.model.SubscriptionsResponse;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import github.chenupt.dragtoplayout.AttachUtil;

public class FollowingHastagsFragment extends SMListFragment{

	/**
	 * Argument key for a boolean; when it is true, the rows show no follow toggle.
	 * Bundle.getBoolean gives false when the key is absent, so toggles show by default.
	 */
	public static String SELF_HASTAGS = "selfHashtags";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hastags_list_fragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The arguments must hold a SubscriptionsResponse under
		// FollowingFragment.MY_SUBSCRIPTIONS_KEY. A null or empty hashtags list shows the
		// no-following text instead of rows.
		SubscriptionsResponse subscriptions = (SubscriptionsResponse) getArguments().getSerializable(FollowingFragment.MY_SUBSCRIPTIONS_KEY);
		boolean selfHashtags = getArguments().getBoolean(SELF_HASTAGS);
		HashTagsAdapter adapter = new HashTagsAdapter(getActivity(), selfHashtags);
		setListAdapter(adapter);
		TextView noItemsText = (TextView) view.findViewById(R.id.no_items_text);

		if (subscriptions.hashtags != null && !subscriptions.hashtags.isEmpty()) {
			adapter.addAll(subscriptions.hashtags);
			// Click and scroll listeners are set only when there are rows. A tap passes the row's
			// hashtag name under HashtagFragment.HASHTAG_KEY, the key that screen reads when it
			// starts.
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					SubscriptionsResponse.Hashtag hashtag = (SubscriptionsResponse.Hashtag) getListAdapter().getItem(position);
					Bundle args = new Bundle();
					args.putString(HashtagFragment.HASHTAG_KEY, hashtag.name);
					App.bus.post(new MainActivity.FragmentChangeEvent(HashtagFragment.class.getName(), args));
				}
			});
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Carries whether AttachUtil reports the list as attached.
					App.bus.post(new ProfileFragment.ScrollEvent(AttachUtil.isAdapterViewAttach(view)));
				}
			});
		} else {
			noItemsText.setVisibility(View.VISIBLE);
			noItemsText.setText(getString(R.string.no_following_hashtags));
			noItemsText.setTypeface(App.circeReg);

		}
	}

	/**
	 * Every holder this adapter creates shares the app bus and the selfHashtags flag given to the
	 * constructor.
	 */
	static class HashTagsAdapter extends BaseButterKnifeAdapter<SubscriptionsResponse.Hashtag>{

		Bus bus;
		boolean selfHashtags;
		public HashTagsAdapter(Context context, boolean selfHashtags) {
			super(context);
			this.selfHashtags = selfHashtags;
			bus = App.bus;
		}

		@Override
		public ButterKnifeHolder<SubscriptionsResponse.Hashtag> getHolderInstance(View view) {
			return new ViewHolder(getContext(), view, bus, selfHashtags);
		}

		@Override
		public int getViewResource() {
			return R.layout.hastag_list_entry;
		}

	}

	/**
	 * Each row is registered on the bus while it is attached to the window, so that subscription
	 * responses can end its loading state; it leaves the bus when its list goes.
	 */
	static class ViewHolder extends ButterKnifeHolder<SubscriptionsResponse.Hashtag>{

		@InjectView(R.id.hashtag_text) TextView hashTag;
		@InjectView(R.id.follow_button) EnhancedToggleButton followBtn;
		@InjectView(R.id.loading) ProgressBar loading;
		private Bus bus;
		private String hashtag;
		boolean selfHashtags;
		
		public ViewHolder(Context context, View view, Bus bus, boolean selfHashtags) {
			super(context, view);
			this.selfHashtags = selfHashtags;
			this.bus = bus;
			registerWhileAttached(view, bus);
			hashTag.setTypeface(App.circeReg);
		}

		@Override
		public void inflate(final SubscriptionsResponse.Hashtag model) {
			// Rows are reused, so this always holds the name of the last bound model. Responses
			// are matched against it, so a row bound to another hashtag leaves the loading state.
			if (!model.name.equals(hashtag)) setLoading(false);
			hashtag = model.name;
			hashTag.setText(model.name);
			
			// The toggle starts at the model's subscribed_by_me, and a new listener is attached on
			// each bind. This way the callback acts on the model now shown, not on one bound
			// earlier to the reused row.
			if(!selfHashtags){
				followBtn.setCheckedProgrammatically(model.subscribed_by_me);
				followBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						HashtagSubscribeBody body = new HashtagSubscribeBody(model.name, isChecked);
						// Kept in the model, so that the row shows it when bound again.
						model.subscribed_by_me = isChecked;
						bus.post(body);
						setLoading(true);
					}
				});
			} else{
				// This comes after the setLoading(false) call above, which would otherwise leave
				// the button visible. The listener is dropped so a hidden toggle posts nothing.
				followBtn.setVisibility(View.GONE);
				followBtn.setOnCheckedChangeListener(null);
			}
		}
		
		/**
		 * Swaps the toggle and the progress bar. true hides the button but keeps its space
		 * (INVISIBLE) and shows the bar; false does the reverse.
		 */
		void setLoading(boolean load){
			followBtn.setVisibility(load ? View.INVISIBLE : View.VISIBLE);
			loading.setVisibility(!load ? View.INVISIBLE : View.VISIBLE);
		}
		
		/**
		 * Only the row now bound to the response's hashtag leaves the loading state, so responses
		 * meant for other rows change nothing here.
		 */
		@Subscribe public void subscribed(SubscriptionsDispatcher.SubscribeHashtagResponse event){
			if(hashtag.equals(event.hashtag))
			setLoading(false);
		}
		/**
		 * Same as subscribed, for unsubscribe responses.
		 */
		@Subscribe public void unsubscribed(SubscriptionsDispatcher.UnsubscribeHashtagResponse event){
			if(hashtag.equals(event.hashtag))
			setLoading(false);
		}
		
	}
	
}
