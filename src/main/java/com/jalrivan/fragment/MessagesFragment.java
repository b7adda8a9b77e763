/*
 * Hosts two tabbed pages, grabbed offers and bookmarked offers, in a ViewPager with a tab strip,
 * and keeps the toolbar title in step with the selected page. onViewCreated registers both pages
 * with the pager adapter, links the tab strip to the pager and listens for page selection.
 * onToolbarCreated sets the title view that the listener then updates.
 */
package com.jalrivan.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.jalrivan.App;
import com.jalrivan.R;
import com.jalrivan.adapter.MultipleFragmentsPagerAdapter;

public class MessagesFragment extends SMToolbarFragment {

    private ViewPager pager;
    private MultipleFragmentsPagerAdapter adapter;

    TextView toolbarText;
    private PagerSlidingTabStrip tabs;

    public MessagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (ViewPager) view.findViewById(R.id.pager);

        // The child fragment manager ties the two page fragments to this fragment's lifecycle
        // rather than the activity's.
        adapter = new MultipleFragmentsPagerAdapter(getActivity(), getChildFragmentManager());

        adapter.add(new MultipleFragmentsPagerAdapter.FragmentDescriptor(
                GrabbedFragment.class,
                getString(R.string.grabbed_category)
        ));

        // Page order matters: onPageSelected maps index 0 to the deals header and any other index
        // to the bookmarked title.
        adapter.add(new MultipleFragmentsPagerAdapter.FragmentDescriptor(
                BookmarkedFragment.class,
                getString(R.string.bookmarked)
        ));


        pager.setAdapter(adapter);

        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setViewPager(pager);
        tabs.setTypeface(App.circeReg, Typeface.NORMAL);

        adapter.notifyDataSetChanged();

        // The listener is given to the tab strip, which is attached to the pager. toolbarText
        // stays null until onToolbarCreated has run, which is why the listener checks it first.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                if (toolbarText != null) {
                    toolbarText.setText(i == 0 ? getString(R.string.deals_header) : getString(R.string.bookmarked));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });
    }

    @Override
    protected void onToolbarCreated(View abView) {
        toolbarText = (TextView) abView.findViewById(R.id.ab_text);
        toolbarText.setTypeface(App.circeLight);
        toolbarText.setText(getString(R.string.deals_header));
    }
}
