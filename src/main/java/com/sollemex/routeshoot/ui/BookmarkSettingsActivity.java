/*
 * Shows six bookmark setting rows under one master toggle, loading each row's title and enabled
 * flag from the default shared preferences and writing them back when the activity stops. onCreate
 * binds the rows, opens preferences through MainActivity.Context and fills the rows. It then wires
 * the master CheckedTextView, whose stored flag both checks it and enables or disables all six
 * rows. The master flag is committed on each click, while row values are saved only in onStop.
 */
package com.sollemex.routeshoot.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckedTextView;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.custom.BookmarkSettingsView;

public class BookmarkSettingsActivity extends Activity {
	private CheckedTextView enableBookmarks;
	private BookmarkSettingsView bmSettings1;
	private BookmarkSettingsView bmSettings2;
	private BookmarkSettingsView bmSettings3;
	private BookmarkSettingsView bmSettings4;
	private BookmarkSettingsView bmSettings5;
	private BookmarkSettingsView bmSettings6;
	/**
	 * Holds the three linear bookmark drawables that rows 2, 5 and 6 share through setImageArray;
	 * it is filled before populateSettings reads it.
	 */
	private int[] linearBmIcons;
	
	/**
	 * Default shared preferences, assigned in onCreate before populateSettings, the click handler
	 * or saveSettings use it.
	 */
	SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		linearBmIcons = new int[3];
		linearBmIcons[0] = R.drawable.btn_linear_bookmark;
		linearBmIcons[1] = R.drawable.btn_linear_bookmark_2;
		linearBmIcons[2] = R.drawable.btn_linear_bookmark_3;
		setContentView(R.layout.activity_bookmark_settings);
		// The rows must be bound before populateSettings and enableAll touch them, otherwise those
		// calls hit null fields.
		assignBookmarkSettings();
		preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.Context);
		populateSettings();
		enableBookmarks = (CheckedTextView)findViewById(R.id.cbBookmarks);
		enableBookmarks.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // CheckedTextView does not flip its own state on click, so the handler toggles it,
		        // applies the new state to every row and commits it under the bookmarks key at
		        // once.
		        enableBookmarks.setChecked(!enableBookmarks.isChecked());
		        enableAll(enableBookmarks.isChecked());
		        preferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_bookmarks), enableBookmarks.isChecked()).commit();
		   }
		});
		
		//Binding enable checkbox with available data
		if(preferences.getBoolean(getResources().getString(R.string.pref_key_bookmarks), false))
		{
			// A missing bookmarks key reads as false, so on a first run the toggle starts
			// unchecked and all six rows are disabled.
			enableBookmarks.setChecked(true);
			enableAll(true);
		}
		else
		{
			enableBookmarks.setChecked(false);
			enableAll(false);
		}
	}
	
	/**
	 * Returning true lets the inflated menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bookmark_settings, menu);
		return true;
	}
	
	/**
	 * Row edits live only in the views until this save, so leaving the screen by any route that
	 * reaches onStop stores them.
	 */
	@Override
	public void onStop() {
		super.onStop();
		saveSettings();
	}

	/**
	 * Applies the master toggle to all six rows through their enable method; populateSettings sets
	 * each row's stored flag with setEnabled instead.
	 */
	private void enableAll(boolean status)
	{
		bmSettings1.enable(status);
		bmSettings2.enable(status);
		bmSettings3.enable(status);
		bmSettings4.enable(status);
		bmSettings5.enable(status);
		bmSettings6.enable(status);
	}
	
	private void assignBookmarkSettings()
	{
		bmSettings1 = (BookmarkSettingsView)findViewById(R.id.bookmarkSettings1);
		bmSettings2 = (BookmarkSettingsView)findViewById(R.id.bookmarkSettings2);
		bmSettings3 = (BookmarkSettingsView)findViewById(R.id.bookmarkSettings3);
		bmSettings4 = (BookmarkSettingsView)findViewById(R.id.bookmarkSettings4);
		bmSettings5 = (BookmarkSettingsView)findViewById(R.id.bookmarkSettings5);
		bmSettings6 = (BookmarkSettingsView)findViewById(R.id.bookmarkSettings6);
	}
	
	/**
	 * Row n reads the keys pref_key_bookmark_n_title and pref_key_bookmark_n_enabled. An absent
	 * title falls back to its literal default, such as PointBM1 for row 1 or LinearBM2 for row 5,
	 * and an absent flag falls back to false. Rows 2, 5 and 6 get the linear icon array before
	 * their single icon; rows 1, 3 and 4 get a point icon only.
	 */
	private void populateSettings()
	{
		bmSettings1.setTitle(preferences.getString(getResources().getString(R.string.pref_key_bookmark_1_title), "PointBM1"));
		bmSettings1.setEnabled(preferences.getBoolean(getResources().getString(R.string.pref_key_bookmark_1_enabled), false));
		bmSettings1.setIcon(R.drawable.bm1);
		
		bmSettings2.setImageArray(linearBmIcons);
		bmSettings2.setTitle(preferences.getString(getResources().getString(R.string.pref_key_bookmark_2_title), "LinearBM1"));
		bmSettings2.setEnabled(preferences.getBoolean(getResources().getString(R.string.pref_key_bookmark_2_enabled), false));
		bmSettings2.setIcon(R.drawable.btn_linear_bookmark);
		
		bmSettings3.setTitle(preferences.getString(getResources().getString(R.string.pref_key_bookmark_3_title), "PointBM2"));
		bmSettings3.setEnabled(preferences.getBoolean(getResources().getString(R.string.pref_key_bookmark_3_enabled), false));
		bmSettings3.setIcon(R.drawable.bm2);
		
		bmSettings4.setTitle(preferences.getString(getResources().getString(R.string.pref_key_bookmark_4_title), "PointBM3"));
		bmSettings4.setEnabled(preferences.getBoolean(getResources().getString(R.string.pref_key_bookmark_4_enabled), false));
		bmSettings4.setIcon(R.drawable.bm3);
		
		bmSettings5.setImageArray(linearBmIcons);
		bmSettings5.setTitle(preferences.getString(getResources().getString(R.string.pref_key_bookmark_5_title), "LinearBM2"));
		bmSettings5.setEnabled(preferences.getBoolean(getResources().getString(R.string.pref_key_bookmark_5_enabled), false));
		bmSettings5.setIcon(R.drawable.btn_linear_bookmark_2);
		
		bmSettings6.setImageArray(linearBmIcons);
		bmSettings6.setTitle(preferences.getString(getResources().getString(R.string.pref_key_bookmark_6_title), "LinearBM3"));
		bmSettings6.setEnabled(preferences.getBoolean(getResources().getString(R.string.pref_key_bookmark_6_enabled), false));
		bmSettings6.setIcon(R.drawable.btn_linear_bookmark_3);
	}
	
	/**
	 * Writes each row's enabled flag and title under the same keys populateSettings reads, so a
	 * title shown as its default is stored explicitly after the first stop. Each put is committed
	 * separately, giving twelve synchronous commits per stop.
	 */
	private void saveSettings()
	{
		preferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_1_enabled), bmSettings1.isEnabled()).commit();
		preferences.edit().putString(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_1_title), bmSettings1.getTitle()).commit();
		
		preferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_2_enabled), bmSettings2.isEnabled()).commit();
		preferences.edit().putString(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_2_title), bmSettings2.getTitle()).commit();
		
		preferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_3_enabled), bmSettings3.isEnabled()).commit();
		preferences.edit().putString(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_3_title), bmSettings3.getTitle()).commit();
		
		preferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_4_enabled), bmSettings4.isEnabled()).commit();
		preferences.edit().putString(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_4_title), bmSettings4.getTitle()).commit();
		
		preferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_5_enabled), bmSettings5.isEnabled()).commit();
		preferences.edit().putString(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_5_title), bmSettings5.getTitle()).commit();
		
		preferences.edit().putBoolean(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_6_enabled), bmSettings6.isEnabled()).commit();
		preferences.edit().putString(MainActivity.Context.getResources().getString(R.string.pref_key_bookmark_6_title), bmSettings6.getTitle()).commit();
	}
	
}
