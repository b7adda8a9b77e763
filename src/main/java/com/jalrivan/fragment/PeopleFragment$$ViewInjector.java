/*
 * Binds PeopleFragment's list, pull-to-refresh layout, loading view, empty-state text and sliding
 * settings layer through required id lookups, and reset nulls the same five fields.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baoyz.widget.PullRefreshLayout;
import com.jalrivan.R;
import com.slidinglayer.SlidingLayer;

public class PeopleFragment$$ViewInjector {
  /**
   * A layout lacking any of these ids fails at its lookup; no click listeners are attached here,
   * since PeopleFragment wires its own in onViewCreated.
   */
  public static void inject(ButterKnife.Finder finder, final PeopleFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'feedList'");
    target.feedList = (ListView) view;
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'pullRefreshLayout'");
    target.pullRefreshLayout = (PullRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loading'");
    target.loading = view;
    view = finder.findRequiredView(source, R.id.no_items_text, "field 'noItemsText'");
    target.noItemsText = (TextView) view;
    view = finder.findRequiredView(source, R.id.slidingLayer, "field 'mSlidingLayer'");
    target.mSlidingLayer = (SlidingLayer) view;
  }

  public static void reset(PeopleFragment target) {
    target.feedList = null;
    target.pullRefreshLayout = null;
    target.loading = null;
    target.noItemsText = null;
    target.mSlidingLayer = null;
  }
}
