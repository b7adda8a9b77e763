/*
 * Serves a ViewPager from an ordered list of FragmentDescriptor entries, one page per entry, using
 * the entry's title as the page title. Each getItem call builds a new fragment from the stored
 * class. It passes the stored Bundle as the fragment's arguments when there is one.
 */
package com.jalrivan.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

// a generic utility class to display multiple fragments in the pager.
// fragments are added one by one through add()
public class MultipleFragmentsPagerAdapter extends FragmentStatePagerAdapter {
  private List<FragmentDescriptor> fragments = new ArrayList<FragmentDescriptor>();
  private Context context;

  public MultipleFragmentsPagerAdapter(Context context, FragmentManager fm) {
    super(fm);
    this.context = context;
  }

  public void add(FragmentDescriptor desc) {
    fragments.add(desc);
    // Tells the pager that the count has grown, so a page added after the pager is on screen shows
    // up.
    notifyDataSetChanged();
  }

  @Override
  public Fragment getItem(int i) {
    Fragment fragment = Fragment.instantiate(context, fragments.get(i).fragmentClass.getName());
    if (fragments.get(i).bundle != null) {
      fragment.setArguments(fragments.get(i).bundle);
    }
    return fragment;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return fragments.get(position).title;
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  /**
   * Only the class is kept, so getItem needs a fragment that Fragment.instantiate can build, which
   * means one with a no-argument constructor.
   */
  public static class FragmentDescriptor {
    Class<? extends Fragment> fragmentClass;
    String title;
    Bundle bundle;

    public FragmentDescriptor(Class<? extends Fragment> fragmentClass, String title) {
      this(fragmentClass, title, null);
    }

    public FragmentDescriptor(Class<? extends Fragment> fragmentClass, String title, Bundle bundle) {
      this.fragmentClass = fragmentClass;
      this.title = title;
      this.bundle = bundle;
    }
  }
}
