package com.jalrivan.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.jalrivan.App;

/**
 * Base fragment. app is set once the fragment is attached, and the fragment is registered on the
 * bus only between onStart and onStop.
 */
public abstract class SMFragment extends Fragment {
    App app;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App) activity.getApplication();
    }

    @Override
    public void onStart() {
        super.onStart();
        App.bus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        App.bus.unregister(this);
    }
}
