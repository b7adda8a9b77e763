/*
 * Lists the deal entries returned for a messages request and opens a deal's chat when a row is
 * tapped. refreshList shows the loading view and posts a MessagesRequest on the app bus.
 * grabbedResponse takes the reply, refills the adapter on the UI thread and posts the total count
 * of fresh messages. A ShowAlertNotification event also triggers a refresh. Each row shows the
 * other party's name, the last message, a fresh-message counter and an optional badge.
 */
package com.jalrivan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.BaseButterKnifeAdapter;
import com.jalrivan.ButterKnifeHolder;
import com.jalrivan.Const;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.model.BadgeDescriptor;
import com.jalrivan.model.DealListEntry;
import com.jalrivan.model.FreshMessagesAwareDealEntry;
import com.jalrivan.network.MessagesDispatcher;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GrabbedFragment extends SMFragment {
	GrabbedOfferAdapter adapter;
	ListView list;
	App app;
	View loadingView;
	TextView noOffersText;
	final String TAG = "GrabbedFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.grabbed_fragment_layout, container, false);
		return view;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		app = (App) getActivity().getApplication();
		list = (ListView) view.findViewById(R.id.grabbed_list);
		loadingView = view.findViewById(R.id.loading);
		noOffersText = (TextView) view.findViewById(R.id.no_items_text);
		noOffersText.setTypeface(App.circeReg);
		list.setFriction(ViewConfiguration.getScrollFriction() * Const.FRICTION_SCROLL_FACTOR);
		adapter = new GrabbedOfferAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FreshMessagesAwareDealEntry entry = (FreshMessagesAwareDealEntry) parent.getAdapter().getItem(position);
				Bundle args = new Bundle();
				// The deal id is passed as a long under ChatFragment's DEAL_ID_KEY.
				args.putLong(ChatFragment.DEAL_ID_KEY, entry.dealListEntry.id);
				App.bus.post(new MainActivity.FragmentChangeEvent(ChatFragment.class.getName(), args));
			}
		});
	}

	/**
	 * A new-message alert reloads the list. The refresh runs on the UI thread because it changes
	 * view visibility and the event may be posted from another thread.
	 */
	@Subscribe public void newMessage(MainActivity.ShowAlertNotification event){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}

	@Override public void onStart() {
		super.onStart();
		// Each start drops the rows shown, then reloads.
		if(adapter != null) adapter.clear();
		refreshList();
	}

	/**
	 * The loading view stays visible until addToAdapter hides it when the response arrives.
	 */
	void refreshList() {
		loadingView.setVisibility(View.VISIBLE);
		App.bus.post(new MessagesDispatcher.MessagesRequest());

	};

	@Subscribe public void grabbedResponse(final MessagesDispatcher.MessagesResponse event){
		getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
				addToAdapter(event.messages);
				//helper event
				long counter = 0;
				if(event.messages != null){
					for(FreshMessagesAwareDealEntry message: event.messages){
						counter+=message.freshMessagesCount;
					}
				}
				App.bus.post(new MessagesDispatcher.FreshMessagesCountUpdateEvent(counter));
			}
		});
	}

	/**
	 * A null list shows the no-offers text and keeps the current rows. Any non-null list, even an
	 * empty one, replaces the rows and hides the text. The loading view is hidden in both cases.
	 */
	void addToAdapter(List<FreshMessagesAwareDealEntry> deals){
		if(deals != null) {
			adapter.clear();
			adapter.addAll(deals);
			noOffersText.setVisibility(View.INVISIBLE);
		} else {
			noOffersText.setVisibility(View.VISIBLE);
		}
		loadingView.setVisibility(View.INVISIBLE);
	}

	static class GrabbedOfferAdapter extends BaseButterKnifeAdapter<FreshMessagesAwareDealEntry>{

		public GrabbedOfferAdapter(Context context) {
			super(context);
		}

		@Override public ButterKnifeHolder getHolderInstance(View view) {
			return new GrabbedDealsHolder(getContext(), view);
		}

		@Override public int getViewResource() {
			return R.layout.grabbed_deal_list_entity;
		}
	}

	static class GrabbedDealsHolder extends ButterKnifeHolder<FreshMessagesAwareDealEntry>{
		@InjectView(R.id.offer_image) ImageView image;
		@InjectView(R.id.offer_username) TextView username;
		@InjectView(R.id.offer_last_message) TextView lastMsg;
		@InjectView(R.id.new_msg_indicator) View newMessageindicator;
		@InjectView(R.id.count_container) View countContainer;
		@InjectView(R.id.counter) TextView counter;
		@InjectView(R.id.badge_container) View badgeContainer;
		@InjectView(R.id.badge_text) TextView badgeText;
		/**
		 * The viewer's social id, read once per holder and compared with each deal's owner_id.
		 */
		String selfId;

		public GrabbedDealsHolder(Context context, View view) {
			super(context, view);
			username.setTypeface(App.circeReg);
			selfId = App.getSocialId();
			badgeText.setTypeface(App.circeLight);
		}

		@Override
		public void inflate(FreshMessagesAwareDealEntry model) {
			DealListEntry deal = model.dealListEntry;
			// The picture is resized to a square, each side the message_list_picture_size
			// dimension in pixels.
			int size = context.getResources().getDimensionPixelSize(R.dimen.message_list_picture_size);
			Picasso.with(context).load(deal.offer_image).resize(size, size).into(image);
			// Shows the other party: the buyer's name when the viewer owns the deal, otherwise the
			// owner's name.
			String usernameText = deal.owner_id.equals(selfId) ? deal.buyer_name : deal.owner_name;
			username.setText(usernameText);
			lastMsg.setText(deal.last_message.body);
			// The indicator and counter container show only when hasNewMessages is set; the
			// counter text is written either way.
			newMessageindicator.setVisibility(model.hasNewMessages ? View.VISIBLE : View.INVISIBLE);
			countContainer.setVisibility(model.hasNewMessages ? View.VISIBLE : View.INVISIBLE);
			counter.setText(""+model.freshMessagesCount);
			// A badge shows only when its key is in Const.messagesBadgeMap. The descriptor gives
			// color and string resources for the background, the text color and the label. A row
			// without a known badge only hides the container and leaves its previous colors.
			boolean showBadge = Const.messagesBadgeMap.containsKey(model.dealListEntry.badge);
			badgeContainer.setVisibility(showBadge ? View.VISIBLE : View.INVISIBLE);
			if(showBadge){
				BadgeDescriptor descr = Const.messagesBadgeMap.get(model.dealListEntry.badge);
				badgeContainer.setBackgroundColor(context.getResources().getColor(descr.background));
				badgeText.setTextColor(context.getResources().getColor(descr.textColor));
				badgeText.setText(context.getString(descr.badgeText));
			}
		}
	}

}
