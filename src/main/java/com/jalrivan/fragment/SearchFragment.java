/*
 * Shows a search screen with two tabs, people and hashtags, in a ViewPager with a tab strip, and
 * searches from a SearchView in the toolbar. Each submitted or changed query text goes to
 * app.server.search. On success the query is remembered and the result is posted on App.bus as a
 * SearchResultUpdate, which the tab fragments can receive. While the fragment is started, the
 * activity's navigation container is hidden; it is shown again on stop. When the toolbar is
 * recreated, the last query that succeeded is submitted again.
 */
package com.jalrivan.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;

import com.astuetz.PagerSlidingTabStrip;
import com.jalrivan.App;
import com.jalrivan.R;
import com.jalrivan.adapter.MultipleFragmentsPagerAdapter;
import com.jalrivan.model.SearchChunk;
import com.jalrivan.util.U;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends SMToolbarFragment {

    private String TAG = "SearchFragment";
    /**
     * Set only inside the search success callback, so it holds the last query the server answered;
     * it stays null until the first success, and then onToolbarCreated has nothing to resubmit.
     */
    String lastQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager_layout_search, container, false);
    }

    SearchView searchView;
    ImageView backBtn;
    private ViewPager pager;
    private MultipleFragmentsPagerAdapter adapter;

    private PagerSlidingTabStrip tabs;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager is used because the tab fragments live inside this fragment,
        // not directly in the activity.
        adapter = new MultipleFragmentsPagerAdapter(getActivity(), getChildFragmentManager());

         pager.setAdapter(adapter);
        // Tabs keep the order they are added in: people at position 0, hashtags at position 1.
        adapter.add(new MultipleFragmentsPagerAdapter.FragmentDescriptor(PeopleListFragment.class, getResources().getString(R.string.people)));
        adapter.add(new MultipleFragmentsPagerAdapter.FragmentDescriptor(HashtagsListFragment.class, getResources().getString(R.string.hashtags)));

        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // This has to come after pager.setAdapter, because the strip builds its tabs from the
        // pager's adapter.
        tabs.setViewPager(pager);
        tabs.setTypeface(App.circeReg, Typeface.NORMAL);
    }


    @Override
    public void onStart(){

        super.onStart();
        // Hidden here and restored in onStop, so the two calls stay paired over the time the
        // fragment is started.
        getActivity().findViewById(R.id.navigation_container).setVisibility(View.GONE);
    }

    @Override
    public void onStop(){

        super.onStop();
        getActivity().findViewById(R.id.navigation_container).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onToolbarCreated(View abView) {
        initSearchBar(abView);
        // setQuery fires the text-change listener, and with submit true also the submit listener,
        // so each of them calls search with the remembered query.
        if (lastQuery != null) {
            searchView.setQuery(lastQuery, /* submit */ true);
        }
    }

    void initSearchBar(View abView) {
        searchView = (SearchView) abView.findViewById(R.id.search);
        backBtn = (ImageView)abView.findViewById(R.id.ab_back);

        View menu = abView.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        View settingsButton = abView.findViewById(R.id.settings_button_container);
        settingsButton.setVisibility(View.GONE);

        // Both callbacks search, so a request goes out on every text change, including an empty
        // string after clearing, as well as on submit; returning false keeps SearchView's default
        // handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i(TAG, "onQueryTextSubmit: " + query);
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.i(TAG, "onQueryTextChange: " + newText);
                search(newText);
                return false;
            }
        });

        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // Leaves the screen through the activity's normal back handling, then hides the
                // soft keyboard.
                getActivity().onBackPressed();
                U.hideKeyboard(getActivity());
            }
        });


        searchView.requestFocus();
    }

    /**
     * Each call is an independent asynchronous request, and results are posted in the order their
     * callbacks run. A failure is only logged: no event is posted and lastQuery keeps its previous
     * value.
     */
    public void search(final String query) {
        app.server.search(App.getAuthToken(), query, new Callback<SearchChunk>() {
            @Override
            public void success(SearchChunk searchChunk, Response response) {
                Log.i(TAG, "search success: " + searchChunk);
                lastQuery = query;
                App.bus.post(new SearchResultUpdate(searchChunk));
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i(TAG, "search failure: ");
            }
        });
    }

    /**
     * Bus event that wraps one SearchChunk, so subscribers get the whole result, users and
     * hashtags together.
     */
    public static class SearchResultUpdate {
        public SearchChunk searchChunk;

        public SearchResultUpdate(SearchChunk searchChunk) {
            this.searchChunk = searchChunk;
        }
    }
}
