/*
 * Renders one page of the premium feature pager in ProFragment. It reads the position argument and
 * pairs one drawable with one string for positions 0 to 3; any other position leaves the layout's
 * default content. The state callbacks only call super and log.
 */
package com.beldario.appid910.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.helper.LogUtils;

public class PremiumFragment extends Fragment{

	private static final String TAG = "PremiumFragment";
	/**
	 * Kept as fields, though only onCreateView uses them.
	 */
	private TextView tv;
	private ImageView iv;

	// Constructor
	public PremiumFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.premium_fragment, container, false);

		iv = rootView.findViewById(R.id.premium_fragment_iv);
		tv = rootView.findViewById(R.id.premium_fragment_tv);

		// Throws NullPointerException if no arguments are set; ProFragment's adapter sets them for
		// every page it creates.
		int position = getArguments().getInt("position");

		// The four branches match the adapter's count of 4, so every page it can create gets its
		// own icon and text.
		if (position == 0) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_balance_black_24dp));
			tv.setText(getString(R.string.many_articles_about_landmarks_with_photos));
		} else if (position == 1) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_directions_black_24dp));
			tv.setText(getString(R.string.offline_routing));
		} else if (position == 2) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_black_24dp));
			tv.setText(getString(R.string.offline_address_search));
		} else if (position == 3) {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_mood_black_24dp));
			tv.setText(getString(R.string.no_ads));
		}

		return rootView;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtils.debug(TAG, "onSaveInstanceState");
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		LogUtils.debug(TAG, "onViewStateRestored");
	}
}
