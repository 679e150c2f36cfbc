package com.dravonix.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.dravonix.R;
import com.dravonix.fragment.CameraFragment;
import com.dravonix.fragment.MyBooksFragment;
import com.dravonix.fragment.MyFriendsFragment;
import com.dravonix.fragment.SelectMediasFragment;

/**
 * Main screen: a pager with the media picker (0), my books (1, the start page), my friends (2)
 * and the camera (3). All pages stay alive; the pager adapter makes the shown page's menu visible
 * on every switch, which is when the pages refresh themselves.
 */
public class MainActivity extends SnapActivity {

	public static final int TAB_COUNT = 4;

	/**
	 * True while this screen is in the foreground.
	 */
	public static boolean isRunning = false;

	ViewPager vpMain;
	final SparseArray<Fragment> mTabs = new SparseArray<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRunning = true;
	}

	@Override
	protected void onPause() {
		isRunning = false;
		super.onPause();
	}

	public void goToTab(int index) {
		vpMain.setCurrentItem(index);
	}

	/**
	 * The live fragment of a page, or null if the page was not created yet.
	 */
	public Fragment getFragmentAtTab(int index) {
		return mTabs.get(index);
	}

	/**
	 * The picker asks for the storage permission through this activity; the answer goes back to it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment picker = getFragmentAtTab(0);
		if (picker != null) {
			picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void setGlobalVariables() {
	}

	@Override
	public void registerIds(View view) {
		vpMain = (ViewPager) findViewById(R.id.vpMain);
	}

	@Override
	public void registerCallbacks() {
	}

	@Override
	public void setListeners() {
	}

	@Override
	public void populateViews() {
		vpMain.setOffscreenPageLimit(TAB_COUNT - 1);
		vpMain.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						return new SelectMediasFragment();
					case 1:
						return MyBooksFragment.newInstance();
					case 2:
						return MyFriendsFragment.newInstance();
					default:
						return CameraFragment.newInstance();
				}
			}

			// Also returns fragments the manager restored, so the map holds the live ones.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Fragment fragment = (Fragment) super.instantiateItem(container, position);
				mTabs.put(position, fragment);
				return fragment;
			}

			@Override
			public int getCount() {
				return TAB_COUNT;
			}
		});
		vpMain.setCurrentItem(1, false);
	}
}
