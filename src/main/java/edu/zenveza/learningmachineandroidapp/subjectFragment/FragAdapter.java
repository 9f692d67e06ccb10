/*
 * Serves a ViewPager2 from a list of ready-made fragments. createFragment hands back the list's
 * own instance at a position, and getItemCount is the list size. The list is held by reference,
 * not copied.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/** The pages of a ViewPager2, one given fragment per position. */
public class FragAdapter extends FragmentStateAdapter {

    private final ArrayList<Fragment> fragments;

    public FragAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, ArrayList<Fragment> fragments) {
        super(fragmentManager, lifecycle);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The position must lie in 0 to size-1; otherwise ArrayList.get throws
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
