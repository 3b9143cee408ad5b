/*
 * Shows a text passed in at creation, two attribution links and one button whose label and action
 * depend on Prefs.isPremium(). newInstance puts the text in the arguments Bundle so it survives
 * fragment recreation, and onCreateView reads it back. The host must call setListener before a
 * non-premium button press, because onClick uses that field. For premium users the button lifts
 * the text's line limit and hides itself; otherwise it calls setZoom(0) on the listener.
 */
package com.beldario.appid910.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.MarkerCallback;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.helper.Prefs;

public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "InfoWindowPagerFragment";

	/**
	 * Set only through setListener and null until then; onClick shows a Toast instead of calling
	 * it while it is null.
	 */
	private MarkerCallback listener;
	private TextView tv;
	private Button unblock;

	public InfoWindowPagerFragment() {
		// Required empty public constructor
	}

	// Creating a Fragment New Instance
	public static InfoWindowPagerFragment newInstance(String text) {
		LogUtils.debug(TAG, "newInstance");

		InfoWindowPagerFragment fragment = new InfoWindowPagerFragment();

		Bundle args = new Bundle();
		args.putString("text", text);
		fragment.setArguments(args);

		return fragment;
	}

	public void setListener(MarkerCallback listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.debug(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);

		tv = rootView.findViewById(R.id.infowindow_fragment_pager_tv);

		// Arguments are null when the fragment is built with the bare constructor instead of
		// newInstance; the text view then keeps whatever the layout gives it.
		Bundle bundle = getArguments();
		if (bundle != null) {
			tv.setText(bundle.getString("text"));
		}

		TextView lic1 = rootView.findViewById(R.id.infowindow_fragment_pager_license_1);
		TextView lic2 = rootView.findViewById(R.id.infowindow_fragment_pager_license_2);

		// LinkMovementMethod makes the anchor produced by Html.fromHtml respond to taps; without
		// it the link text shows but does nothing when touched.
		lic1.setMovementMethod(LinkMovementMethod.getInstance());
		lic1.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\">Wikipedia</a>"));
		lic2.setMovementMethod(LinkMovementMethod.getInstance());
		lic2.setText(Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>"));

		unblock = rootView.findViewById(R.id.infowindow_fragment_pager_unblock);

		if (Prefs.isPremium()) {
			unblock.setText(getString(R.string.bottom_sheet_more));
		} else {
			unblock.setText(getString(R.string.get_full_version));
		}

		unblock.setOnClickListener(this);

		return rootView;
	}

	/**
	 * Raises the line limit to Integer.MAX_VALUE so the whole text shows, then hides the button
	 * because nothing is left to expand. Both fields are set in onCreateView, so this only works
	 * after the view exists.
	 */
	private void expandText() {
		tv.setMaxLines(Integer.MAX_VALUE);
		unblock.setVisibility(View.GONE);
	}

	@Override public void onClick(View view) {
		if (view.getId() == R.id.infowindow_fragment_pager_unblock) {
			// Premium status is read again at click time rather than taken from the label chosen
			// in onCreateView, so a change after the view was built still picks the matching
			// branch.
			if (Prefs.isPremium()) {
				expandText();
			} else {

				if (listener != null) {
					listener.setZoom(0);
				} else {
					Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
