/*
 * Shows a route-planning drawer with from and to buttons, a foot or car mode, and a bottom sheet
 * of ways to pick a point, and reports each action to the host through CameraListener.
 * onCreateView builds the views, restores text saved by storeFromText and storeToText, may ask the
 * host to reload the saved endpoints, and applies the saved route type; onViewCreated then slides
 * the drawer in. Tapping from or to opens the sheet, and selectingFrom records which endpoint the
 * next pick is for. setBackgroundColor, storeFromText, storeToText and setLoadHistory work only
 * before the view is built, while setFromText and setToText change buttons that already exist.
 */
package com.beldario.appid910.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beldario.appid910.R;
import com.beldario.appid910.adapter.RouteInputAdapter;
import com.beldario.appid910.callbacks.CameraListener;
import com.beldario.appid910.helper.Prefs;
import com.beldario.appid910.recycler.RecyclerItemClickListener;

public class DirectionFragment extends Fragment implements View.OnClickListener {

	private View backdrop;
	/**
	 * Applied to the drawer in onCreateView; 0 is a fully transparent ARGB colour.
	 */
	private int backgroundColor = 0;
	private Button fromButton, toButton, generateButton;
	private ImageView walkButton, carButton;
	/**
	 * True when the sheet was opened from the from button; passed to every pick callback.
	 */
	private boolean selectingFrom = false;
	private BottomSheetBehavior sheetBehavior;
	private LinearLayout drawerLayout;
	private CameraListener listener;
	/**
	 * Pixel offset the drawer starts from when shown, set from 190 dp in onCreateView.
	 */
	private int drawerHeight = 0;
	private String fromText = "";
	private String toText = "";
	/**
	 * When true, onCreateView asks the host to reload the start and end points.
	 */
	private boolean loadHistory = true;

