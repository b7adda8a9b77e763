/*
 * Shows user search results in a list and opens a profile when a row is tapped. Search updates
 * arrive as bus events and replace the adapter contents. The row holder fills the avatar, name and
 * offer counter for each user. A tap posts a fragment-change event carrying that user's social id.
 */
package com.jalrivan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.jalrivan.App;
import com.jalrivan.BaseButterKnifeAdapter;
import com.jalrivan.ButterKnifeHolder;
import com.jalrivan.MainActivity;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.model.SearchChunk;
import com.jalrivan.util.U;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class PeopleListFragment extends SMFragment {
  private Adapter adapter;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.list_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The adapter is created once the view exists, and onSearch writes its results into this same
    // adapter.
    ListView list = (ListView) view.findViewById(android.R.id.list);
    adapter = new Adapter(getActivity());
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter holds SearchChunk.SUser items, so the cast matches what it was filled with.
        SearchChunk.SUser user = (SearchChunk.SUser) parent.getItemAtPosition(position);
        Bundle args = new Bundle();
        args.putString(ProfileFragment.UID_KEY, user.social_id);
        U.hideKeyboard(getActivity());
        // The profile is named by class and gets the uid under ProfileFragment.UID_KEY, which
        // ProfileFragment reads in onViewCreated.
        App.bus.post(new MainActivity.FragmentChangeEvent(ProfileFragment.class.getName(), args));
      }
    });
  }

  @Subscribe
  public void onSearch(SearchFragment.SearchResultUpdate event) {
    // Clearing first makes each update a full replacement, so a null or empty user list leaves the
    // list empty rather than still showing the previous results.
    adapter.clear();
    if (event.searchChunk.users != null && !event.searchChunk.users.isEmpty()) {
      adapter.addAll(event.searchChunk.users);
    }
  }

  static class ViewHolder extends ButterKnifeHolder<SearchChunk.SUser> {
    @InjectView(R.id.userpic) ImageView userpic;
    @InjectView(R.id.username) TextView username;
    @InjectView(R.id.count_container) View countContainer;
    @InjectView(R.id.counter) TextView counter;
    int imgSize;

    public ViewHolder(Context context, View view) {
      super(context, view);
      // Avatar size in pixels, read once per holder and used for both the resize and the rounding.
      imgSize = context.getResources().getDimensionPixelSize(R.dimen.userpic_size_small);
    }

    @Override
    public void inflate(SearchChunk.SUser model) {
      Picasso.with(context)
          .load(model.avatar_url)
          .resize(imgSize, imgSize)
          .transform(new RoundedTransformation(imgSize))
          .into(userpic);
      username.setText(model.name);
      username.setTypeface(App.circeReg);
      // A zero count hides the badge with INVISIBLE, which keeps the space it takes in the row;
      // e.g. offers_count 3 shows "3", while 0 shows no badge.
      if (model.offers_count != 0) {
        countContainer.setVisibility(View.VISIBLE);
        counter.setText("" + model.offers_count);
      } else {
        countContainer.setVisibility(View.INVISIBLE);
      }
    }
  }

  static class Adapter extends BaseButterKnifeAdapter<SearchChunk.SUser> {
    public Adapter(Context context) {
      super(context);
    }

    @Override
    public ButterKnifeHolder<SearchChunk.SUser> getHolderInstance(View view) {
      // Each inflated user_list_entity row gets its own holder, bound to that row's view.
      return new PeopleListFragment.ViewHolder(getContext(), view);
    }

    @Override
    public int getViewResource() {
      return R.layout.user_list_entity;
    }
  }
}
