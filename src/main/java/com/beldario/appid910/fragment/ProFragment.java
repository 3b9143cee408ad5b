/*
 * Shows the purchase screen: a titled pager of four PremiumFragment pages, a buy button showing
 * the price from Prefs, and a cancel button. onAttach requires the host to implement MapListener;
 * buy passes the position argument to onProgress and cancel calls onArrive. The position given to
 * newInstance picks the page shown, and onResume reapplies it every time the fragment resumes.
 */
package com.beldario.appid910.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.MapListener;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.helper.Prefs;

import io.reactivex.disposables.CompositeDisposable;

public class ProFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach; onClick still checks it for null before each call.
	 */
	private MapListener listener;
	private static final String TAG = "ProFragment";
	/**
	 * Created in the constructor and disposed in onDestroy.
	 */
	private CompositeDisposable disposables;
	private ViewPager pager;

	public ProFragment() {
		// Required empty public constructor
		disposables = new CompositeDisposable();
	}

	public static ProFragment newInstance(int position) {

		ProFragment fragment = new ProFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override public void onAttach(Context context) {
		LogUtils.debug(TAG, "onAttach");
		super.onAttach(context);

		try {
			listener = (MapListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnInfoWindow");
		}
	}

	@Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		LogUtils.debug(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.premium, container, false);

		TextView title = rootView.findViewById(R.id.premium_title);
		title.setText(String.format("%s PRO", getString(R.string.app_name)));

		// The title hides only on non-tablet screens in landscape; the isTablet resource keeps it
		// visible on tablets in both orientations.
		if (!getResources().getBoolean(R.bool.isTablet) && !isPortrait()) {
			title.setVisibility(View.GONE);
		}

		pager = rootView.findViewById(R.id.premium_view_pager);

		PremiumPagerAdapter adapter = new PremiumPagerAdapter(getActivity().getSupportFragmentManager());
		pager.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		Button buy = rootView.findViewById(R.id.premium_buy);
		// The label takes the form of the buy string followed by the Prefs price in parentheses.
		buy.setText(String.format("%s (%s)", getString(R.string.buy), Prefs.getPrice()));
		buy.setOnClickListener(this);

		Button cancel = rootView.findViewById(R.id.premium_cancel);
		cancel.setOnClickListener(this);

		return  rootView;
	}

	/**
	 * Reapplying the argument on each resume moves the pager back to the starting page even if the
	 * user swiped elsewhere, and it needs pager from onCreateView and the arguments from
	 * newInstance.
	 */
	@Override public void onResume() {
		super.onResume();
		int position = getArguments().getInt("position");
		LogUtils.debug(TAG, "position: " + position);
		pager.setCurrentItem(position);
	}

	/**
	 * True only for ORIENTATION_PORTRAIT, so any other configuration value counts as landscape
	 * here.
	 */
	public boolean isPortrait() {
		return  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.premium_buy) {

			if (listener != null) {

				// Reports the position argument given at creation, not the page currently visible
				// in the pager.
				int position = getArguments().getInt("position");
				LogUtils.debug(TAG, "buy position: " + position);

				listener.onProgress(position);
			}

		} else if (v.getId() == R.id.premium_cancel) {

			if (listener != null) {
				listener.onArrive();
			}
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		disposables.dispose();
	}

	/**
	 * Builds a fresh PremiumFragment for each requested position and puts that position in its
	 * arguments; the fixed count of 4 matches the four cases PremiumFragment handles.
	 */
	private class PremiumPagerAdapter extends FragmentStatePagerAdapter {

		public PremiumPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override public Fragment getItem(int position) {
			PremiumFragment fragment = new PremiumFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			fragment.setArguments(bundle);
			return fragment;
		}

		/**
		 * Returning an empty Bundle, with a restoreState that ignores its input, keeps no page
		 * state across recreation, so pages come back only through getItem.
		 */
		@Override
		public Parcelable saveState() {
			return new Bundle();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages have no titles; an empty string is returned for every position.
			return "";
		}
	}

}
