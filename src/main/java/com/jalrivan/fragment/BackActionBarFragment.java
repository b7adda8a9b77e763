/*
 * A toolbar fragment whose bar shows a title in the light typeface and a back button that passes
 * the press to the hosting activity's back handling. Subclasses set the title through
 * setActionBarText.
 */
package com.jalrivan.fragment;

import android.view.View;
import android.widget.TextView;

import com.jalrivan.App;
import com.jalrivan.R;

public class BackActionBarFragment extends SMToolbarFragment {

    private TextView abText;

    @Override
    protected void onToolbarCreated(View abView) {
        abText = (TextView) abView.findViewById(R.id.ab_text);
        abText.setTypeface(App.circeLight);
        View backBtn = abView.findViewById(R.id.ab_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * abText is assigned only in onToolbarCreated, so this must not be called before the toolbar
     * has been created.
     */
    protected void setActionBarText(String text) {
        abText.setText(text);
    }

}
