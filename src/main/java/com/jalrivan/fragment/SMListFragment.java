/*
 * Base list fragment with a no-items message and a loading view from a shared layout, plus bus
 * registration tied to start and stop. Subclasses receive bus events and the app object only from
 * onStart until onStop. The message and loading views exist once onViewCreated has run.
 */
package com.jalrivan.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrivan.App;
import com.jalrivan.R;

public abstract class SMListFragment extends ListFragment
{
  /**
   * Set in onStart, so it is null before the first start.
   */
  App app;
  private TextView noItemText;
  protected View loading;

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.list_with_no_item_text_screen, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    noItemText = (TextView) view.findViewById(R.id.no_items_text);
    noItemText.setTypeface(App.circeReg);
    loading = view.findViewById(R.id.loading);
  }

  @Override
  public void onStart() {
    super.onStart();
    app = (App) getActivity().getApplication();
    App.bus.register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    App.bus.unregister(this);
  }

  /**
   * Shows the message and removes the list, or does the reverse. GONE, unlike INVISIBLE, frees the
   * space the hidden view took.
   */
  protected void setNoItemVisibility(boolean visible)
  {
    noItemText.setVisibility(visible ? View.VISIBLE : View.GONE);
    getListView().setVisibility(visible ? View.GONE : View.VISIBLE);
  }

  protected void setNoItemText(String text)
  {
    setNoItemVisibility(true);
    noItemText.setText(text);
  }
}
