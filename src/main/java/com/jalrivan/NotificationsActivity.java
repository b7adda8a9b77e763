/*
 * Shows the user's notifications as a list that loads from the server ten entries at a time.
 * onCreate wires the list, adapter and listeners and then loads the first chunk. Later chunks are
 * requested by the scroll listener through fetchChunk, whose callback appends rows and advances
 * the shared offset field. Tapping a row opens MainActivity with that notification's action, and
 * ViewHolder draws each row with an image, the text and a relative age.
 */
package com.jalrivan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.jalrivan.model.NotificationModel;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationsActivity extends TitleToolbarActivity {
	String TAG = "NotificationsActivity";
	App app;
	NotificationListAdapter adapter;
	View loading;
	TextView noItemsText;
	/**
	 * Page size sent to the server. offset grows by this amount after each non-null reply, so
	 * requests go 0, 10, 20 and so on.
	 */
	final int LIMIT = 10;
	int offset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_screen);
		ListView list = (ListView)findViewById(R.id.list);
		noItemsText = (TextView)findViewById(R.id.no_items_text);
		noItemsText.setTypeface(App.circeReg);
		loading = findViewById(R.id.loading);

		adapter = new NotificationListAdapter(this);
		app = (App) getApplicationContext();
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's model comes from the adapter; its action_id and action are the
				// only data passed on to MainActivity.
				NotificationModel notification = (NotificationModel)parent.getAdapter().getItem(position);
				Intent i;
				i = new Intent(NotificationsActivity.this, MainActivity.class);
				i.putExtra(Const.ACTION_ID_KEY, notification.action_id);
				i.putExtra(Const.ACTION_KEY, notification.action);
				NotificationsActivity.this.startActivity(i);
			}
		});

		// The page and count passed in are ignored; the offset field alone decides which chunk is
		// requested next.
		list.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				fetchChunk();
			}
		});

		fetchChunk();
	}

	void fetchChunk(){
		Log.i(TAG, "fetchChunk, offset: "+offset);
		// The spinner shown here is hidden again in both callbacks, whatever the outcome.
		loading.setVisibility(View.VISIBLE);
		app.server.notifications(App.getAuthToken(), LIMIT, offset,
				new Callback<List<NotificationModel>>() {
					@Override
					public void success(List<NotificationModel> notificationModels, Response response) {
						if (NotificationsActivity.this!=null){
							// A null list adds nothing and leaves offset unchanged. The
							// empty-state text appears only when no rows have been loaded at all.
							if (notificationModels!=null){
								adapter.addAll(notificationModels);
								offset+=LIMIT;
							}else if (adapter.isEmpty()) noItemsText.setVisibility(View.VISIBLE);
							loading.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						Log.i(TAG, "notifications failure");
						loading.setVisibility(View.INVISIBLE);
					}
				});
	}


	static class NotificationListAdapter extends BaseButterKnifeAdapter<NotificationModel>{

		public NotificationListAdapter(Context context) {
			super(context);
		}

		@Override
		public ButterKnifeHolder<NotificationModel> getHolderInstance(View view) {
			return new ViewHolder(getContext(), view);
		}

		@Override
		public int getViewResource() {
			return R.layout.notification_list_entry;
		}
	}

	static class ViewHolder extends ButterKnifeHolder<NotificationModel> {
		@InjectView(R.id.image) ImageView image;
		@InjectView(R.id.text) TextView text;
		@InjectView(R.id.created_at) TextView createdAt;

		public ViewHolder(Context context, View v) {
			super(context, v);
			text.setTypeface(App.circeReg);
			createdAt.setTypeface(App.circeReg);
		}

		@Override
		public void inflate(NotificationModel value) {
			// The picture is resized to a square of the entry dimension and rounded by the
			// rounding dimension before Picasso puts it into the image view.
			int size = context.getResources().getDimensionPixelSize(R.dimen.notification_entry_picture_size);
			Picasso.with(context).load(value.image_url).resize(size, size).transform(new RoundedTransformation(context.getResources().getDimensionPixelSize(R.dimen.rounding))).into(image);
			text.setText(value.text);
			// created_at is compared with the current time in Unix seconds. For example, an entry
			// stamped 7200 s before now gives getTimeAgo(7200), which shows "2" followed by
			// hours_ago.
			createdAt.setText(getTimeAgo(System.currentTimeMillis()/1000-value.created_at));
		}

		/**
		 * Takes an age in seconds. All units truncate. For example, 90000 s is 1 day
		 * ("yesterday"), 10 days is 10/7 = 1 week ("week_ago"), 14 days is "2" + weeks_ago, and
		 * 18000 s is "5" + hours_ago. Numbers are joined directly to the string resource, so any
		 * spacing must come from the resource.
		 */
		String getTimeAgo(long secondsAgo){
			String out;
			// Units are tried from largest to smallest: days, then hours, then minutes. Only a
			// zero count in one unit falls through to the next.
			long days = TimeUnit.DAYS.convert(secondsAgo, TimeUnit.SECONDS);
			if (days!=0){
				if (days==1) out = context.getString(R.string.yesterday);
				else {
					if (days/7!=0){
						if (days/7==1) out = context.getString(R.string.week_ago);
						else{
							out = (days/7)+context.getString(R.string.weeks_ago);
						}
					} else out = days+context.getString(R.string.days_ago);
				}
			}
			else {
				long hours = TimeUnit.HOURS.convert(secondsAgo, TimeUnit.SECONDS);
				if (hours!=0) out = hours+context.getString(R.string.hours_ago);
				else {
					long minutes = TimeUnit.MINUTES.convert(secondsAgo, TimeUnit.SECONDS);
					// Ages under 60 s are shown as one minute, so "0" minutes never appears. For
					// example, 45 s gives minutes 0, which is raised to 1.
					if (minutes==0) minutes = 1;
					out = (minutes)+context.getString(R.string.minutes_ago);
				}
			}
			return out;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the toolbar action with a close icon on a transparent background. Only a tap on
		// the icon itself, not on its container, finishes the activity.
		View actionContainer = toolbar.findViewById(R.id.action);
		ImageView actionImage = (ImageView)toolbar.findViewById(R.id.action_image);
		actionContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
		actionImage.setImageResource(R.drawable.ic_close);
		actionImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	String getActionBarTitle() {
		return getString(R.string.notifications);
	}
}
