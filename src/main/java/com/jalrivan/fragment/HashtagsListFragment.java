/*
 * Lists the hashtags of a search result and opens a hashtag screen when one is tapped. Results
 * arrive as SearchResultUpdate events on the bus through onSearch, which replaces the adapter's
 * contents. The adapter inflates hashtag_list_entity for each row and wraps it in a ViewHolder,
 * whose inflate fills it from one SHashtag. A tap posts a FragmentChangeEvent naming
 * HashtagFragment, with the hashtag name as its argument.
 */
package com.jalrivan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.BaseButterKnifeAdapter;
import com.jalrivan.ButterKnifeHolder;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.model.SearchChunk;
import com.jalrivan.util.U;
import com.squareup.otto.Subscribe;

public class HashtagsListFragment extends SMFragment {

    Adapter adapter;

    public HashtagsListFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new Adapter(getActivity());
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's items are the adapter's SHashtag objects, so the item at the tapped
                // position can be cast directly.
                SearchChunk.SHashtag hashtag = (SearchChunk.SHashtag) parent.getItemAtPosition(position);
                Bundle args = new Bundle();
                args.putString(HashtagFragment.HASHTAG_KEY, hashtag.name);
                U.hideKeyboard(getActivity());
                App.bus.post(new MainActivity.FragmentChangeEvent(HashtagFragment.class.getName(), args));
            }
        });
    }

    @Subscribe
    public void onSearch(SearchFragment.SearchResultUpdate event) {
        // Clearing first means that an update with no hashtags, null or empty, leaves the list
        // empty instead of still showing the previous results.
        adapter.clear();
        if (event.searchChunk.hashtags != null && !event.searchChunk.hashtags.isEmpty())
            adapter.addAll(event.searchChunk.hashtags);
    }

    static class ViewHolder extends ButterKnifeHolder<SearchChunk.SHashtag> {

        @InjectView(R.id.hashtag) TextView hashtag;
        @InjectView(R.id.count_container) View counterContainer;
        @InjectView(R.id.counter) TextView counter;

        public ViewHolder(Context context, View view) {
            super(context, view);
        }

        @Override
        public void inflate(SearchChunk.SHashtag model) {
            hashtag.setText(model.name);
            hashtag.setTypeface(App.circeReg);
            // A zero count hides the counter with INVISIBLE rather than GONE, so the counter keeps
            // its space and the rows stay aligned; for example offers_count 12 shows the text
            // "12".
            if (model.offers_count != 0) {
                counterContainer.setVisibility(View.VISIBLE);
                counter.setText(model.offers_count + "");
            } else {
                counterContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    static class Adapter extends BaseButterKnifeAdapter<SearchChunk.SHashtag> {
        public Adapter(Context context) {
            super(context);
        }

        @Override
        public ButterKnifeHolder<SearchChunk.SHashtag> getHolderInstance(View view) {
            return new ViewHolder(getContext(), view);
        }

        @Override
        public int getViewResource() {
            return R.layout.hashtag_list_entity;
        }
    }
}
