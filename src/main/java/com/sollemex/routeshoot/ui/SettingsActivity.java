package com.sollemex.routeshoot.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.RouteShootApp;
import com.sollemex.routeshoot.preference.ValidationPreference;
import com.sollemex.routeshoot.requests.soap.WebServiceRequestCompleteHandler;
import com.sollemex.routeshoot.tasks.soap.RequestTaskWebServiceValidateUserRS;
import com.sollemex.routeshoot.util.Alerts;
import com.sollemex.routeshoot.util.BluetoothLeService;
import com.sollemex.routeshoot.util.Config;

import java.util.List;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static so the change listener and bluetoothLE share one adapter; onCreate sets it and
	 * bluetoothLE may replace it with the manager's adapter.
	 */
	public static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Passed to BluetoothLeService.disconnect; this class never assigns it.
	 */
	public static Context Context;

	public SettingsActivity() {
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Resources r = getResources();

		// Max video res - convert to strings to allow comparison
		String videoMaxRes = r.getString(R.string.pref_key_video_resolution);
		Preference videoMaxResPref = findPreference(videoMaxRes);

		// Set up video resolution list pre-honeycomb from fixed resource
		// arrays
		if (Config.isApiPreHoneycomb()) {

			ListPreference videoQualityList = ((ListPreference) videoMaxResPref);
			videoQualityList
					.setEntryValues(R.array.pref_entryvalues_video_resolution_pre_honeycomb);
			videoQualityList
					.setEntries(R.array.pref_entries_video_resolution_pre_honeycomb);

			// Sets up video resolution list for honeycomb and newer
		} else {

			((ListPreference) videoMaxResPref)
					.setEntryValues(Config
							.getAvailableVideoResolutionEntryValues());
			((ListPreference) videoMaxResPref)
					.setEntries(Config.getAvailableVideoResolutionEntries());
		}

		// Update summary to display current values or default values
		int videoMaxResIndex = ((ListPreference) videoMaxResPref)
				.findIndexOfValue(prefs.getString(videoMaxRes,
						r.getString(R.string.pref_default_video_resolution)));

		// Check that the returned index is valid and default if not
		if (videoMaxResIndex == -1)
			videoMaxResIndex = 0;

		CharSequence videoMaxResSummary = ((ListPreference) videoMaxResPref)
				.getEntries()[videoMaxResIndex];
		videoMaxResPref.setSummary(videoMaxResSummary);

		// Time limit setting
		ListPreference timeLimitPreference = (ListPreference) findPreference(this
				.getResources().getString(R.string.pref_key_time_limit));
		timeLimitPreference.setEntryValues(this.getResources().getStringArray(
				R.array.pref_entries_time_limit));
		timeLimitPreference.setEntries(R.array.pref_entries_time_limit);

		// FPS
		Preference fps = findPreference(r.getString(R.string.pref_key_fps));
		// Each supported preview FPS range becomes one list entry. Values are camera units scaled
		// by 1000, so a fixed range {30000,30000} shows "30" and a variable range {15000,30000}
		// shows "30 VBR"; the stored key keeps both raw bounds as "15000,30000".
		List<int[]> fpsRange = MainActivity.camParams
				.getSupportedPreviewFpsRange();
		String[] frames = new String[fpsRange.size()];
		String[] frames_key = new String[fpsRange.size()];
		// Slots are found with indexOf, which compares array identity, so each range lands at its
		// own position in the list order.
		for (int[] range : fpsRange) {
			if (range[0] == range[1]) {
				frames[fpsRange.indexOf(range)] = String
						.valueOf(range[0] / 1000);
			} else {
				frames[fpsRange.indexOf(range)] = String.valueOf(range[1]
						/ 1000)
						+ " VBR";
			}
			// The key keeps the unscaled bounds so a reader of the preference can split on the
			// comma and pass both values back to the camera.
			frames_key[fpsRange.indexOf(range)] = String.valueOf(range[0])
					+ "," + String.valueOf(range[1]);
		}
		((ListPreference) fps).setEntryValues(frames_key);
		((ListPreference) fps).setEntries(frames);

		// Video storage location
		String videoLoc = r.getString(R.string.pref_key_video_location);
		Preference videoLocPref = findPreference(videoLoc);

		// Any exception while building the storage list is swallowed, leaving the location
		// preference as the XML defines it.
		try {

			// Check if video can be saved to phone memory or external (SD) card.
			String[] vals = Config.getMemoryPaths(2);
			((ListPreference) videoLocPref).setEntryValues(vals);
			((ListPreference) videoLocPref)
					.setEntries(Config.getMemoryPaths(1));

			// If SD card is available, enable external storage option
			if (vals.length > 1)
				videoLocPref.setEnabled(true);

			// else, set default to phone memory.
			else
				videoLocPref.setDefaultValue(Environment
						.getExternalStorageDirectory().getPath());

			// Get the currently-selected option for storage and update
			// summary field with that option.
			int videoLocIndex = ((ListPreference) videoLocPref)
					.findIndexOfValue(prefs.getString(videoLoc,
							Config.defaultVideoLocation()));

			// Check that the returned index is valid
			if (videoLocIndex == -1) {
				// The stored path no longer matches any available location, so the user is told
				// and the first entry is selected and written back by setValueIndex below.
				Alerts.showAlertDialog(this, R.string.storage_reverted);
				videoLocIndex = 0;
			}

			// Set the preference summary string and value
			CharSequence videoLocSummary = ((ListPreference) videoLocPref)
					.getEntries()[videoLocIndex];
			videoLocPref.setSummary(videoLocSummary);
			((ListPreference) videoLocPref).setValueIndex(videoLocIndex);

		} catch (Exception e) {
		}

		// Bluetooth setting
		Preference bluetoothPreference = findPreference(r
				.getString(R.string.pref_key_bluetooth));
		// A null adapter means the device has no Bluetooth; the LE check below can then overwrite
		// the summary with the more specific message.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			bluetoothPreference.setEnabled(false);
			bluetoothPreference.setSummary(R.string.bt_unavailable);
		}
		// Runs after the null check, so without LE support the summary always ends as the LE
		// message even when the adapter is missing too.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			bluetoothPreference.setEnabled(false);
			bluetoothPreference.setSummary(R.string.bt4_unavailable);
		}

		// If Bluetooth is selected, make connect button active.
		if (prefs.getBoolean(
				this.getResources().getString(R.string.pref_key_bluetooth),
				false)) {
			Preference connectButton = findPreference(r
					.getString(R.string.pref_key_bluetooth_connect));
			connectButton.setEnabled(true);
			// The connect button title follows the service's current connection state when the
			// screen opens.
			if (BluetoothLeService.Connection)
				connectButton.setTitle(R.string.disconnect);
			else
				connectButton.setTitle(R.string.connect);

			connectButton
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The button toggles: it disconnects when connected and starts a scan
							// otherwise.
							if (BluetoothLeService.Connection)
								BluetoothLeService.disconnect(Context);
							else
								BluetoothLeService.startScan();
							return true;
						}
					});
		}

		// Loop recording setting
		findPreference(r.getString(R.string.pref_key_loop_recording));
		// Dash record and segment times are only editable while loop recording is on;
		// onSharedPreferenceChanged keeps this in step.
		if (prefs.getBoolean(
				this.getResources().getString(
						R.string.pref_key_loop_recording), false)) {
			findPreference(
					this.getResources().getString(
							R.string.pref_key_dash_record_time)).setEnabled(
					true);
			findPreference(
					this.getResources().getString(
							R.string.pref_key_dash_segment_time)).setEnabled(
					true);
		} else {
			findPreference(
					this.getResources().getString(
							R.string.pref_key_dash_record_time)).setEnabled(
					false);
			findPreference(
					this.getResources().getString(
							R.string.pref_key_dash_segment_time)).setEnabled(
					false);
		}

		// Update the disk free space
		Preference diskFreeSpacePref = findPreference(r
				.getString(R.string.pref_key_disk_free_space));
		diskFreeSpacePref.setSummary(Config.getSDCardFreeSpaceMBString());

		// HUD colour - convert to strings to allow comparison
		String hudColour = r.getString(R.string.pref_key_hud_colour);
		Preference hudColourPref = findPreference(hudColour);
		String hudColourSummary = prefs.getString(hudColour,
				r.getString(R.string.pref_default_hud_colour));
		hudColourPref.setSummary(hudColourSummary);

		// Speed units - convert to strings to allow comparison
		String speedUnits = r.getString(R.string.pref_key_speed_units);
		Preference speedUnitsPref = findPreference(speedUnits);
		String speedUnitsSummary = prefs.getString(speedUnits,
				r.getString(R.string.pref_default_speed_units));
		speedUnitsPref.setSummary(speedUnitsSummary);

		// Bookmarks
		Preference bookmarks = findPreference(getResources()
				.getString(R.string.pref_key_bookmarks));
		bookmarks.setEnabled(true);
		bookmarks
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Built from MainActivity's context, so MainActivity must have set it
						// before this screen is used.
						Intent intent = new Intent(MainActivity.Context,
								BookmarkSettingsActivity.class);
						startActivity(intent);
						return true;
					}
				});

		// Map type - convert to strings to allow comparison
		ListPreference mapTypePref = (ListPreference) findPreference(this.getResources()
				.getString(R.string.pref_key_map_type));
		// With no stored value the index is -1, so the first entry is shown as the summary.
		int mapTypeIndex = mapTypePref.findIndexOfValue(mapTypePref.getValue());
		// Check that a selection was made and set map default value
		if (mapTypeIndex  == -1)
			mapTypeIndex = 0;
		mapTypePref.setSummary(mapTypePref.getEntries()[mapTypeIndex]);

		
		// Map Opacity - convert to strings to allow comparison
		String mapOpacity = r.getString(R.string.pref_key_map_opacity);
		Preference mapOpacityPref = findPreference(mapOpacity);
		mapOpacityPref.setSummary(mapOpacityPref.getSummary());

		// RouteShoot portal login info
		String routeshootUserid = r.getString(R.string.pref_key_routeshoot_userid);
		Preference routeshootUseridPref = findPreference(routeshootUserid);
		String routeshootUseridSummary = prefs.getString(routeshootUserid, "");
		routeshootUseridSummary = routeshootUseridSummary.length() > 0 ? routeshootUseridSummary : this.getResources().getString(R.string.setting_not_set); 
		routeshootUseridPref.setSummary(routeshootUseridSummary);

		String routeshootPassword = r.getString(R.string.pref_key_routeshoot_password);
		Preference routeshootPasswordPref = findPreference(routeshootPassword);
		String routeshootPasswordSummary = prefs.getString(routeshootPassword, "");
		// An empty password marks validation INVALID straight away; a stored password is never
		// shown, only a blank summary.
		if (routeshootPasswordSummary.length() == 0) {
			routeshootPasswordSummary = this.getResources().getString(R.string.setting_not_set);
			routeshootPasswordPref.setSummary(routeshootPasswordSummary);
			((ValidationPreference)findPreference(this.getResources().getString(
					R.string.pref_key_validate_routeshoot))).setState(ValidationPreference.State.INVALID);
		} else
			routeshootPasswordPref.setSummary("");

		String validate_youtube = r.getString(R.string.pref_key_validate_youtube);
		Preference validate_routeshoot_pref = findPreference(r.getString(R.string.pref_key_validate_routeshoot));
		
		// Set a listener to validate RouteShoot credentials
		validate_routeshoot_pref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						validateRouteShoot();
						return true;
					}
				});
		
		// Commercial URL
		String commercialUrl = r.getString(R.string.pref_key_commercial_url);
		Preference commercialUrlPref = findPreference(commercialUrl);
		String commercialUrlSummary = prefs.getString(commercialUrl, "");
		commercialUrlPref.setSummary(commercialUrlSummary);
		
		// Display app version info
		Preference versionPreference = findPreference(r
				.getString(R.string.pref_key_version));
		try {
			versionPreference.setSummary(this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionPreference.setSummary(R.string.error_unexpected);
		}
		
		// Display the author info
		Preference authorPreference = findPreference(r.getString(R.string.pref_key_author));
		String authorName = RouteShootApp.getAuthorName();
		authorPreference.setSummary(authorName);

		// If LE bluetooth is available
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			bluetoothLE();
		}
	}
	
    /**
     * Asynchronously validate user credentials to check if they will allow the
     * user to login to RouteShoot. On an "OK" response the enterprise flag is
     * stored according to whether this is a commercial build; otherwise it is
     * cleared.
     */
    protected void validateRouteShoot() {

    	// Check for network availability
    	if (!Config.isNetworkAvailable(this)) {
    		Alerts
    				.showAlertDialog(this, R.string.network_unavailable,
    						R.string.title_activity_settings);
    	} else {

    		// Check the users credentials
    		RequestTaskWebServiceValidateUserRS rt = new RequestTaskWebServiceValidateUserRS(this,
    				new WebServiceRequestCompleteHandler() {

    					@SuppressWarnings("deprecation")
						@Override
	    				public void onTaskComplete(String requestReturnString) {

   							// Runs when the request finishes, so the preference is looked up again
   							// rather than captured from onCreate.
   							Resources r = SettingsActivity.this.getResources();
    						ValidationPreference validate_routeshoot_pref = (ValidationPreference) findPreference(r.getString(R.string.pref_key_validate_routeshoot));
    						// Only the exact reply "OK" counts as valid; any other string,
    						// including an error text, gives INVALID.
    						validate_routeshoot_pref.setState(requestReturnString.equals("OK") ? ValidationPreference.State.OK : ValidationPreference.State.INVALID);

    						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
    						
    						// If credentials are validated then place enterprise values in shared preferences.
    						if (requestReturnString.equals("OK")) {
    							// The enterprise flag is true only for a valid login on a
    							// commercial build; every other outcome stores false.
    							if (Config.isCommercial()) {
    								// Update the prefs with enterprise values
    		    					prefs
    									.edit()
    									.putBoolean(
    											MainActivity.Context.getResources().getString(R.string.pref_key_enterprise),
    											true).commit();

								} else {
									// Update the prefs with consumer values
									prefs.edit()
											.putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_enterprise), false)
											.commit();
								}
							} else {
								// Update the prefs with consumer values
								prefs
										.edit()
										.putBoolean(
												MainActivity.Context.getResources()
														.getString(R.string.pref_key_enterprise),
												false).commit();
							}
    					}
	    			});
    		// Credentials come from Config rather than from the preference fields on screen.
    		rt.execute(null,Config.getPortalID(),Config.getUsernameRSHex(),Config.getPasswordRSHex());
    	}
    }
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Set map type summary in settings window
		if (key.equals(this.getResources().getString(R.string.pref_key_map_type))) {
			ListPreference mapTypePref = (ListPreference) findPreference(key);
			int mapTypeIndex = mapTypePref.findIndexOfValue(mapTypePref.getValue());
			// Unlike onCreate there is no -1 guard here, so the value must match one of the
			// entries.
			mapTypePref.setSummary(mapTypePref.getEntries()[mapTypeIndex]);
 
			// Set HUD colour summary in settings window
		} else if (key.equals(this.getResources()
				.getString(R.string.pref_key_hud_colour))) {
			Preference hudColourPref = findPreference(key);
			String hudColourSummary = prefs.getString(key, this.getResources().getString(R.string.pref_default_hud_colour));
			hudColourPref.setSummary(hudColourSummary);
			
			// Set speed units summary in settings window
		} else if (key.equals(this.getResources().getString(R.string.pref_key_speed_units))) {
			Preference speedUnitsPref = findPreference(key);
			String speedUnitsSummary = prefs.getString(key, this.getResources().getString(R.string.pref_default_speed_units));
			speedUnitsPref.setSummary(speedUnitsSummary);

			// Set routeshoot user id or password
		} else if (key.equals(this.getResources().getString(R.string.pref_key_routeshoot_userid))
				|| key.equals(this.getResources().getString(R.string.pref_key_routeshoot_password))) {
			Preference pref = findPreference(key);
			String routeshootString = prefs.getString(key, "");
			// Credentials changed, so the previous validation no longer holds
			if (key.equals(this.getResources().getString(R.string.pref_key_routeshoot_userid)))
				pref.setSummary(routeshootString.length() == 0 ? this.getResources().getString(R.string.setting_not_set) : routeshootString);
			else if (key.equals(this.getResources().getString(R.string.pref_key_routeshoot_password))) 
				pref.setSummary(routeshootString.length() == 0 ? this.getResources().getString(R.string.setting_not_set) : "");
			// Any change to the user id or password makes the last validation result stale, so the
			// state becomes DIRTY until validated again.
			ValidationPreference validate_routeshoot_pref = (ValidationPreference) findPreference(this.getResources().getString(R.string.pref_key_validate_routeshoot));
			validate_routeshoot_pref.setState(ValidationPreference.State.DIRTY);
			// If the commercial url changes then display the url
		} else if (key.equals(this.getResources().getString(R.string.pref_key_commercial_url))) {
			Preference pref = findPreference(key);
			String commercialUrlString = prefs.getString(key, "");
			pref.setSummary(commercialUrlString);
			
			// Set video quality summary in settings window
		} else if (key.equals(this.getResources().getString(R.string.pref_key_video_resolution))) {
			Preference videoResPref = findPreference(key);

			// Check entered resolution against prefs
			int valueIndex = ((ListPreference) videoResPref).findIndexOfValue(prefs.getString(key, this.getResources().getString(R.string.pref_default_video_resolution)));

			// No -1 guard: the stored or default resolution must be one of the entry values set in
			// onCreate.
			videoResPref.setSummary(((ListPreference) videoResPref).getEntries()[valueIndex]);

			// Set video storage location summary in settings window
		} else if (key.equals(this.getResources().getString(R.string.pref_key_video_location))) {
			Preference path = findPreference(key);

			// Check entered path against prefs
			int valueIndex = ((ListPreference) path).findIndexOfValue(prefs
					.getString(key, Config.defaultVideoLocation()));
			// No -1 guard: the path must be one of the entry values built from
			// Config.getMemoryPaths.
			path.setSummary(((ListPreference) path).getEntries()[valueIndex]);

			// Bluetooth setting changed
		} else if (key.equals(this.getResources().getString(R.string.pref_key_bluetooth))) {
			findPreference(key);
			if (prefs.getBoolean(
					this.getResources().getString(R.string.pref_key_bluetooth), false)) {
				// If the adapter is off the user is asked to enable it and no scan starts; the
				// request code is 3.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT);
				} else {
					Preference connectButton = findPreference(this
							.getResources().getString(
									R.string.pref_key_bluetooth_connect));
					// Always true here, since the outer branch already read the same key as true.
					if (prefs.getBoolean(key, false)) {
						connectButton.setEnabled(true);
						BluetoothLeService.startScan();
					} else {
						connectButton.setEnabled(false);
						BluetoothLeService.disconnect(Context);
					}
				}
			} else {
				findPreference(
						this.getResources().getString(R.string.pref_key_bluetooth_connect))
						.setEnabled(false);
				// Disconnect is only called while the adapter is on.
				if (mBluetoothAdapter.isEnabled())
					BluetoothLeService.disconnect(Context);
			}

			// Enable or disable the dash recording options
		} else if (key.equals(this.getResources()
				.getString(R.string.pref_key_loop_recording))) {
			if (prefs.getBoolean(
					this.getResources().getString(
							R.string.pref_key_loop_recording), false)) {
				findPreference(
						this.getResources().getString(
								R.string.pref_key_dash_record_time))
						.setEnabled(true);
				findPreference(
						this.getResources().getString(
								R.string.pref_key_dash_segment_time))
						.setEnabled(true);
			} else {
				findPreference(
						this.getResources().getString(
								R.string.pref_key_dash_record_time))
						.setEnabled(false);
				findPreference(
						this.getResources().getString(
								R.string.pref_key_dash_segment_time))
						.setEnabled(false);
			}

		} else if (key.equals(this.getResources()
				.getString(R.string.pref_key_dash_record_time))) {
			
		} else if (key.equals(this.getResources()
				.getString(R.string.pref_key_enterprise))) {
			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is registered only while the activity is in the foreground, matching the
		// registration in onResume.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * BluetoothManager needs a newer API level; callers reach this only when the LE feature is
	 * present.
	 */
	@SuppressLint("NewApi")
	public void bluetoothLE() {
		// Initializes Bluetooth adapter.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// Replaces the adapter set in onCreate with the one from the system BluetoothManager.
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	/**
	 * Sets up the available video resolutions and updates the summary with
	 * the current or default value.
	 */
	public void setVideoResolutions() {

		String videoMaxRes = this.getResources().getString(
				R.string.pref_key_video_resolution);
		Preference videoMaxResPref = findPreference(videoMaxRes);

		// Set the video profile options for honeycomb and newer.
		if (!Config.isApiPreHoneycomb()) {
			// Pre-honeycomb lists keep whatever entries were set in onCreate; only newer APIs
			// refresh from Config.
			ListPreference videoResList = (ListPreference) videoMaxResPref;
			videoResList.setEntryValues(Config
					.getAvailableVideoResolutionEntryValues());
			videoResList.setEntries(Config.getAvailableVideoResolutionEntries());
		}

		// Update summary to display current values or default values
		ListPreference videoResList = (ListPreference) videoMaxResPref;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int videoMaxResIndex = videoResList.findIndexOfValue(prefs.getString(videoMaxRes,
						getResources().getString(R.string.pref_default_video_resolution)));

		// Check that the returned index is valid and default if not
		if (videoMaxResIndex == -1)
			videoMaxResIndex = 0;

		CharSequence videoMaxResSummary = videoResList.getEntries()[videoMaxResIndex];
		videoMaxResPref.setSummary(videoMaxResSummary);

	}
}