	@Override
	public void onAttach(Context context) {
		Log.d("GetDirectionFragment", "onAttach");
		super.onAttach(context);
		try {
			listener = (CameraListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnDirections");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		showDrawer();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.get_directions_fragment, container, false);
		view.findViewById(R.id.get_directions_drawer_close).setOnClickListener(this);
		backdrop = view.findViewById(R.id.get_directions_drawer_black_fon);
		backdrop.setOnClickListener(this);
		RecyclerView recyclerView = view.findViewById(R.id.get_directions_drawer_rv);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Rows 0, 1 and 2 pick my location, a point on the map or a favourite; any tapped
				// row closes the panel.
				if (position == 0) {
					listener.useMyLocation(selectingFrom);
				}
				if (position == 1) {
					listener.searchOnMap(selectingFrom);
				}
				if (position == 2) {
					listener.pickFavorite(selectingFrom);
				}
				closePanel();
			}

			@Override
			public void onItemLongClick(View view, int position) {

			}
		}));
		RouteInputAdapter adapter = new RouteInputAdapter(getContext());
		recyclerView.setAdapter(adapter);
		// A peek height of 0 makes the collapsed sheet fully hidden, so it shows only when
		// openPanel expands it.
		sheetBehavior = BottomSheetBehavior.from(recyclerView);
		sheetBehavior.setPeekHeight(0);
		drawerLayout = view.findViewById(R.id.get_directions_drawer_ll);
		drawerLayout.setBackgroundColor(backgroundColor);
		// The drawer stays hidden until showDrawer moves it into place.
		drawerLayout.setVisibility(View.GONE);
		walkButton = view.findViewById(R.id.get_directions_drawer_walk);
		carButton = view.findViewById(R.id.get_directions_drawer_car);
		carButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectCar();
			}
		});
		walkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectWalk();
			}
		});
		fromButton = view.findViewById(R.id.get_directions_drawer_from);
		if (!fromText.isEmpty()) {
			fromButton.setText(fromText);
		}
		toButton = view.findViewById(R.id.get_directions_drawer_to);
		if (!toText.isEmpty()) {
			toButton.setText(toText);
		}
		generateButton = view.findViewById(R.id.get_directions_drawer_generate);
		ImageView changeButton = view.findViewById(R.id.get_directions_drawer_change);
		if (changeButton != null) {
			changeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.swapDirections();
				}
			});
		}

		bindFromClick();
		bindToClick();
		generateButton.setOnClickListener(this);
		Log.d("GetDirectionFragment", "isLoadHistory: " + loadHistory);
		if (loadHistory) {
			listener.loadStartDirection();
			listener.loadEndDirection();
		}
		// Restores the saved route mode; selectCar and selectWalk also write it back to Prefs.
		if (Prefs.isRouteTypeFoot()) {
			selectWalk();
		} else {
			selectCar();
		}

		Resources resources = getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Converts 190 dp to pixels, e.g. 380 px at density 2.0.
		drawerHeight = (int) (190 * metrics.density);
		return view;
	}

	private void selectCar() {
		// The chosen mode is drawn at full alpha 255 and the other is dimmed to 130 out of 255.
		carButton.setAlpha(255);
		walkButton.setAlpha(130);
		Prefs.setRouteType(false);
	}

	private void selectWalk() {
		carButton.setAlpha(130);
		walkButton.setAlpha(255);
		Log.d("GetDirectionFragment", "foot");
		Prefs.setRouteType(true);
	}

	/**
	 * Needs onCreateView to have run, because backdrop and sheetBehavior are set there.
	 */
	public void openPanel(boolean fromFlag) {
		selectingFrom = fromFlag;
		backdrop.setVisibility(View.VISIBLE);
		sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

	}

	/**
	 * Tells the host first, then hides the backdrop and collapses the sheet out of view.
	 */
	public void closePanel() {
		listener.closeDirectionFragment();
		backdrop.setVisibility(View.GONE);
		sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}


	/**
	 * Does nothing before the view exists; storeToText saves text for that case.
	 */
	public void setToText(String text) {
		if (toButton != null) {
			toButton.setText(text);
		}
	}

	public void setFromText(String text) {
		if (fromButton != null) {
			fromButton.setText(text);
		}
	}

	private void bindToClick() {
		toButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPanel(false);
			}
		});
	}

	private void bindFromClick() {
		fromButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPanel(true);
			}
		});
	}


	public void hideDrawer() {
		// The drawer slides up by its measured height over 250 ms. onDrawerHidden fires only when the
		// animation ends, not when it is cancelled.
		drawerLayout.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onDrawerHidden();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).translationY(-drawerLayout.getHeight());
	}

	/**
	 * Called from onViewCreated, when drawerLayout has just been GONE and may have no measured
	 * height, so it starts at the fixed drawerHeight instead.
	 */
	public void showDrawer() {

		drawerLayout.setTranslationY(-drawerHeight);
		drawerLayout.setVisibility(View.VISIBLE);
		// A ViewPropertyAnimator keeps its listener across animations. Setting a no-op listener
		// here stops a show from firing the onDrawerHidden left by hideDrawer.
		drawerLayout.animate().setDuration(250).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).translationY(0);
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	public void onClick(View v) {
		// A tap on the backdrop closes only the sheet, while the close button slides the whole
		// drawer away.
		if (v.getId() == R.id.get_directions_drawer_black_fon) {
			closePanel();
		}
		if (v.getId() == R.id.get_directions_drawer_close) {
			hideDrawer();
		}
		// The drawer hides on generate only when listener.startRouting() returns false.
		if (v.getId() == R.id.get_directions_drawer_generate) {
			if (!listener.startRouting()) {
				hideDrawer();
			}

		}
	}

	/**
	 * Kept for the next onCreateView, which puts it on the from button if it is not empty.
	 */
	public void storeFromText(String text) {
		fromText = text;
	}

	public void storeToText(String text) {
		toText = text;
	}

	public void setLoadHistory(boolean load) {
		this.loadHistory = load;
	}


}
