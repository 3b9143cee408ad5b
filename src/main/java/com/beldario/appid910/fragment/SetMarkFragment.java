/*
 * Builds a prompt with a later button tinted by the titleColor argument and five rating rows, each
 * labeled with a string resource and that row's number of copies of one emoji. onAttach requires
 * the host to implement ToolbarCallback, and every choice in onClick goes to that listener.
 */
package com.beldario.appid910.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.ToolbarCallback;

/**
 * Rating prompt with five rows. Ratings of 3 to 5 pass the package name to rateInStore, 1 or 2 call
 * onLowRating, and "later" calls closeRatingPrompt.
 */
public class SetMarkFragment extends Fragment implements View.OnClickListener {

	/**
	 * Non-null once onAttach succeeds, because a failed cast throws instead of leaving it unset.
	 */
	private ToolbarCallback listener;

	public SetMarkFragment() {
		// Required empty public constructor
	}

	// Creating a Fragment New Instance
	public static SetMarkFragment newInstance(int titleColor) {

		SetMarkFragment fragment = new SetMarkFragment();
		Bundle args = new Bundle();
		args.putInt("titleColor", titleColor);
		fragment.setArguments(args);

		return fragment;
	}

	@Override public void onAttach(Context context) {
		Log.d("SetMarkFragment", "onAttach");

		super.onAttach(context);

		try {
			listener = (ToolbarCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnGuideManager");
		}

	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.set_mark, container, false);

		Bundle args = getArguments();
		// Stays 0 without arguments, and a color int of 0 is fully transparent, so the later
		// button's text would not show.
		int titleColor = 0;
		if (args != null) {
			titleColor = args.getInt("titleColor");
		}

		Button button = rootView.findViewById(R.id.set_mark_later);
		button.setOnClickListener(this);
		button.setTextColor(titleColor);

		TextView tv1 = rootView.findViewById(R.id.set_mark_1);
		tv1.setOnClickListener(this);

		String emoji = "";

		// The loop count equals the row's rating, so row n carries n copies of its code point: one
		// for the first row, five for the last.
		for (int i = 0; i < 1; i++) {
			// Character.toChars returns a surrogate pair for code points above 0xFFFF, so each
			// copy adds two chars to the string.
			emoji += new String(Character.toChars(0x1F620));
		}

		tv1.setText(getString(R.string.stars_1) + " " + emoji);

		TextView tv2 = rootView.findViewById(R.id.set_mark_2);
		tv2.setOnClickListener(this);

		String emoji2 = "";

		for (int i = 0; i < 2; i++) {
			emoji2 += new String(Character.toChars(0x1F632));
		}

		tv2.setText(getString(R.string.stars_2) + " " + emoji2);

		TextView tv3 = rootView.findViewById(R.id.set_mark_3);
		tv3.setOnClickListener(this);

		String emoji3 = "";

		for (int i = 0; i < 3; i++) {
			emoji3 += new String(Character.toChars(0x1F61E));
		}

		tv3.setText(getString(R.string.stars_3) + " " + emoji3);

		TextView tv4 = rootView.findViewById(R.id.set_mark_4);
		tv4.setOnClickListener(this);

		String emoji4 = "";

		for (int i = 0; i < 4; i++) {
			emoji4 += new String(Character.toChars(0x1F60A));
		}

		tv4.setText(getString(R.string.stars_4) + " " + emoji4);


		TextView tv5 = rootView.findViewById(R.id.set_mark_5);
		tv5.setOnClickListener(this);

		String emoji5 = "";

		for (int i = 0; i < 5; i++) {
			emoji5 += new String(Character.toChars(0x1F60D));
		}

		tv5.setText(getString(R.string.stars_5) + " " + emoji5);

		return rootView;
	}


	@Override public void onClick(View v) {

		// The three checks are separate ifs, but the view IDs differ, so at most one of them runs
		// per click.
		if (v.getId() == R.id.set_mark_5 || v.getId() == R.id.set_mark_4 || v.getId() == R.id.set_mark_3) {

			// The app's own package name comes from the context, so the fragment must still be
			// attached when clicked.
			String packageName = getContext().getPackageName();

			listener.rateInStore(packageName);
		}

		if (v.getId() == R.id.set_mark_2 || v.getId() == R.id.set_mark_1) {

			listener.onLowRating();
		}

		if (v.getId() == R.id.set_mark_later) {

			listener.closeRatingPrompt();
		}
	}
}
