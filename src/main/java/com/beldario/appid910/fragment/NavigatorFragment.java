/*
 * Drives a turn-by-turn guidance panel for a route that the host activity holds. onAttach casts
 * the context to NavigationCallback, which supplies the instructions, the last location and the
 * on-route check, and which receives speech, close and reroute requests. The panel starts in a
 * prepare state. The go button sets started and switches to the hints panel; after that, each
 * updateLocation finds the nearest instruction, shows its text, icon and distances, and speaks it
 * once on approach and once when close. started is saved in onSaveInstanceState and restored
 * through applyArguments, which also empties the sets of spoken instructions.
 */
package com.beldario.appid910.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.NavigationCallback;
import com.beldario.appid910.helper.DirectionsLang;
import com.beldario.appid910.helper.LogUtils;
import com.beldario.appid910.holders.NavigatorViewHolder;

import java.util.HashSet;
import java.util.Locale;

public class NavigatorFragment extends Fragment implements View.OnClickListener {

	private NavigationCallback listener;

	private static final String TAG = "NavigatorFragment";

	/**
	 * Instructions already spoken at the close threshold in showInstruction, so each is announced
	 * at most once until applyArguments clears the set.
	 */
	private HashSet<Instruction> announcedInstructions;
	/**
	 * Same role for the one-time announcement in the 250 to 350 band.
	 */
	private HashSet<Instruction> approachingInstructions;

	private NavigatorViewHolder viewHolder;

	/**
	 * False until the go button is pressed or a saved state restores true; updateLocation shows
	 * nothing while it is false.
	 */
	private boolean started;

	/**
	 * Holds the last value given to updateLocation, even before guidance starts; the reload button
	 * refuses to reroute while it is null.
	 */
	private Location location;

	/**
	 * distance is printed in applyArguments with two decimals and the kilometre abbreviation
	 * without conversion, so callers pass kilometres. titleColor tints the hints panel, and
	 * statusBarHeight becomes the top margin of the navigator root.
	 */
	public static NavigatorFragment newInstance(double distance, int titleColor, int statusBarHeight) {
		NavigatorFragment fragment = new NavigatorFragment();
		Bundle args = new Bundle();
		args.putDouble("distance", distance);
		args.putInt("titleColor", titleColor);
		args.putInt("statusBarHeight", statusBarHeight);
		fragment.setArguments(args);
		return fragment;
	}

	public NavigatorFragment() {
		// Required empty public constructor
		started = false;
		// Created here so applyArguments and showInstruction never see null sets, whichever
		// lifecycle call comes first.
		announcedInstructions = new HashSet<>();
		approachingInstructions = new HashSet<>();
	}

