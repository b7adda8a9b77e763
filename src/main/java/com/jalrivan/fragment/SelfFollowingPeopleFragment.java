/*
 * Lists the users the current user follows, taken from a SubscriptionsResponse passed in the
 * fragment arguments. Rows come from FollowingPeopleAdapter through Holder and show a rounded
 * avatar, the name and a count of new offers. Tapping a row posts a FragmentChangeEvent on App.bus
 * to open that user's profile. Every scroll posts a ScrollEvent with the attach state of the list.
 * With no users, an empty-state text is shown and no listeners are set.
 */
package com.jalrivan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.BaseButterKnifeAdapter;
import com.jalrivan.ButterKnifeHolder;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.model.SubscriptionsResponse;
import com.squareup.picasso.Picasso;

import github.chenupt.dragtoplayout.AttachUtil;

public class SelfFollowingPeopleFragment extends SMListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        FollowingPeopleAdapter adapter = new FollowingPeopleAdapter(getActivity());
        setListAdapter(adapter);

        // Precondition: the arguments hold a SubscriptionsResponse under this key. A missing
        // bundle fails here, and a missing value fails on the next line with a
        // NullPointerException.
        SubscriptionsResponse subscriptions = (SubscriptionsResponse) getArguments().getSerializable(FollowingFragment.MY_SUBSCRIPTIONS_KEY);

        TextView noItemsText = (TextView)view.findViewById(R.id.no_items_text);
        // A null list and an empty list are treated the same: the empty-state text is shown
        // instead of rows.
        if (subscriptions.users == null || subscriptions.users.isEmpty()) {
            noItemsText.setVisibility(View.VISIBLE);
            noItemsText.setText(getString(R.string.no_following_users));
        } else {
            adapter.addAll(subscriptions.users);

            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    SubscriptionsResponse.User mUser = (SubscriptionsResponse.User) getListAdapter().getItem(position);


                    Bundle args = new Bundle();
                    // The profile to open is identified by the user's social_id, passed under
                    // ProfileFragment.UID_KEY.
                    args.putString(ProfileFragment.UID_KEY, mUser.social_id);
                    App.bus.post(new MainActivity.FragmentChangeEvent(ProfileFragment.class.getName(), args));
                }
            });
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Posted on every onScroll callback, which can fire many times per gesture;
                    // the flag comes from AttachUtil.isAdapterViewAttach for this list.
                    App.bus.post(new ProfileFragment.ScrollEvent(AttachUtil.isAdapterViewAttach(absListView)));
                }
            });
        }
    }

    /**
     * Row holder. Its four fields are filled by SelfFollowingPeopleFragment$Holder$$ViewInjector,
     * which uses these exact field names and ids, so a rename has to match there.
     */
    static class Holder extends ButterKnifeHolder<SubscriptionsResponse.User> {

        @InjectView(R.id.user_picture)
        ImageView mUserPicture;
        @InjectView(R.id.username)
        TextView mUsername;
        @InjectView(R.id.new_offers_count)
        TextView mNewOffersCount;
        @InjectView(R.id.count_container)
        View countContainer;

        public Holder(Context context, View view) {
            super(context, view);
        }

        @Override
        public void inflate(SubscriptionsResponse.User user) {
            // The small userpic size in pixels sets the rounding; Picasso loads the avatar
            // asynchronously into mUserPicture.
            int picSize = context.getResources().getDimensionPixelSize(R.dimen.userpic_size_small);
            Picasso.with(context).load(user.avatar_url).
                    transform(new RoundedTransformation(picSize)).
                    into(mUserPicture);

            mUsername.setText(user.name);
            // A count of zero hides the whole badge container. Any other value shows it with the
            // number as text, so 4 becomes "4".
            if (user.new_offers_count == 0)
                countContainer.setVisibility(View.GONE);
            else {
                countContainer.setVisibility(View.VISIBLE);
                mNewOffersCount.setText(user.new_offers_count + "");
            }

        }
    }


    /**
     * Ties each row to the self_subscription_user_list_entity layout and to a new Holder for each
     * row view.
     */
    private static class FollowingPeopleAdapter extends BaseButterKnifeAdapter<SubscriptionsResponse.User> {

        public FollowingPeopleAdapter(Context context) {
            super(context);
        }

        @Override
        public ButterKnifeHolder getHolderInstance(View v) {
            return new Holder(getContext(), v);
        }

        @Override
        public int getViewResource() {
            return R.layout.self_subscription_user_list_entity;
        }
    }
}
