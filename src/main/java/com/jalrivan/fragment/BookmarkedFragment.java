/*
 * Shows the user's favorite offers, fetched with the app's auth token, in a grid, and opens an
 * offer's screen when a cell is tapped. onViewCreated builds the grid with a fresh adapter and the
 * click listener. onResume fetches only while that adapter is empty, and it shows the loading view
 * until the Retrofit callback answers. On success the callback fills the adapter or reveals the
 * empty text; on failure it only hides the loading view.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrivan.App;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.adapter.OfferGridAdapter;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.UserFeedChunk;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookmarkedFragment extends Fragment {
    OfferGridAdapter adapter;
    App app;

    View loadingView;
    TextView noOffersText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookmarked_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (App) getActivity().getApplication();
        GridView gridView = (GridView)view.findViewById(R.id.offer_grid);
        loadingView = view.findViewById(R.id.loading);
        noOffersText = (TextView)view.findViewById(R.id.no_items_text);
        noOffersText.setTypeface(App.circeReg);
        // The adapter is recreated with each new view, so a new view starts empty and its first
        // onResume fetches again.
        adapter = new OfferGridAdapter(getActivity(), false);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SMOffer offer = (SMOffer)parent.getAdapter().getItem(position);
                MainActivity parentActivity = (MainActivity)getActivity();
                // Navigation calls MainActivity directly, so the host activity must be a
                // MainActivity or this cast throws ClassCastException.
                parentActivity.setFragment(OfferFragment.newInstance(offer.id), OfferFragment.class.getName());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a fetch has filled the adapter, a later resume skips fetching, so addAll never
        // appends the same offers twice. After an empty or failed answer the adapter is still
        // empty, so each resume fetches again.
        if (adapter.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            app.server.fetchFavorites(App.getAuthToken(), new Callback<UserFeedChunk>() {
                @Override
                public void success(UserFeedChunk userFeedChunk, Response response) {
                    // A null or empty offers list counts as having no bookmarks and shows the
                    // empty text.
                    if (userFeedChunk.offers != null && !userFeedChunk.offers.isEmpty()) {
                        adapter.addAll(userFeedChunk.offers);
                        noOffersText.setVisibility(View.INVISIBLE);
                    }
                    else {
                        noOffersText.setVisibility(View.VISIBLE);
                    }
                    loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void failure(RetrofitError error) {
                    // The no-offers text keeps its previous visibility here, and the adapter stays
                    // empty, so the next onResume retries.
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
