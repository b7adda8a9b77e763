/*
 * Opens the profile of the Profile tapped in a list. It passes that profile's social_id under
 * ProfileFragment.UID_KEY and asks the activity to show ProfileFragment by class name.
 */
package com.jalrivan;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.model.Profile;

/**
 * Item click listener for lists of Profile: opens the clicked user's profile.
 */
public class GoToProfileClickListener implements AdapterView.OnItemClickListener {
    private final MainActivity activity;

    public GoToProfileClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be Profile objects, or this cast throws.
        Profile profile = (Profile) parent.getItemAtPosition(position);
        Bundle b = new Bundle();
        b.putString(ProfileFragment.UID_KEY, profile.social_id);
        activity.setFragment(ProfileFragment.class.getName(), b);
    }
}
