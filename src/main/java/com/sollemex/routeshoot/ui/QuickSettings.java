/*
 * Presents a camera quick-settings list whose top level offers Flash, Focus, Exposure and More...,
 * filtered by device support. Tapping one swaps the same ListView's adapter for a single-choice
 * sub-list. A single click listener serves both levels by matching item text. Top-level items set
 * option and top and check the current mode, while sub-list items apply a mode through
 * MainActivity's static camera methods and then finish. Manual exposure replaces the layout with a
 * vertical seek bar over the supported exposure values, and onBackPressed steps back one level at
 * a time.
 */
package com.sollemex.routeshoot.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.ui.custom.VerticalSeekBar;
import com.sollemex.routeshoot.util.Alerts;

import java.util.ArrayList;
import java.util.List;

public class QuickSettings extends Activity {
	private ListView qSettingsList;
	private ArrayAdapter<String> adapter;
	public String[] settingsList;
	/**
	 * True while the top-level list is shown; onBackPressed reads it to choose between closing the
	 * activity and returning to the top list.
	 */
	private boolean top = true;
	/**
	 * True while the exposure_picker layout has replaced the list layout.
	 */
	private boolean pickExposure = false;
	public Context context;
	public VerticalSeekBar vSBarExposure;
	/**
	 * Kept in a field so onBackPressed can attach it to the new ListView created after the picker
	 * layout is swapped out.
	 */
	public OnItemClickListener listListener;
	/**
	 * Stores the chosen sub-menu: the "Off", "Auto" and "Manual" handlers switch on 0 for Flash,
	 * 1 for Focus and 2 for Exposure, whichever items createQuickSettingsList(0) lists.
	 */
	private int option;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // setFinishOnTouchOutside exists only from Honeycomb on and closes the activity when the
	    // user taps outside its window; both branches load the same layout.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	       setContentView(R.layout.quick_settings);
	       setFinishOnTouchOutside(true);
	    } else {
	    	setContentView(R.layout.quick_settings);
	    }
		settingsList = getResources().getStringArray(R.array.list_quick_settings);
		qSettingsList = (ListView)findViewById(R.id.lstQuickSettings);
		// The top list uses the plain item layout with no check marks; sub-lists switch to the
		// single-choice layout.
		adapter  = new ArrayAdapter<String>(MainActivity.Context, android.R.layout.simple_list_item_1, createQuickSettingsList(0));
		qSettingsList.setAdapter(adapter);
		// Kept so the item listener can reach this activity as a Context.
		context = this;
		listListener = new OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				String item = adapter.getItem(position);
				// Looked up on every click, but only the Exposure branch uses it.
				Button exposureBtn = (Button)findViewById(R.id.manualExposureBtn);
				if (item.equals("Flash"))
				{
					// Without flash hardware an alert is shown and the list stays at the top
					// level, leaving option and top unchanged.
					if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						option = 0;
						top = false;
						adapter = new ArrayAdapter<String>(MainActivity.Context,android.R.layout.simple_list_item_single_choice,getResources().getStringArray(R.array.list_flash));
						qSettingsList.setAdapter(adapter);
						String flashMode = MainActivity.getFlashMode();
						// Torch mode is shown as On, and other modes are matched against the row
						// text ignoring case. If no row matches, index stays 0 and the first row
						// is checked.
						flashMode = flashMode.equals(android.hardware.Camera.Parameters.FLASH_MODE_TORCH) ? "On" : flashMode;
						int index = 0;
						for (int i = 0; i < adapter.getCount(); i++)
							if(adapter.getItem(i).equalsIgnoreCase(flashMode))
								index = i;
						qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						qSettingsList.setItemChecked(index, true);
						qSettingsList.setSelection(index);
					} else { 
						Alerts.showAlertDialog(context, R.string.error_no_flash);
					}
				}
				else if (item.equals("Focus")){
					option = 1;
					top = false;
					adapter = new ArrayAdapter<String>(MainActivity.Context,android.R.layout.simple_list_item_single_choice, createQuickSettingsList(1));
					qSettingsList.setAdapter(adapter);
					String focusMode = MainActivity.getFocusMode();
					// Continuous picture and EDOF both map to On and auto maps to Manual, so
					// FOCUS_MODE_AUTO checks the Manual row that createQuickSettingsList(1) adds
					// when touch focus is supported. Because that list never contains On, a mode
					// mapped to On matches nothing and leaves index at 0.
					focusMode = focusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ? "On" : focusMode;
					focusMode = focusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF) ? "On" : focusMode;
					focusMode = focusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) ? "Manual" : focusMode;
					int index = 0;
					for (int i = 0; i < adapter.getCount(); i++)
						if(adapter.getItem(i).equalsIgnoreCase(focusMode))
							index = i;
					qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					qSettingsList.setItemChecked(index, true);
					qSettingsList.setSelection(index);
				}
				else if (item.equals("Exposure")){
					option = 2;
					top = false;
					adapter = new ArrayAdapter<String>(MainActivity.Context,android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.list_exposure));
					// The adapter that is shown comes from createQuickSettingsList(2), which lists
					// Auto, plus Manual when exposure lock is supported on Ice Cream Sandwich or
					// later.
					adapter = new ArrayAdapter<String>(MainActivity.Context,android.R.layout.simple_list_item_single_choice, createQuickSettingsList(2));
					qSettingsList.setAdapter(adapter);
					String exposureMode = MainActivity.getExposureMode();
					// Exposure rows are compared case-sensitively with getExposureMode, whereas
					// the flash and focus rows are compared ignoring case.
					int index = 0;
					for (int i = 0; i < adapter.getCount(); i++)
						if(adapter.getItem(i).equals(exposureMode))
							index = i;
					qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					qSettingsList.setItemChecked(index, true);
					qSettingsList.setSelection(index);
					
					// Shows the manual exposure button and the current level; onBackPressed hides
					// both again when it returns to the top level.
					exposureBtn.setVisibility(View.VISIBLE);
					TextView exposureTxt = (TextView)findViewById(R.id.txtExposure);
					exposureTxt.setVisibility(View.VISIBLE);
					exposureTxt.setText(Integer.toString(MainActivity.getExposureLevel()));
				}
				else if (item.equals("On"))
				{
					// None of the lists built by createQuickSettingsList contains On, so this
					// branch sets flash on without consulting option.
					MainActivity.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_ON);
					finish();
				}
				else if (item.equals("Off"))
				{
					// With option 0 Off turns flash off, with 1 it selects auto focus, and with 2
					// it locks exposure. Any other value matches no case and leaves the activity
					// open.
					switch(option){
					case 0:
						MainActivity.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
						finish();
						break;
					case 1:
						MainActivity.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
						MainActivity.getSupportedFocus();
						finish();
						break;
					case 2:
						MainActivity.setExposureLock(true);
						finish();
						break;
					}
				}
				else if (item.equals("Auto"))
				{
					// Focus Auto prefers continuous video and then EDOF, the same order
					// createQuickSettingsList(1) checks before offering Auto. Otherwise an alert
					// is raised on MainActivity.Context just before this activity finishes.
					// Exposure Auto releases the exposure lock.
					switch(option){
					case 1:
						List<String> supported = MainActivity.getSupportedFocus();
						if(supported.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
							MainActivity.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						else if (supported.contains(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF))
							MainActivity.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF);
						else
							Alerts.showAlertDialog(MainActivity.Context, R.string.error_no_focus);
						finish();
						break;
					case 2:
						MainActivity.setExposureLock(false);
						finish();
						break;
					}
				}
				else if (item.equals("Infinity"))
				{
					MainActivity.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY);
					finish();
				}
				else if (item.equals("Manual"))
				{
					// Manual focus stores FOCUS_MODE_AUTO, the mode the Focus list displays as
					// Manual. Manual exposure only takes the lock here; the level itself is set in
					// onClickManualExposure.
					switch(option){
					case 1:
						MainActivity.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);
						finish();
						break;
					case 2:
						MainActivity.setExposureLock(true);
						finish();
						break;
					}
				}
				else if (item.equals("More..."))
				{
					// finish only marks the activity to close, so the rest of this handler still
					// runs and the settings screen starts as this one closes.
					finish();
					Intent intent = new Intent(MainActivity.Context, SettingsActivity.class);
					startActivity(intent);
				}
			}
		};
		qSettingsList.setOnItemClickListener(listListener);
	}
	
	public void onClickManualExposure(View v)
	{
		// Replacing the whole layout removes qSettingsList and its listener from view until
		// onBackPressed rebuilds them.
		setContentView(R.layout.exposure_picker);
		vSBarExposure = (VerticalSeekBar)findViewById(R.id.exposure_bar);
		pickExposure = true;
		final TextView sliderText = (TextView)findViewById(R.id.txt_exposure);
		int exposureVal = MainActivity.getExposureLevel();
		final String[] values = MainActivity.getSupportedExposureValues();
		// Bar positions index into the values array. For example, values {-2,-1,0,1,2} give a max
		// of 4, and a current level of 0 sets progress to 2. If no value equals the current level,
		// the bar keeps its starting position. Each value must parse as an int or parseInt throws.
		vSBarExposure.setMax(values.length - 1);
		for (int i = 0; i < values.length; i++)
			if (exposureVal == Integer.parseInt(values[i]))
				vSBarExposure.setProgress(i);
		
		sliderText.setText(values[vSBarExposure.getProgress()]);
		
		vSBarExposure.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.i("exposure","finish");
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.i("exposure 1","start");
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every move applies its level at once rather than on release; the start and stop
				// callbacks only log. The last else pairs with the device and focus check, so
				// other cases set the level directly.
				sliderText.setText(values[progress]);
				//On Nexus 5 or with auto focus, a held exposure lock is released while the level changes
				if (Build.MODEL.equals("Nexus 5") || MainActivity.getFocusMode().equals(Parameters.FOCUS_MODE_AUTO))
					if (MainActivity.getExposureLock()){
						MainActivity.setExposureLock(false);
						MainActivity.setExposureLevel(Integer.parseInt(values[progress]));
						// Taking the lock again after setting the level leaves exposure locked, as
						// it was before the move.
						MainActivity.setExposureLock(true);
					} else{
						MainActivity.setExposureLevel(Integer.parseInt(values[progress]));
					}
				else
					MainActivity.setExposureLevel(Integer.parseInt(values[progress]));
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// From the top list back closes the activity; from the picker it rebuilds the exposure
		// sub-list; from any other sub-list it restores the top list.
		if (top)
			finish();
		else
			if (pickExposure){
				// top stays false here, so a second back press returns to the top list instead of
				// closing.
				pickExposure = false;
				// The picker layout replaced every view, so the list must be found again and given
				// the listener and adapter before it can respond.
				setContentView(R.layout.quick_settings);
				qSettingsList = (ListView)findViewById(R.id.lstQuickSettings);
				Button exposureBtn = (Button)findViewById(R.id.manualExposureBtn);
				qSettingsList.setOnItemClickListener(listListener);
				adapter = new ArrayAdapter<String>(MainActivity.Context,android.R.layout.simple_list_item_single_choice, createQuickSettingsList(2));
				qSettingsList.setAdapter(adapter);
				String exposureMode = MainActivity.getExposureMode();
				int index = 0;
				for (int i = 0; i < adapter.getCount(); i++)
					if(adapter.getItem(i).equals(exposureMode))
						index = i;
				qSettingsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				qSettingsList.setItemChecked(index, true);
				qSettingsList.setSelection(index);
				
				exposureBtn.setVisibility(View.VISIBLE);
				TextView exposureTxt = (TextView)findViewById(R.id.txtExposure);
				exposureTxt.setVisibility(View.VISIBLE);
				exposureTxt.setText(Integer.toString(MainActivity.getExposureLevel()));
			}
			else{
				// The top list returns to the plain layout with no choice mode, and the exposure
				// button and text are hidden because only the Exposure branch shows them.
				adapter = new ArrayAdapter<String>(MainActivity.Context, android.R.layout.simple_list_item_1, createQuickSettingsList(0));
				qSettingsList.setAdapter(adapter);
				qSettingsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
				top = true;
				((Button)findViewById(R.id.manualExposureBtn)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txtExposure)).setVisibility(View.GONE);
			}
	}
	
	/**
	 * Type 0 builds the top menu, 1 the focus choices and 2 the exposure choices; any other type
	 * returns an empty array. For example, a device with no flash and only one focus mode gets a
	 * top menu of just Exposure and More....
	 */
	public String[] createQuickSettingsList(int type){
		List<String> list = new ArrayList<String>();
		switch(type)
		{
			case 0:
				if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
					list.add("Flash");
				// Focus is offered only with autofocus hardware and more than one supported mode,
				// since a single mode leaves nothing to choose.
				if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && MainActivity.getSupportedFocus().size() > 1)
					list.add("Focus");
				list.add("Exposure");
				list.add("More...");
				break;
			case 1:
				List<String>supported_modes = MainActivity.getSupportedFocus();
				// Auto is added once whether continuous video, EDOF or both are supported; the
				// Auto handler chooses between them in the same order.
				if(supported_modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					list.add("Auto");
				else if (supported_modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF))
					list.add("Auto");
				if(supported_modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY))
					list.add("Infinity");
				// Touch focus and exposure lock are checked only on Ice Cream Sandwich or later,
				// so older devices never see a Manual item.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					if(MainActivity.isTouchToFocusSupported())
						list.add("Manual");
				}
				break;
			case 2:
				list.add("Auto");
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					if(MainActivity.isExposureLockSupported())
						list.add("Manual");
				}
				break;
		}
		return list.toArray(new String[list.size()]);
	}
	
}
