/*
 * Checks the account validate preference in SettingsActivity against one Portal started for the
 * class with "rider"/"pässword". Before each test, MainScreen.open() prepares the app, the portal
 * log is cleared, and the portal host and user "rider" are stored under keys resolved from string
 * resources. The preference's private mState is read by reflection and compared by its string
 * form: "OK", "INVALID" or "DIRTY". Results that need the portal are waited for with Portal.await.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.preference.ValidationPreference;
import device.Portal;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings → validate the portal account (SOAP ValidateUserRS against the portal stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ValidateAccountTest {

    private static Portal portal;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = Portal.start("rider", "pässword");
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    @Before
    public void setUp() throws Exception {
        MainScreen.open();
        portal.log.clear();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(key(R.string.pref_key_commercial_url), portal.host())
                .putString(key(R.string.pref_key_routeshoot_userid), "rider").commit();
    }

    /**
     * Keys are resolved from string resources, not written as literals.
     */
    private static String key(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String state(SettingsActivity settings) {
        // Reads mState from the validate preference and compares it by toString.
        return ReflectionHelpers.getField(settings.findPreference(key(R.string.pref_key_validate_routeshoot)), "mState")
                .toString();
    }

    private static void validate(SettingsActivity settings) {
        Preference validate = settings.findPreference(key(R.string.pref_key_validate_routeshoot));
        // Calls the click listener directly instead of clicking a view in the list.
        validate.getOnPreferenceClickListener().onPreferenceClick(validate);
    }

    @Test
    public void rightAccountValidatesOkAndStoresEnterpriseFlag() throws Exception {
        prefs.edit().putString(key(R.string.pref_key_routeshoot_password), "pässword").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        validate(settings);
        Portal.await(() -> state(settings).equals("OK"));

        // The default is false, so this passes only if a true value was stored after OK.
        assertTrue(prefs.getBoolean(key(R.string.pref_key_enterprise), false));
        assertTrue(portal.log.contains("ValidateUserRS OK"));
    }

    @Test
    public void wrongPasswordIsInvalidAndEditingMakesItDirty() throws Exception {
        prefs.edit().putString(key(R.string.pref_key_routeshoot_password), "guess").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        validate(settings);
        Portal.await(() -> state(settings).equals("INVALID"));
        assertTrue(portal.log.contains("ValidateUserRS Invalid user name or password"));
        // The default is true, so this passes only if false was actually stored after the refusal.
        assertFalse(prefs.getBoolean(key(R.string.pref_key_enterprise), true));

        ((EditTextPreference) settings.findPreference(key(R.string.pref_key_routeshoot_password))).setText("pässword");
        // Changing the password or user ID after a result moves the state to DIRTY.
        assertEquals("DIRTY", state(settings));
        ((EditTextPreference) settings.findPreference(key(R.string.pref_key_routeshoot_userid))).setText("other");
        assertEquals("DIRTY", state(settings));
    }

    @Test
    public void summariesNeverShowThePasswordAndNoNetworkAlerts() {
        // No password is stored in this test, so its summary reads setting_not_set and the state
        // starts INVALID.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference user = settings.findPreference(key(R.string.pref_key_routeshoot_userid));
        Preference password = settings.findPreference(key(R.string.pref_key_routeshoot_password));
        String notSet = settings.getString(R.string.setting_not_set);
        assertEquals("rider", user.getSummary().toString());
        assertEquals(notSet, password.getSummary().toString());
        assertEquals("INVALID", state(settings));

        ((EditTextPreference) password).setText("pässword");
        ((EditTextPreference) user).setText("");
        // After a password is set, its summary must not contain it; clearing the user ID to ""
        // makes its summary setting_not_set.
        assertFalse(String.valueOf(password.getSummary()).contains("pässword"));
        assertEquals(notSet, user.getSummary().toString());

        // With no active network, validate shows network_unavailable and sends nothing, so the
        // portal log stays empty.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        validate(settings);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.network_unavailable), shadowOf(alert).getMessage().toString());
        assertTrue(portal.log.isEmpty());
    }
}