	@Override
	public void onAttach(Context context) {
		Log.d(TAG, "onAttach");

		super.onAttach(context);

		try {
			// Fails with ClassCastException when the host activity does not implement
			// NavigationCallback; the exception is rethrown with the context in its message.
			listener = (NavigationCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnFavorite");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment

		View rootView = inflater.inflate(R.layout.navigator, container, false);

		Button go = rootView.findViewById(R.id.navigator_go);
		go.setOnClickListener(this);

		Button cancel = rootView.findViewById(R.id.navigator_cancel);
		cancel.setOnClickListener(this);

		LinearLayout prepareRoot = rootView.findViewById(R.id.navigator_prepare_root);
		FrameLayout hintsRoot = rootView.findViewById(R.id.navigator_hints_root);
		TextView totalDistance = rootView.findViewById(R.id.navigator_total_distance);
		TextView nextHintDistance = rootView.findViewById(R.id.navigator_next_hint_dist);
		TextView nextHintText = rootView.findViewById(R.id.navigator_next_hint_text);

		ProgressBar loader = rootView.findViewById(R.id.navigator_next_hint_loader);

		ImageButton close = rootView.findViewById(R.id.navigator_close);
		close.setOnClickListener(this);

		Button reload = rootView.findViewById(R.id.navigator_reload);
		reload.setOnClickListener(this);

		LinearLayout reloadRoot = rootView.findViewById(R.id.navigator_reload_root);
		LinearLayout navigatorRoot = rootView.findViewById(R.id.navigator_root);
		ImageView hintIcon = rootView.findViewById(R.id.navigator_hint_iv);
		TextView infoDistance = rootView.findViewById(R.id.navigator_info_distance);

		viewHolder = new NavigatorViewHolder(go, cancel, prepareRoot, hintsRoot, totalDistance, nextHintDistance, nextHintText, loader, navigatorRoot, reloadRoot, hintIcon, infoDistance);

		applyArguments(savedInstanceState);

		return rootView;
	}

	/**
	 * The location is stored before any checks so the reload button can use it later. Nothing
	 * changes on screen until guidance has started and the host has a non-empty instruction list.
	 * find is called with 3000 as its maximum distance and returns null when nothing matches,
	 * leaving the display as it was. When the host reports the location is off the route, the
	 * reload bar appears and the hint is not updated; otherwise the bar hides and the instruction
	 * is shown.
	 */
	public void updateLocation(Location location) {

		this.location = location;

		InstructionList instructions = listener.getInstructions();
		if (started && instructions != null && !instructions.isEmpty() && location != null) {
			Instruction instruction = instructions.find(location.getLatitude(), location.getLongitude(), 300*10);
			if (instruction != null) {
				// -1 when the instruction has no points; see distanceToInstruction.
				float distance = distanceToInstruction(instruction, location);
				double total = remainingDistance(instruction, instructions, distance);

				LogUtils.debug(TAG, "instruction: " + instruction);
				LogUtils.debug(TAG, "sign: " + instruction.getSign());

				if (!listener.isNearRoute(location)) {

					viewHolder.reloadRoot.setVisibility(View.VISIBLE);
				} else {

					viewHolder.reloadRoot.setVisibility(View.GONE);

					showInstruction(instruction.getTurnDescription(new DirectionsLang(getContext())), distance, instruction, total);

				}
			}
		}
	}

	/**
	 * Walks the whole list in order and, from the first instruction equal to the current one
	 * onward, adds each instruction's own distance to the straight-line distance to the hint.
	 * Example: 120 to the hint, current instruction 400, then 600 and 0, gives 1120. If the
	 * current instruction is not in the list, the result is just distanceToNextHint.
	 */
	private double remainingDistance(Instruction currentInstruction, InstructionList all, float distanceToNextHint) {
		boolean found = false;

		double total = distanceToNextHint;

		for (Instruction instruction : all) {
			if (instruction.equals(currentInstruction)) {
				found = true;
			}
			if (found) {
				total += instruction.getDistance();
			}
		}

		return total;
	}

	/**
	 * Straight-line distance in metres from the location to the instruction's first point, from
	 * Location.distanceTo; -1 when the instruction has no points.
	 */
	private float distanceToInstruction(Instruction instruction, Location location) {
		float distance = -1;
		if (instruction.getPoints().size() > 0) {
			Location instrLocation = new Location("toLocation");
			instrLocation.setLatitude(instruction.getPoints().getLatitude(0));
			instrLocation.setLongitude(instruction.getPoints().getLongitude(0));
			distance = instrLocation.distanceTo(location);
		}
		return  distance;
	}

	/**
	 * Text, distances and icon are refreshed on every call; speech comes next. Below 75 the
	 * description is spoken once per instruction, and a FINISH sign also asks the host to close
	 * this fragment. Strictly between 250 and 350 it is spoken once more per instruction, so a fix
	 * at exactly 250 or 350 does not trigger it.
	 */
	private void showInstruction(String turnDescription, double distance, Instruction instruction, double total) {

		viewHolder.nextHintLoader.setVisibility(View.GONE);
		viewHolder.nextHintText.setText(turnDescription);
		viewHolder.nextHintDistance.setVisibility(View.VISIBLE);
		viewHolder.nextHintDistance.setText(formatDistance(distance));

		viewHolder.infoDistance.setText(formatDistance(total));

		Drawable drawable = getDirectionIcon(instruction.getSign());

		viewHolder.hintIcon.setImageDrawable(drawable);

		// Checking the set before speaking stops repeated location updates inside 75 from
		// repeating the announcement.
		if (distance < 75 && !announcedInstructions.contains(instruction)) {
			announcedInstructions.add(instruction);
			listener.speak(turnDescription);

			if (instruction.getSign() == Instruction.FINISH) {
				listener.closeNavigatorFragment();
			}

		}

		if (distance > 250 && distance < 350 && !approachingInstructions.contains(instruction)) {
			approachingInstructions.add(instruction);
			// The prefix is added only when the default language is Russian; every other language
			// hears the bare description.
			if (Locale.getDefault().getLanguage().equals("ru")) {
				listener.speak("Через 300 метров " + turnDescription);
			} else {
				listener.speak(turnDescription);
			}
		}
	}

	/**
	 * Maps seven turn signs to drawables. Any other sign, FINISH among them, yields null, which
	 * clears the hint icon in showInstruction.
	 */
	private Drawable getDirectionIcon(int sign) {
		Drawable instructionIconDrawable = null;
		switch (sign) {
			case Instruction.TURN_SHARP_LEFT:
				instructionIconDrawable = getResources().getDrawable(R.drawable.sharp_left);
				break;
			case Instruction.TURN_LEFT:
				instructionIconDrawable = getResources().getDrawable(R.drawable.left);

				break;

			case Instruction.TURN_SLIGHT_LEFT:
				instructionIconDrawable = getResources().getDrawable(R.drawable.slight_left);
				break;
			case Instruction.CONTINUE_ON_STREET:
				instructionIconDrawable = getResources().getDrawable(R.drawable.ahead);
				break;
			case Instruction.TURN_SLIGHT_RIGHT:
				instructionIconDrawable = getResources().getDrawable(R.drawable.slight_right);
				break;
			case Instruction.TURN_RIGHT:
				instructionIconDrawable = getResources().getDrawable(R.drawable.right);
				break;
			case Instruction.TURN_SHARP_RIGHT:
				instructionIconDrawable = getResources().getDrawable(R.drawable.sharp_right);

				break;
		}
		return  instructionIconDrawable;
	}

	/**
	 * Values above 1000 are shown in kilometres with two decimals, and anything else in whole
	 * metres. For example, 1534.0 becomes 1.53 with the km abbreviation, while exactly 1000 stays
	 * 1000 with the m abbreviation. The default locale sets the decimal separator.
	 */
	private String formatDistance(double distance) {

		String result;
		if (distance > 1000) {
			result = String.format(Locale.getDefault(), "%.2f %s", distance/1000, getString(R.string.km_abbr));
		} else {
			result = String.format(Locale.getDefault(), "%.0f %s", distance, getString(R.string.m_abbr));
		}

		return  result;
	}

	/**
	 * Needs viewHolder, so it runs from onCreateView after the holder is built. It clears both
	 * announcement sets so a rebuilt view speaks its instructions again. A saved started of true
	 * immediately reopens the hints panel through startNavigation.
	 */
	public void applyArguments(Bundle savedInstanceState) {

		announcedInstructions.clear();
		approachingInstructions.clear();

		Bundle bundle = getArguments();
		if (bundle != null) {
			double distance = bundle.getDouble("distance");
			int titleColor = bundle.getInt("titleColor");
			int statusBarHeight = bundle.getInt("statusBarHeight");

			LogUtils.debug(TAG, "statusBarHeight: " + statusBarHeight);

			viewHolder.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));

			// The margin is applied on KitKat and above only, and the cast needs navigatorRoot's
			// parent to be a CoordinatorLayout.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewHolder.navigatorRoot.getLayoutParams();
				params.setMargins(0, statusBarHeight, 0, 0);
				viewHolder.navigatorRoot.setLayoutParams(params);
			}

			viewHolder.hintsRoot.setBackgroundColor(titleColor);
		}

