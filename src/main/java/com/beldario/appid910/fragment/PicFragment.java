/*
 * Shows one photo with a clickable credit line, using the pic_url, owner, license and original
 * strings from the arguments. Picasso loads the image when a URL is present, and tapping the
 * credit opens a LicenseInfoDialog built from the other three strings.
 */
package com.beldario.appid910.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.views.LicenseInfoDialog;
import com.squareup.picasso.Picasso;

public class PicFragment extends Fragment {


	public PicFragment() {
		// Required empty public constructor
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Arguments must be set by whoever creates the fragment; there is no null check here.
		Bundle args = getArguments();
		String url = args.getString("pic_url");
		final String owner = args.getString("owner");
		final String license = args.getString("license");
		final String original = args.getString("original");

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.pic_fragment, container, false);

		ImageView iv = rootView.findViewById(R.id.pic_fragment_iv);
		// Skipped when the URL is null or empty, so the image view keeps its layout content.
		if (url != null && !url.isEmpty()) {
			Picasso.with(getActivity()).load(url).into(iv);
		}

		TextView tv = rootView.findViewById(R.id.pic_fragment_owner);
		// Guards against a layout without the owner view; no credit line is shown then.
		if (tv != null) {
			SpannableString content = new SpannableString("Photo: " + owner);
			// The underline starts at index 7, the length of "Photo: ", so only the owner part is
			// underlined; for owner "abc" the span covers indices 7 to 10.
			content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
			tv.setText(content);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The dialog uses the final locals captured above, so it shows the values read
					// when the view was created.
					new LicenseInfoDialog(getContext(), owner, license, original).display();
				}
			});
		}

		return rootView;
	}

}
