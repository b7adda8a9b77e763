/*
 * Base for fragments that put a custom view into the host's support action bar on each start. A
 * subclass returns a layout, or -1 for none, and receives the inflated view after the light
 * typeface is applied. The host must be a MainActivity.
 */
package com.jalrivan.fragment;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import com.jalrivan.App;
import com.jalrivan.MainActivity;
import com.jalrivan.util.U;

public abstract class SMActionBarFragment extends SMFragment
{
  abstract int getActionBarView();

  protected abstract void onActionBarCreated(View abView);

  @Override
  public void onStart()
  {
    super.onStart();
    MainActivity parent = (MainActivity) getActivity();
    if(getActionBarView() != -1) {
      final ActionBar actionBar = parent.getSupportActionBar();
      // The mask limits the change to the show-custom flag and leaves the other display options as
      // they were.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(getActionBarView());
      actionBar.show();
      U.setTypefaceForAllChildViews(App.circeLight, (ViewGroup) actionBar.getCustomView());
      onActionBarCreated(actionBar.getCustomView());
    }
  }
}
