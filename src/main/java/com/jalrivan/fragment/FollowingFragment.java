/*
 * Shows a user's subscriptions as two swipeable tabs, people and hashtags. onViewCreated builds
 * the pager with an empty adapter and the tab strip. Each onStart reads the uid and self flag from
 * the arguments and posts a fetch event on the bus. The Otto-subscribed response handler then adds
 * both pages once, sharing one bundle that holds the response, the flag and the uid, and binds the
 * strip.
 */
package com.jalrivan.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.jalrivan.App;
import com.jalrivan.R;
import com.jalrivan.adapter.MultipleFragmentsPagerAdapter;
import com.jalrivan.model.SubscriptionsResponse;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.squareup.otto.Subscribe;

public class FollowingFragment extends SMFragment {
	String TAG = "SubscriptionsFragment";

    public static String UID_KEY = "uid_key";
    public static String MY_SUBSCRIPTIONS_KEY = "subscriptionsKey";
    public static String SELF_SUBSCRIPTIONS_KEY = "selfsubscriptionsKey";

    private ViewPager pager;
    private PagerSlidingTabStrip tabs;

    private MultipleFragmentsPagerAdapter adapter;
    boolean selfSubscriptions = false;
    private String uid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.subscriptions_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager)view.findViewById(R.id.pager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        adapter = new MultipleFragmentsPagerAdapter(getActivity(), getChildFragmentManager());

        pager.setAdapter(adapter);

        tabs = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
        tabs.setTypeface(App.circeReg, Typeface.NORMAL);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The arguments must be set before the fragment starts, or getArguments returns null and
        // this line throws.
        selfSubscriptions = getArguments().getBoolean(SELF_SUBSCRIPTIONS_KEY);
        uid = getArguments().getString(UID_KEY);
        // A fetch is posted on every start; the answer arrives in subscriptionsResponse.
        app.bus.post(new SubscriptionsDispatcher.FetchSubscriptionsEvent(uid));
    }

    @Subscribe
    public void subscriptionsResponse(SubscriptionsResponse subscriptions) {
        // The tabs are added once; the response to a later start finds them in place.
        if (adapter.getCount() != 0) return;
        // One bundle serves both pages, so each page receives the same subscriptions, flag and
        // uid.
        Bundle bundle = new Bundle();
        bundle.putSerializable(MY_SUBSCRIPTIONS_KEY, subscriptions);
        bundle.putSerializable(FollowingHastagsFragment.SELF_HASTAGS, selfSubscriptions);
        bundle.putString(FollowingPeopleFragment.UID_KEY, uid);
        // Pages are added in a fixed order, people first and hashtags second, which sets the tab
        // order.
        adapter.add(new MultipleFragmentsPagerAdapter.FragmentDescriptor(FollowingPeopleFragment.class, 
                                                                     getString(R.string.people),
                                                                     bundle));
        adapter.add(new MultipleFragmentsPagerAdapter.FragmentDescriptor(FollowingHastagsFragment.class, 
                                                                     getString(R.string.hashtags),
                                                                     bundle));
        // Bound after the pages are added: the strip makes its tabs from them when bound.
        tabs.setViewPager(pager);
    }
}
