/*
 * Runs a marker's info window as a hideable bottom sheet. The host pushes data in through the
 * setters, and each setter stores it in fields and then redraws through showTexts, showContent and
 * showUserControls. Those redraw methods return early while no view exists, and onCreateView calls
 * them again, so data set before or between views is kept and shown later. state mirrors the
 * sheet: setState records it before applying it, and the sheet callback updates it on user drags,
 * reporting a drag to hidden through hideInfoWindow. The content pager gets a fresh adapter on
 * every showContent call.
 */
package com.beldario.appid910.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid910.R;
import com.beldario.appid910.callbacks.MarkerCallback;
import com.beldario.appid910.database.MarkersLicense;
import com.beldario.appid910.database.MarkersTable;
import com.beldario.appid910.database.UserTable;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.map_module.FavoriteHelper;
import com.beldario.appid910.objects.Marker;

import java.io.File;
import java.util.HashMap;

/**
 * The info window of a marker: a bottom sheet over the map with the marker's name, the user's
 * routes that hold it, its photo and its description (pages of a ViewPager). Its states are
 * BottomSheetBehavior's: 3 expanded and 4 collapsed (open), 5 hidden. The host (a
 * MarkerCallback) edits the marker (editMarker) and closes the window (hideInfoWindow); it also keeps
 * the window's state and marker across a recreation (BaseInfoWindowActivity.onSaveInstanceState).
 */
