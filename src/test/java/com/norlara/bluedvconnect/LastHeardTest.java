/*
 * Tests the last-heard list: tapping an entry looks its call up through the local radioid.net
 * server and shows its details, or a toast for an unknown call, and the list keeps only the ten
 * newest calls with the newest first.
 */
package com.norlara.bluedvconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Servers;

/** Job 9: a heard call is looked up at radioid.net. */
@RunWith(RobolectricTestRunner.class)
public class LastHeardTest {

    @After
    public void tearDown() throws InterruptedException {
        Session.end();
    }

    @Test
    public void tappingAHeardCallShowsItsDetailsOrThatItIsUnknown() throws Exception {
        Servers.start();
        // Cleared first, so only the two calls added here are in the list.
        lastheard.getList().clear();
        // Calls are padded to eight characters; the details screen shows them trimmed ("N0CALL").
        lastheard.add("N0CALL  ");
        lastheard.add("NOBODY  ");
        MainActivity app = Host.open().get();
        Screen.tab(app, R.id.navigation_lastheard);
        ListView list = app.findViewById(R.id.lastHeardListView);
        assertEquals(2, list.getCount());

        // Position 1 holds N0CALL, because "NOBODY" was added last and sits at position 0.
        list.performItemClick(null, 1, 1);
        Host.waitFor("the details", () -> Screen.text(app, R.id.callTextView).equals("N0CALL"), 10000);
        assertEquals("Alex", Screen.text(app, R.id.nameTextView));
        assertEquals("Springfield", Screen.text(app, R.id.cityTextView));
        assertEquals("Oregon", Screen.text(app, R.id.stateTextView));
        assertEquals("United States", Screen.text(app, R.id.countryTextView));

        list.performItemClick(null, 0, 0);
        // An unknown call leaves the previous details on screen, as the next two checks show.
        Host.waitFor("the answer", () -> ShadowToast.showedToast("User not found at radioid.net"), 10000);
        assertEquals("N0CALL", Screen.text(app, R.id.callTextView));
        assertEquals("Alex", Screen.text(app, R.id.nameTextView));
    }

    @Test
    public void theListKeepsTheTenNewestCallsNewestFirst() {
        // Adding 11 calls pushes out the oldest one, so CALL11 comes first and CALL1 is gone.
        for (int i = 1; i <= 11; i++) {
            lastheard.add("CALL" + i);
        }
        assertEquals(10, lastheard.getList().size());
        assertEquals("CALL11", lastheard.getList().get(0));
        assertFalse(lastheard.getList().contains("CALL1"));
    }
}
