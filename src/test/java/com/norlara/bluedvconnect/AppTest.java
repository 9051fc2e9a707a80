/*
 * Robolectric tests that drive MainActivity through its tabs and widgets. They check the tab
 * screens, the version text, settings that are saved and applied, rejected frequencies, editing
 * favourites, and how the on/off switch behaves without the Bluetooth permission or with Bluetooth
 * off. Saved settings are checked through the static information fields, through saveConfig, and
 * by relaunching the activity.
 */
package com.norlara.bluedvconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.Radio;
import standin.Servers;

/** Jobs 1, 3, 4, 13 and 14: the screens, settings, favourites, info, and Bluetooth's state. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() throws InterruptedException {
        // JUnit runs this after every test, even one that fails, so a session left open by one
        // test is ended before the next.
        Session.end();
    }

    @Test
    public void opensOnTheStatusTabAndEachTabOpensItsScreen() {
        MainActivity app = Host.open().get();
        assertNotNull(app.findViewById(R.id.DSTARCall));
        // Each pair is a navigation item and a view found only on its screen; the last pair goes
        // back to the status tab, so returning to it is checked too.
        int[][] tabs = {{R.id.navigation_lastheard, R.id.lastHeardListView}, {R.id.navigation_right, R.id.callEditText},
                {R.id.navigation_favorites, R.id.favoritesListView}, {R.id.navigation_info, R.id.versionTextView},
                {R.id.navigation_left, R.id.DSTARCall}};
        for (int[] tab : tabs) {
            Screen.tab(app, tab[0]);
            assertNotNull(app.findViewById(tab[1]));
        }
    }

    @Test
    public void infoTabShowsTheVersion() {
        MainActivity app = Host.open().get();
        Screen.tab(app, R.id.navigation_info);
        // Expects the versionName of the build under test.
        assertEquals("1.0", Screen.text(app, R.id.versionTextView));
    }

    @Test
    public void savedSettingsComeBackAndAreApplied() throws Exception {
        MainActivity app = Host.open().get();
        // Paired before saving, so the saved btdevice must equal Radio.MAC.
        Radio.pair();
        Screen.tab(app, R.id.navigation_right);
        ((EditText) app.findViewById(R.id.callEditText)).setText("pa1xyz");
        ((EditText) app.findViewById(R.id.frequencyEditText)).setText("145500000");
        Screen.select(app, R.id.moduleSpinner, "C");
        ((CheckBox) app.findViewById(R.id.invertRXTXCheckBox)).setChecked(true);
        ((CheckBox) app.findViewById(R.id.APRSCheckBox)).setChecked(true);
        Screen.click(app, R.id.saveButton);

        // The call is upper-cased on save ("pa1xyz" becomes "PA1XYZ"), the frequency is stored as
        // an int and the module as a char.
        assertEquals("PA1XYZ", information.myDSTARCall);
        assertEquals(145500000, information.frequency);
        assertEquals('C', information.myDSTARCallModule);
        assertTrue(information.invertRXTX);
        assertTrue(information.aprs);
        assertEquals(Radio.MAC, information.btdevice);

        // A fresh launch, so the fields must be filled from storage rather than from the old
        // views.
        app = Host.launch().get();
        Screen.tab(app, R.id.navigation_right);
        assertEquals("PA1XYZ", Screen.text(app, R.id.callEditText));
        assertEquals("145500000", Screen.text(app, R.id.frequencyEditText));
        assertEquals("C", ((Spinner) app.findViewById(R.id.moduleSpinner)).getSelectedItem());
        assertTrue(((CheckBox) app.findViewById(R.id.invertRXTXCheckBox)).isChecked());
        assertTrue(((CheckBox) app.findViewById(R.id.APRSCheckBox)).isChecked());
    }

    @Test
    public void aFrequencyOutOfRangeOrNoNumberIsRefused() {
        MainActivity app = Host.open().get();
        Screen.tab(app, R.id.navigation_right);
        // The first value is a number outside the accepted range and the second is not a number;
        // both must show the toast and leave the stored frequency at 430000000.
        for (String wrong : new String[]{"100000000", "145.5 MHz"}) {
            ((EditText) app.findViewById(R.id.frequencyEditText)).setText(wrong);
            Screen.click(app, R.id.saveButton);
            assertTrue(ShadowToast.showedToast("Frequency incorrect!"));
            assertEquals(430000000, new saveConfig(app).getFrequency());
            // Reset so that the second round cannot pass on the first round's toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void favouritesAreAddedAndRemovedByLongPress() throws Exception {
        Servers.start();
        MainActivity app = Host.open().get();
        // The host lists arrive asynchronously from the servers started above, so the test waits
        // up to 10 s before picking reflectors.
        Host.waitFor("the host lists", () -> information.refHostList.contains("REF001"), 10000);
        Screen.tab(app, R.id.navigation_favorites);
        Screen.select(app, R.id.reflector_spinner, "XLX007");
        Screen.select(app, R.id.module_spinner, "C");
        Screen.click(app, R.id.addImageButton);
        Screen.select(app, R.id.protocol_spinner, "REF");
        Screen.select(app, R.id.reflector_spinner, "REF001");
        Screen.select(app, R.id.module_spinner, "A");
        Screen.click(app, R.id.addImageButton);
        // The first two entries exist before this test adds any; new entries are appended in the
        // order they were added.
        List<String> expected = Arrays.asList("XLX007 B", "XLX076 B", "XLX007 C", "REF001 A");
        assertEquals(expected, new saveConfig(app).getFavorites());

        ListView list = app.findViewById(R.id.favoritesListView);
        // A long press at position 2 ("XLX007 C") must remove the entry from both storage and the
        // list's adapter.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        assertEquals(Arrays.asList("XLX007 B", "XLX076 B", "REF001 A"), new saveConfig(app).getFavorites());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void withoutThePermissionTheSwitchIsDisabledAndThePermissionAskedFor() {
        // With Bluetooth on but no permission granted, the requested permission must be
        // BLUETOOTH_CONNECT, which permissions() chooses only on API 31 or newer.
        Host.bluetooth(true);
        MainActivity app = Host.launch().get();
        assertFalse(Screen.enabled(app, R.id.onoffSwitch));
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void withBluetoothOffTheSwitchIsDisabledAndHinted() {
        Host.bluetooth(false);
        // The permission is granted, so Bluetooth being off is the only reason left for the switch
        // to be disabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity app = Host.launch().get();
        assertFalse(Screen.enabled(app, R.id.onoffSwitch));
        assertEquals(app.getString(R.string.bluetooth_is_off), ShadowToast.getTextOfLatestToast());
    }
}
