/*
 * Installs the layout's toolbar as the support action bar on every resume and fills its title view
 * from the subclass. The toolbar is looked up again each time, so the content view must hold
 * R.id.toolbar and R.id.ab_text before onResume runs. onDestroy hides the bar again.
 */
package com.jalrivan;

import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public abstract class TitleToolbarActivity extends ActionBarActivity {

    protected Toolbar toolbar;

    @Override
    protected void onResume() {
        super.onResume();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();

        TextView title = (TextView) toolbar.findViewById(R.id.ab_text);
        title.setText(getActionBarTitle());
        title.setTypeface(App.circeLight);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportActionBar().hide();
    }

    /**
     * Package-private, so subclasses must live in com.jalrivan.
     */
    abstract String getActionBarTitle();

}
