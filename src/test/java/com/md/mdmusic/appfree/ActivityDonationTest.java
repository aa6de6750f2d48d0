/*
 * Drives the donation screen under Robolectric against the billing service class, whose static
 * owned set decides which products the inventory query reports as bought. Each opening idles the
 * main looper before any check, because IabHelper posts its setup and query callbacks there. The
 * set is emptied after every test, so a product marked as owned in one test never leaks into the
 * next.
 */
package com.md.mdmusic.appfree;

import android.os.Looper;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the donation screen sets up billing, shows the store's prices and gets refused purchases. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDonationTest {

    /** The products the store stand-in counts as owned: its private set, which only a test fills. */
    private static Set<String> owned() {
        // Read by reflection because the field is private; the object returned is the set itself,
        // so adding to it changes what later queries report.
        return ReflectionHelpers.getStaticField(InAppBillingService.class, "owned");
    }

    @After
    public void unpaid() {
        owned().clear();
    }

    private static ActivityDonation open() {
        ActivityDonation a = Robolectric.setupActivity(ActivityDonation.class);
        // Without this idle the posted setup and inventory callbacks would not have run, and the
        // buttons would not yet show the store's prices.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLog_ActivityDonation"))
            if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void unpaidStoreRefusesAndOwnedProductIsDisabled() {
        ActivityDonation a = open();
        Button b1 = a.findViewById(R.id.btn_donate1), b3 = a.findViewById(R.id.btn_donate3),
                b5 = a.findViewById(R.id.btn_donate5);
        String donate = a.getString(R.string.donate);
        assertTrue(logged("In-app Billing is set up OK"));
        assertEquals(donate + " $1.00", b1.getText().toString());
        assertEquals(donate + " $3.00", b3.getText().toString());
        assertEquals(donate + " $5.00", b5.getText().toString());
        assertTrue(b1.isEnabled() && b3.isEnabled() && b5.isEnabled());

        b3.performClick();
        // The test expects the buy request for an unowned product to be refused, so the listener
        // logs an error and the button stays usable.
        assertTrue(logged("Error purchasing"));
        assertTrue(b3.isEnabled());
        a.findViewById(R.id.btn_cancel).performClick();
        assertTrue(a.isFinishing());

        // Owning donate_mdmusic_3 before a fresh opening makes the inventory list it, so only that
        // product's button is disabled while the other two stay enabled.
        owned().add("donate_mdmusic_3");
        ActivityDonation paid = open();
        assertFalse(paid.findViewById(R.id.btn_donate3).isEnabled());
        assertTrue(paid.findViewById(R.id.btn_donate1).isEnabled());
        assertTrue(paid.findViewById(R.id.btn_donate5).isEnabled());
    }
}
