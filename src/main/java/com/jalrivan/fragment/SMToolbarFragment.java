package com.jalrivan.fragment;

import android.os.Bundle;
import android.view.View;

import com.jalrivan.R;

/**
 * Base of the screens whose layout holds R.id.toolbar. The toolbar is handed to the subclass each
 * time the view is created, before the subclass's own onViewCreated code runs.
 */
public abstract class SMToolbarFragment extends SMFragment {
    protected View toolbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        onToolbarCreated(toolbar);
    }

    protected abstract void onToolbarCreated(View abView);
}
