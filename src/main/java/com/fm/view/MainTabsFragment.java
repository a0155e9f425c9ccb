/*
 * Inflates a ViewPager and a TabLayout and wires a two-page adapter: position 0 is FragmentFriend
 * and position 1 is FragmentChatList, with titles from string resources. showChatTab switches to
 * page 1 and does nothing until onCreateView has set the pager.
 */
package com.fm.view;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fb.mes.android.R;

/**
 * The Friends and Chats tabs of the main screen.
 */
public class MainTabsFragment extends Fragment {

    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_tabs, container, false);
        pager = (ViewPager) view.findViewById(R.id.viewpager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);

        // The activity's manager holds the pages, so MainActivity finds them in its fragment list.
        pager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls this only when no fragment exists yet for the
                // position, so each page is created once per manager.
                return position == 0 ? new FragmentFriend() : new FragmentChatList();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_friends : R.string.tab_chats);
            }
        });
        // Builds the tabs from getPageTitle and keeps the selected tab and the pager position in
        // step.
        tabs.setupWithViewPager(pager);
        return view;
    }

    public void showChatTab() {
        if (pager != null) {
            pager.setCurrentItem(1);
        }
    }
}