public class InfoWindowFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity, cast in onAttach. It handles edit, close and route taps, and it is handed
     * to each description page.
     */
    private MarkerCallback listener;
    /**
     * Null between onDestroyView and the next onCreateView; setState checks it before applying a
     * state.
     */
    private BottomSheetBehavior sheetBehavior;
    private View rootView;
    private TextView titleView;
    private TextView nameView;
    private TextView routesView;
    private ImageButton favoriteButton;
    private View editButton;
    private TextView lockedView;
    private ProgressBar loader;
    private ViewPager pager;

    /**
     * The state last asked for or reached; the window starts hidden.
     */
    private int state = BottomSheetBehavior.STATE_HIDDEN;
    /**
     * May be null; then the name is empty and showUserControls does nothing.
     */
    private Marker marker;
    private String markerName = "";
    private String toolbarTitle = "";
    /**
     * null means no description has arrived, so no text page is built. setDescription turns null
     * into an empty string, so a blank page still shows.
     */
    private String description;
    /**
     * Clickable route names built by setRoutes; when empty, the routes line is hidden.
     */
    private CharSequence routesText = "";
    /**
     * Set by showLocked and reset to false by setMarker and clearContent.
     */
    private boolean locked = false;
    /**
     * While false, showContent shows only the loader and an empty pager.
     */
    private boolean enabled = true;

    public InfoWindowFragment() {
        // Required empty public constructor
    }

    /**
     * @param titleColor   colour of the window's header
     * @param peekHeight   height of the collapsed window, in pixels
     * @param title        the header's first title
     * @param headerHeight minimum height of the header, in pixels
     * @param padding      padding of the window's content, in pixels
     */
    public static InfoWindowFragment newInstance(int titleColor, int peekHeight, String title,
                                                 int headerHeight, int padding) {
        InfoWindowFragment fragment = new InfoWindowFragment();
        // The values go into the arguments Bundle so they survive recreation of the fragment;
        // onCreateView reads them back under the same keys.
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        args.putInt("peekHeight", peekHeight);
        args.putString("title", title);
        args.putInt("headerHeight", headerHeight);
        args.putInt("padding", padding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a clear message when the host is not a MarkerCallback; every
        // later listener call relies on this cast.
        try {
            listener = (MarkerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MarkerCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.info_window_fragment, container, false);
        Bundle args = getArguments();

        LinearLayout sheet = rootView.findViewById(R.id.info_window_sheet);
        LinearLayout header = rootView.findViewById(R.id.info_window_header);
        titleView = rootView.findViewById(R.id.info_window_title);
        nameView = rootView.findViewById(R.id.info_window_name);
        routesView = rootView.findViewById(R.id.info_window_routes);
        lockedView = rootView.findViewById(R.id.info_window_locked);
        loader = rootView.findViewById(R.id.info_window_loader);
        pager = rootView.findViewById(R.id.info_window_pager);
        favoriteButton = rootView.findViewById(R.id.info_window_favorite);
        editButton = rootView.findViewById(R.id.info_window_edit);
        editButton.setOnClickListener(this);
        // Without this movement method the ClickableSpans of the route names would not receive
        // taps.
        routesView.setMovementMethod(LinkMovementMethod.getInstance());
        rootView.findViewById(R.id.info_window_close).setOnClickListener(this);

        // The header gets only start padding. The name and routes lines get half of it on top, so
        // a padding of 32 gives 16 above each.
        int padding = args.getInt("padding");
        header.setBackgroundColor(args.getInt("titleColor"));
        header.setMinimumHeight(args.getInt("headerHeight"));
        header.setPadding(padding, 0, 0, 0);
        nameView.setPadding(padding, padding / 2, padding, 0);
        routesView.setPadding(padding, padding / 2, padding, 0);
        lockedView.setPadding(padding, padding, padding, padding);
        // Keeps a title set by setToolbarTitle or setMarker before the view existed. Only an empty
        // title falls back to the argument, for example after setMarker with a marker that has no
        // name.
        if (toolbarTitle.isEmpty()) {
            toolbarTitle = args.getString("title");
        }

        sheetBehavior = BottomSheetBehavior.from(sheet);
        sheetBehavior.setHideable(true);
        sheetBehavior.setPeekHeight(args.getInt("peekHeight"));
        // Applies the state recorded while there was no view, so a recreated window opens as it
        // was; a new window starts hidden.
        sheetBehavior.setState(state);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Dragged away by the user: the host closes the window. A hide asked for
                    // through setState is already recorded and is not reported again.
                    if (state != BottomSheetBehavior.STATE_HIDDEN) {
                        state = BottomSheetBehavior.STATE_HIDDEN;
                        listener.hideInfoWindow();
                    }
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED
                        || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Settling and dragging states are not recorded, so state always holds the
                    // last stable one.
                    state = newState;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // Draws everything the setters stored before the view existed.
        showTexts();
        showContent();
        showUserControls();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the show methods and setState skip view work until the view is created again.
        rootView = null;
        sheetBehavior = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.info_window_edit) {
            // The edit button is shown only for an editable marker, but a click can still arrive
            // while marker is null.
            if (marker != null) {
                listener.editMarker(marker);
            }
        } else if (v.getId() == R.id.info_window_close) {
            // The window does not change its own state here; closing is left to the host.
            listener.hideInfoWindow();
        }
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
        // A null marker or a null name gives an empty name and an empty title.
        markerName = marker == null || marker.getName() == null ? "" : marker.getName();
        toolbarTitle = markerName;
        // Drops the previous marker's description, routes and lock, so old content is not shown
        // while the new data loads. enabled is left as it was.
        description = null;
        routesText = "";
        locked = false;
        showTexts();
        showContent();
        showUserControls();
    }

    /**
     * The star adds the marker to the favourites or takes it out (FavoriteHelper, as in the
     * favourites list). Only a marker that has a row in the user table (a user point or a
     * favourite) can be edited, since the edit is saved into that row.
     */
    private void showUserControls() {
        // Nothing to draw without a view or a marker; onCreateView and setMarker call this again
        // later.
        if (rootView == null || marker == null) {
            return;
        }
        FavoriteHelper favorites = new FavoriteHelper(getContext());
        String serverId = marker.getServerId();
        // A filled star when the server id is already among the favourites, an outline otherwise.
        favoriteButton.setImageResource(favorites.checkObjectIdInDBFast(serverId)
                ? R.drawable.ic_star_black_36dp : R.drawable.ic_star_border_black_36dp);
        // The fields the favourites helper gets for this marker, with coordinates as strings.
        HashMap<String, String> item = new HashMap<>();
        item.put("name", marker.getName());
        item.put("server_id", serverId);
        item.put("latitude", String.valueOf(marker.getLatitude()));
        item.put("longitude", String.valueOf(marker.getLongitude()));
        favorites.setOnClickListenerFromMarkers(favoriteButton, item, null, null, false);

        UserTable userTable = new UserTable(getContext());
        // Any row with this server_id in the user table makes the marker editable. The table is
        // closed right after the query.
        boolean editable = userTable.select(new String[]{"id"}, "server_id=?",
                new String[]{serverId}).size() > 0;
        userTable.closeDatabase();
        editButton.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarkerName(String name) {
        // Also renames the marker object itself, so a later editMarker receives the new name. The
        // toolbar title is not changed.
        markerName = name == null ? "" : name;
        if (marker != null) {
            marker.setName(markerName);
        }
        showTexts();
    }

    public void setToolbarTitle(String title) {
        toolbarTitle = title == null ? "" : title;
        showTexts();
    }

    /**
     * @param state 3 expanded, 4 collapsed, 5 hidden (BottomSheetBehavior's states)
     */
    public void setState(int state) {
        // Recorded even without a view so onCreateView can apply it. When the sheet then reports
        // hidden, state already equals it, so a hide asked for here is not passed back through
        // hideInfoWindow.
        this.state = state;
        if (sheetBehavior != null) {
            sheetBehavior.setState(state);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Lists the names of the user's routes (id, name rows) that hold the marker; a tap on a name
     * shows that route (MarkerCallback.showRoute).
     */
    public void setRoutes(SparseArray<HashMap<String, String>> routes) {
        SpannableStringBuilder names = new SpannableStringBuilder();
        // A null array leaves the list empty, which hides the routes line.
        for (int i = 0; routes != null && i < routes.size(); i++) {
            // final so each ClickableSpan keeps its own route row.
            final HashMap<String, String> route = routes.valueAt(i);
            String name = route.get("name");
            // Routes without a name are skipped and add no separator: names A, empty, B give "A,
            // B".
            if (name == null || name.isEmpty()) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            // Each span covers only the name's characters, so a tap on a comma reaches no route.
            names.append(name, new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    listener.showRoute(route);
                }
            }, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        routesText = names;
        showTexts();
    }

    /**
     * The marker's description arrived: it fills the text page, and the window is enabled.
     */
    public void setDescription(String description) {
        // Null becomes an empty string so showContent still builds a text page; only a null field
        // leaves that page out.
        this.description = description == null ? "" : description;
        enabled = true;
        showContent();
    }

    /**
     * Empties the window: name, title, routes, photo and description.
     */
    public void clearContent() {
        // Unlike setMarker, this keeps the marker and does not touch the user controls or enabled.
        markerName = "";
        toolbarTitle = "";
        routesText = "";
        description = null;
        locked = false;
        showTexts();
        showContent();
    }

    /**
     * The marker's content is for the full version only: a notice takes its place.
     */
    public void showLocked() {
        // Also enables the window, so the notice takes the loader's place.
        locked = true;
        enabled = true;
        showContent();
    }

    /**
     * Hides the content of a closed window, until the next marker's data arrives.
     */
    public void hideContent() {
        if (rootView != null) {
            // Only the views are hidden. The stored data stays, and the next showTexts or
            // showContent call makes it visible again.
            pager.setVisibility(View.GONE);
            routesView.setVisibility(View.GONE);
            lockedView.setVisibility(View.GONE);
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * A disabled window waits for its data: it shows a loader instead of the content.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        showContent();
    }

    private void showTexts() {
        if (rootView == null) {
            return;
        }
        titleView.setText(toolbarTitle);
        nameView.setText(markerName);
        // An empty list hides the line. Otherwise the localized label comes before the names, and
        // TextUtils.concat keeps their spans.
        if (routesText.length() == 0) {
            routesView.setVisibility(View.GONE);
        } else {
            routesView.setText(TextUtils.concat(getString(R.string.info_window_routes), " ", routesText));
            routesView.setVisibility(View.VISIBLE);
        }
    }

    private void showContent() {
        if (rootView == null) {
            return;
        }
        // The loader shows while disabled; the lock notice shows only once the window is enabled
        // and locked.
        loader.setVisibility(enabled ? View.GONE : View.VISIBLE);
        lockedView.setVisibility(enabled && locked ? View.VISIBLE : View.GONE);

        // A disabled or locked window gets an adapter with no pages and a hidden pager. When
        // enabled and unlocked, a photo and a description give two pages; no photo and a null
        // description give none.
        Bundle photo = enabled && !locked ? findPhoto() : null;
        String text = enabled && !locked ? description : null;
        // A new adapter on each call; together with POSITION_NONE, this makes the pager drop its
        // old pages.
        pager.setAdapter(new ContentPagerAdapter(photo, text));
        pager.setVisibility(photo != null || text != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The marker's photo (the preview saved under pics/<appId>/<server_id>.jpg) with its author
     * and licence from the map database, or null when there is none.
     */
    private Bundle findPhoto() {
        // getContext is null while the fragment is detached, so no lookup is made then.
        if (marker == null || marker.getServerId() == null || getContext() == null) {
            return null;
        }
        Context context = getContext();
        String appId = new Settings().getAppId(context);
        File picture = new File(new Helper(context).getMobotexFolder() + "pics/" + appId + "/"
                + marker.getServerId() + ".jpg");
        // Only a picture already on disk is shown; nothing is fetched here.
        if (!picture.exists()) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString("pic_url", Uri.fromFile(picture).toString());
        // All four keys are always present, empty when unknown.
        args.putString("owner", "");
        args.putString("license", "");
        args.putString("original", "");

        String dbPath = new Settings().getDbFileName(context, "InfoWindowFragment");
        // Without a map database the photo is still shown, with empty credits.
        if (dbPath.isEmpty()) {
            return args;
        }
        try {
            MarkersTable markersTable = new MarkersTable(context, dbPath);
            SparseArray<HashMap<String, String>> rows = markersTable.select(
                    new String[]{"gallery_author"}, "server_id=?", new String[]{marker.getServerId()});
            markersTable.closeDatabase();
            String owner = rows.size() > 0 ? rows.get(0).get("gallery_author") : null;
            // A missing or empty author ends the lookup and keeps the photo with empty credits.
            if (owner == null || owner.isEmpty()) {
                return args;
            }
            args.putString("owner", owner);

            // Licence and author link are looked up by the author's name. Without a matching row,
            // the owner is kept and the licence and original stay empty.
            MarkersLicense licenseTable = new MarkersLicense(context, dbPath);
            SparseArray<HashMap<String, String>> licenses = licenseTable.select(
                    new String[]{"license", "authorUrl"}, "author=?", new String[]{owner});
            licenseTable.closeDatabase();
            if (licenses.size() > 0) {
                args.putString("license", licenses.get(0).get("license"));
                args.putString("original", licenses.get(0).get("authorUrl"));
            }
        } catch (RuntimeException e) {
            // A map database that can't be read leaves the photo without its author.
        }
        return args;
    }

    /**
     * The window's pages: the photo (PicFragment) first when there is one, then the description
     * (InfoWindowPagerFragment).
     */
    private class ContentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * null when there is no photo; the description then becomes page 0.
         */
        private final Bundle photo;
        private final String text;

        ContentPagerAdapter(Bundle photo, String text) {
            super(getChildFragmentManager());
            this.photo = photo;
            this.text = text;
        }

        @Override
        public Fragment getItem(int position) {
            if (photo != null && position == 0) {
                PicFragment picFragment = new PicFragment();
                // A copy of the Bundle, so each created page gets its own arguments.
                picFragment.setArguments(new Bundle(photo));
                return picFragment;
            }
            // Any position the photo does not take is the description page. The listener is set on
            // the instance, not stored in its arguments.
            InfoWindowPagerFragment textFragment = InfoWindowPagerFragment.newInstance(text);
            textFragment.setListener(listener);
            return textFragment;
        }

        @Override
        public int getCount() {
            // A photo and a text give 2 pages, a text alone 1, neither 0.
            return (photo != null ? 1 : 0) + (text != null ? 1 : 0);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A new adapter holds new content, so no old page is kept.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