		if (savedInstanceState != null) {
			started = savedInstanceState.getBoolean("isStarted");
			if (started) {
				startNavigation();
			}
		}
	}

	private void showNavigationPanel() {
		viewHolder.prepareRoot.setVisibility(View.GONE);
		viewHolder.hintsRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the hints panel, then feeds the host's last known location through updateLocation, so
	 * a hint appears without waiting for the next fix.
	 */
	private void startNavigation() {
		showNavigationPanel();
		updateLocation(listener.getLastLocation());
	}

	/**
	 * Close and cancel both call deleteRoute(false) and then close the fragment. Reload closes the
	 * fragment, tells the host to use the current location and then starts routing, in that order,
	 * but only after updateLocation has received a non-null location.
	 */
	@Override public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.navigator_go) {
			started = true;

			startNavigation();
		} else if (id == R.id.navigator_close || id == R.id.navigator_cancel) {

			listener.deleteRoute(false);
			listener.closeNavigatorFragment();
		} else if (id == R.id.navigator_reload) {

			if (location != null) {

				listener.closeNavigatorFragment();
				listener.useMyLocation(true);
				listener.startRouting();

			} else {
				Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Only started is written; applyArguments reads it back on recreation to resume guidance.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		LogUtils.debug(TAG, "onSaveInstanceState");

		outState.putBoolean("isStarted", started);
	}
}
