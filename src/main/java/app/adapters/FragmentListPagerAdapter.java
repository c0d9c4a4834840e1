package app.adapters;

import androidx.fragment.app.Fragment;

import b.h.d.r;
import b.h.d.w;

import java.util.List;

/**
 * Serves fragments straight from the given list. The size is read live, and positions must stay
 * within the list.
 */
public class FragmentListPagerAdapter extends w {
	public List<Fragment> fragments;

	public FragmentListPagerAdapter(r fm, List<Fragment> fargments) {
		super(fm);
		this.fragments = fargments;
	}

	@Override
	public int c() {
		return fragments.size();
	}

	@Override
	public Fragment e(int position) {
		return fragments.get(position);
	}
}
