/*
 * Shows a two-level catalogue of map categories from the map database, or the list of past
 * searches, in one ListView, and passes the user's choice to the host activity through
 * VoiceListener. onCreateView loads the history and wires the list and the history switch. It adds
 * a download footer when no patch expansion file is found, then shows history in restricted mode
 * and the catalogue otherwise. showCatalog lists top-level rows while parentMapId is null and
 * child rows of that parent otherwise. Choosing a top-level row sets parentMapId and redraws, and
 * the up button clears it again.
 */
package com.beldario.appid910.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.beldario.appid910.R;
import com.beldario.appid910.adapter.HistoryAdapter;
import com.beldario.appid910.adapter.PoiCategoryAdapter;
import com.beldario.appid910.callbacks.VoiceListener;
import com.beldario.appid910.database.EasySearchHistoryTable;
import com.beldario.appid910.database.MapList;
import com.beldario.appid910.database.MapListFirst;
import com.beldario.appid910.expansion.MapFileManager;
import com.beldario.appid910.helper.Helper;
import com.beldario.appid910.helper.MyPreferencesManager;
import com.beldario.appid910.helper.Settings;
import com.beldario.appid910.start.StartActivity;

import java.util.HashMap;

public class CatalogFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "CatalogFragment";
	private LinearLayout upButtonLayout;
	/**
	 * Null while the top level is shown; otherwise the map_id of the top-level category whose
	 * children are listed.
	 */
	private String parentMapId = null;
	private String language = "en";
	private ListView listView;
	private int topPadding;
	private Switch historySwitch;
	private LinearLayout downloadContainer;
	private MyPreferencesManager preferences;
	private Helper helper;
	/**
	 * Search history rows by list position, newest first; filled once in each onCreateView.
	 */
	SparseArray<HashMap<String, String>> history;
	/**
	 * Catalogue rows of the level last loaded; while it is null, list clicks are routed to
	 * history.
	 */
	private SparseArray<HashMap<String, String>> mapList;
	/**
	 * True when mapList holds top-level rows, so a click drills down instead of opening a map.
	 */
	private boolean firstLevel;
	private String appId = "";
	/**
	 * Read in onCreateView to pick the first list, so set it before the view is built; it also
	 * turns history clicks with a server_id into route-point picks.
	 */
	private boolean restricted = false;
	/**
	 * Handed to pickRoutePoint to tell the host whether the picked point is the route start.
	 */
	private boolean pickForStart = false;
	private VoiceListener listener;

	public static CatalogFragment newInstance() {
		return new CatalogFragment();
	}

	/**
	 * Every callback in this fragment goes through listener, so a host that does not implement
	 * VoiceListener fails here with ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		Log.d(TAG, "onAttach");
		super.onAttach(context);
		try {
			listener = (VoiceListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement onCatalog");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		helper = new Helper(getContext());
		language = helper.getPersistLang();
		View view = inflater.inflate(R.layout.catalog_fragment, container, false);
		LinearLayout rootLayout = view.findViewById(R.id.catalog_fragment_container);
		preferences = new MyPreferencesManager(getContext());
		listView = view.findViewById(R.id.catalog_fragment_listView);
		rootLayout.setPadding(0, topPadding, 0, 0);
		// History has to be loaded before showHistory or the click listener read it.
		loadHistory();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click goes to history when the switch is on, when no catalogue rows are
				// loaded, or in restricted mode; otherwise it uses the catalogue row at the same
				// position.
				if (historySwitch.isChecked() || mapList == null || restricted) {
					if (history != null) {
						HashMap<String, String> map = history.get(position);
						if (map != null) {
							String mapId = map.get("map_id");
							String serverId = map.get("server_id");
							// A history row keeps the category's name under "name".
							String mapName = map.get("name");
							Log.d(TAG, "mapId = " + mapId);
							Log.d(TAG, "serverId= " + serverId);
							// A history row may carry a map_id, a server_id or both, and each
							// non-empty one is acted on, so a row with both opens the category and
							// then the marker or route point.
							if (mapId != null && !mapId.isEmpty()) {
								openMap(mapId, mapName);
							}
							if (serverId != null && !serverId.isEmpty()) {
								if (restricted) {
									String latitude = map.get("latitude");
									String longitude = map.get("longitude");
									String name = map.get("name");
									listener.pickRoutePoint(latitude, longitude, name, pickForStart);
								} else {
									openServerMap(serverId);
								}
							}

						} else {
							Toast.makeText(getContext(), "History is empty", Toast.LENGTH_LONG).show();

						}
					}
				} else {
					HashMap<String, String> map = mapList.get(position);
					String mapId = map.get("map_id");
					// The name column follows the language read above, e.g. map_name_en when the
					// language is "en".
					String mapName = map.get("map_name_" + language);
					onMapChosen(mapId, mapName);
				}
			}
		});
		upButtonLayout = view.findViewById(R.id.catalog_fragment_up_button_layout);
		upButtonLayout.setOnClickListener(this);
		historySwitch = view.findViewById(R.id.catalog_fragment_switch);
		historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.d(TAG, "isChecked = " + isChecked);
				if (isChecked) {
					historySwitch.setText(getString(R.string.directory));
					showHistory();
				} else {
					historySwitch.setText(getString(R.string.history));
					showCatalog();

				}
			}
		});
		// Checks for the patch expansion file; an empty path means the map data is missing, so a
		// download footer is added.
		appId = new Settings().getAppId(getContext());
		String dbHashKey = "sqlite_hash_" + appId;
		preferences.loadStringPreferences(dbHashKey);
		// The anonymous subclass exists only to call getAPKExpansionFiles; zip status updates are
		// ignored here.
		String obbDbPath = new MapFileManager(getContext(), appId, preferences) {
			@Override
			public void updateZipStatus(String status) {

			}
		}.getAPKExpansionFiles("patch");
		Log.d(TAG, "obbDbPath: " + obbDbPath);
		if (obbDbPath.isEmpty()) {

			addDownloadDataButton();
		}
		if (restricted) {
			historySwitch.setVisibility(View.GONE);
			showHistory();
		} else {
			historySwitch.setVisibility(View.VISIBLE);
			showCatalog();
		}


		return view;
	}

	public void setPickForStart(boolean pickForStart) {
		this.pickForStart = pickForStart;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	/**
	 * Makes the next showCatalog start again from the top level.
	 */
	public void reset() {
		parentMapId = null;
		this.firstLevel = false;
	}

	/**
	 * Creates the history table if it is missing and reads all columns in descending _id order, so
	 * position 0 is the newest entry.
	 */
	private void loadHistory() {
		EasySearchHistoryTable historyTable = new EasySearchHistoryTable(getContext());
		historyTable.createTableIfNotExists();
		history = historyTable.select(historyTable.ALL_COLUMNS, "_id DESC");
		historyTable.closeDatabase();
	}


	private void showHistory() {
		final HistoryAdapter historyAdapter = new HistoryAdapter(getContext(), history);
		listView.setAdapter(historyAdapter);

	}

	/**
	 * Rebuilds the adapter for the current level. The history switch and the download footer show
	 * only at the top level, and the up button shows only below it.
	 */
	public void showCatalog() {
		String dbPath = new Settings().getDbFileName(getContext(), TAG);
		// Without the map database (path "") there is nothing to open; the download footer stays.
		MapListFirst mapListFirst = dbPath.isEmpty() ? null : new MapListFirst(getContext(), dbPath);
		PoiCategoryAdapter categoryAdapter;
		// Checks that the top-level table exists without creating it; otherwise the else branch
		// reuses the old mapList.
		if (mapListFirst != null && mapListFirst.isTableExistsWithoutCreating()) {
			if (parentMapId == null) {
				historySwitch.setVisibility(View.VISIBLE);
				upButtonLayout.setVisibility(View.GONE);
				mapList = mapListFirst.select(new String[]{"map_id", "map_name_" + language}, "map_name_" + language + " ASC");
				Log.d(TAG, "mapIdes.size(): " + mapList.size());
				mapListFirst.closeDatabase();
				firstLevel = true;
				categoryAdapter = new PoiCategoryAdapter(getContext(), mapList, language);
				showDownloadButton();
			} else {
				historySwitch.setVisibility(View.GONE);
				upButtonLayout.setVisibility(View.VISIBLE);
				MapList maps = new MapList(getContext(), dbPath);
				// Selects the children whose map_id_first equals the chosen parent, sorted by name
				// in the current language.
				mapList = maps.select(new String[]{"map_id", "map_name_" + language}, "map_id_first=?", new String[]{parentMapId}, "map_name_" + language + " ASC");
				maps.closeDatabase();
				firstLevel = false;
				categoryAdapter = new PoiCategoryAdapter(getContext(), mapList, language);
				hideDownloadButton();
			}
		} else {
			// With no catalogue table, the adapter is built on whatever mapList held before, which
			// may be null.
			Log.d(TAG, "mapListFirst is empty: " + mapList);
			categoryAdapter = new PoiCategoryAdapter(getContext(), mapList, language);
		}
		listView.setDividerHeight(1);
		listView.setAdapter(categoryAdapter);
	}

	private void hideDownloadButton() {
		if (downloadContainer != null) {
			downloadContainer.setVisibility(View.GONE);
		}
	}

	private void showDownloadButton() {

		if (downloadContainer != null) {
			downloadContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs only from onCreateView after listView is set; the footer is inflated against listView
	 * for its layout params and then added as a footer, not attached directly.
	 */
	private void addDownloadDataButton() {
		if (listView != null) {
			Log.d(TAG, "addDownloadDataButton");
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View downloadDataButton = inflater.inflate(R.layout.download_data, listView, false);
			downloadContainer = downloadDataButton.findViewById(R.id.download_data_container);
			Button downloadButton = downloadDataButton.findViewById(R.id.download_data_btn);
			downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "onClick");
					// Sets is_db_need_update to 1 and opens StartActivity only if storage has room
					// for the database; otherwise it shows the sizes.
					if (helper.isHaveFreeSpaceForDb(preferences)) {
						preferences.saveIntPreferences("is_db_need_update", 1);
						Intent startIntent = new Intent(getContext(), StartActivity.class);
						startActivity(startIntent);
					} else {
						showNoSpaceError();
					}
				}
			});
			listView.addFooterView(downloadDataButton);
		}
	}

	private void showNoSpaceError() {
		long dbSize = helper.getDbSize(preferences);
		long freeSpace = helper.getFreeSpaceOnStorage();
		// Sizes are truncated to whole megabytes by integer division, e.g. 5,500,000 bytes gives
		// 5,371 KB and then 5 Mb.
		Toast.makeText(getContext(), "Error. No free space. You have: " + freeSpace / 1024 / 1024 + " Mb. You need: " + (dbSize / 1024 / 1024) + " Mb.", Toast.LENGTH_LONG).show();
	}

	/**
	 * At the top level a choice loads that category's children; one level down it opens the map.
	 */
	private void onMapChosen(String mapId, String mapName) {
		Log.d(TAG, "mapId = " + mapId);
		listener.hideKeyboard();
		if (firstLevel) {
			parentMapId = mapId;
			showCatalog();
		} else {
			openMap(mapId, mapName);
		}

	}

	/**
	 * Closes the catalogue, keyboard and search before asking the host to show the category and
	 * its name.
	 */
	private void openMap(String mapId, String mapName) {
		listener.hideCatalog();
		listener.hideKeyboard();
		listener.clearSearch();
		listener.showCategory(mapId);
		listener.showCategoryName(true, mapName);
	}

	/**
	 * Same teardown as openMap, then the host shows the object's marker and centres on it.
	 */
	private void openServerMap(String serverId) {
		listener.hideCatalog();
		listener.hideKeyboard();
		listener.clearSearch();
		listener.showMarker(serverId);
		listener.centerOnSearchResult();
	}

	/**
	 * Clears the parent and the level flag, then redraws the top-level list.
	 */
	private void goUp() {
		reset();
		showCatalog();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.catalog_fragment_up_button_layout) {
			goUp();
		}
	}
}
