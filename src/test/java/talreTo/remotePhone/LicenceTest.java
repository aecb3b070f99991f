/*
 * Drives the licence screen, the purchase-link path and the trial limit through Robolectric, where
 * every licence request ends in the same network failure. Preferences and RemotePhone keep licence
 * state in static fields, which setUp resets before each test. awaitResult turns the main looper
 * until a request settles. Outcomes are read from those fields, from PreferenceLicenseStore and
 * from the latest AlertDialog.
 */
package talreTo.remotePhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.licensing.LicenseStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence screen, the licence check (the licence server can't be reached) and the trial gate. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        PhoneHost.setUp();
        context = RuntimeEnvironment.getApplication();
        // Static fields outlive a test, so without these resets one test's licence outcome would
        // carry into the next.
        Preferences.licenseAllowedState = 0;
        Preferences.licenseNetworkState = 0;
        Preferences.licenseKeyState = -1;
        Preferences.errorCode = 0;
        Preferences.licenseStatus = 100L;
        RemotePhone.licenceCheckPending = false;
    }

    /** Runs the main looper until the pending licence request has its result. */
    private static void awaitResult() throws InterruptedException {
        // Allows 60 s for the request to give up. Each pass sleeps 10 ms for background work, then
        // runs what that work posted to the main looper; state 0, or 4 and above, counts as not
        // settled.
        long end = System.currentTimeMillis() + 60000;
        do {
            assertTrue("no licence result", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (Preferences.licenseAllowedState == 0 || Preferences.licenseAllowedState >= 4);
    }

    private static String text(ShowKeyLicenceState screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void openingVerifiesAndEndsInTheNetworkError() throws Exception {
        // create() alone is enough to launch the check, and the status text reads loading until a
        // result arrives.
        ShowKeyLicenceState screen = Robolectric.buildActivity(ShowKeyLicenceState.class).create().get();
        assertEquals("Status: loading...", text(screen, R.id.textViewKeyStatus));
        assertEquals(0, Preferences.licenseAllowedState);
        awaitResult();
        assertEquals(3, Preferences.licenseAllowedState);
        assertEquals(1, Preferences.licenseNetworkState);
        assertEquals(257, Preferences.errorCode);
        // With nothing back from the server, the stored action stays Verify and no certificate is
        // saved.
        assertEquals(LicenseStore.LicenseAction.Verify, new PreferenceLicenseStore(context).getAction());
        assertNull(new PreferenceLicenseStore(context).getCertificate());
        // Verify shows no dialog; the screen offers to enter or buy a key.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonBuyKey).getVisibility());
    }

    @Test
    public void keyEntryFormatsAndActivatingEndsRefused() throws Exception {
        ShowKeyLicenceState screen = Robolectric.buildActivity(ShowKeyLicenceState.class).setup().get();
        awaitResult();
        screen.findViewById(R.id.buttonChangeKey).performClick();
        EditText key = screen.findViewById(R.id.editTextLicKey);
        Button set = screen.findViewById(R.id.buttonSetKey);
        // The field uppercases, drops characters such as 1 and i, and adds a dash after every five
        // letters. The 17 typed characters leave 15 letters, ABCDE-FGHJK-LMNPQ-, and Set stays
        // disabled for this partial key.
        key.setText("abcde1fghjkiLMNPQ");
        assertEquals("ABCDE-FGHJK-LMNPQ-", key.getText().toString());
        assertFalse(set.isEnabled());
        // An empty field enables Set, just as a full key does.
        key.setText("");
        assertTrue(set.isEnabled());
        // Of 24 letters only the first 20 are kept, so wxyz never appear.
        key.setText("abcdefghjklmnpqrstuvwxyz");
        assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV", key.getText().toString());
        assertTrue(set.isEnabled());

        set.performClick();
        // Pressing Set saves the key and moves the state to 4, which awaitResult treats as
        // pending.
        assertEquals(4, Preferences.licenseAllowedState);
        assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV", new PreferenceLicenseStore(context).getKey());
        awaitResult();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Preferences.licenseAllowedState);
        assertFalse(new PreferenceLicenseStore(context).isActivated());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal dialog appends the error code to the no-network text.
        assertEquals(context.getString(R.string.preferencesLKNoNetwork) + " (Code 257)", shadowOf(dialog).getMessage().toString());
        // The current key is shown cut after its first five characters.
        assertTrue(text(screen, R.id.textViewCurrentKey).endsWith(": ABCDE*..."));
    }

    @Test
    public void boughtKeyLinkActivatesOnlyForTheLastPurchaseRequest() throws Exception {
        ShowKeyLicenceState screen = Robolectric.buildActivity(ShowKeyLicenceState.class).setup().get();
        awaitResult();
        screen.findViewById(R.id.buttonBuyKey).performClick();
        String url = shadowOf(screen).getNextStartedActivity().getDataString();
        // The buy link carries req= and a 32-digit uppercase hex token; the same token must come
        // back with the key.
        assertTrue(url, url.matches("\\Q" + SetLicenceKeyHandler.PURCHASE_URL + "?req=\\E[0-9A-F]{32}"));
        String token = url.substring(url.length() - 32);

        // The shop's link comes back through SetLicenceKeyHandler as a SETKEY intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://www.licenseshop.example/sales/setLKKey.php?KEY=ABCDE-FGHJK-LMNPQ-RSTUV&TOKEN=" + token))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The browsable link resolves to SetLicenceKeyHandler, which passes KEY and TOKEN on
        // unchanged in a SETKEY intent.
        assertEquals(SetLicenceKeyHandler.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SetLicenceKeyHandler handler = Robolectric.buildActivity(SetLicenceKeyHandler.class, link).create().get();
        Intent setKey = shadowOf(handler).getNextStartedActivity();
        assertEquals("talreTo.remotePhoneLK.SETKEY", setKey.getAction());
        assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV", setKey.getStringExtra("KEY"));
        assertEquals(token, setKey.getStringExtra("TOKEN"));
        assertEquals(ShowKeyLicenceState.class.getName(),
                context.getPackageManager().resolveActivity(setKey, 0).activityInfo.name);

        // A SETKEY whose token matches the last purchase request switches the store to Activate
        // and shows no dialog.
        Robolectric.buildActivity(ShowKeyLicenceState.class, setKey).create();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LicenseStore.LicenseAction.Activate, new PreferenceLicenseStore(context).getAction());
        awaitResult();

        // Token 0 is not the last request's token. The screen asks about the new key in a dialog
        // instead, the action returns to Verify, and licenseData keeps the first key.
        Intent other = new Intent("talreTo.remotePhoneLK.SETKEY").putExtra("KEY", "BCDEF-GHJKL-MNPQR-STUVW").putExtra("TOKEN", "0");
        Robolectric.buildActivity(ShowKeyLicenceState.class, other).create();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("BCDEF-GHJKL-MNPQR-STUVW"));
        assertEquals(LicenseStore.LicenseAction.Verify, new PreferenceLicenseStore(context).getAction());
        awaitResult();
        assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV", Preferences.licenseData);
    }

    @Test
    public void serviceRunsInTheTrialAndStopsWhenItEnds() {
        ServiceController<RemotePhone> service = Robolectric.buildService(RemotePhone.class).create().startCommand(0, 1);
        // The first start is stored as text in milliseconds, and the trial ends 1,296,000,000 ms
        // (15 days) after it.
        long firstStart = Long.parseLong(Preferences.getRpData(context));
        assertEquals(firstStart + 15L * 24 * 3600000, RemotePhone.trialEndTime);
        // 15 days pass while the service runs: for the trial's rule, which reads the wall clock,
        // and for the main looper's clock
        Preferences.saveRpData(context, Long.toString(firstStart - 15L * 24 * 3600000));
        // Moving the looper 15 days less a minute runs everything due before the end, and the
        // service still runs; the last minute brings the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(15).minusMinutes(1));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1001L, Preferences.licenseStatus);
        service.destroy();

        // a start past the trial is refused
        service = Robolectric.buildService(RemotePhone.class).create().startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(Preferences.licenseTime > 15L * 24 * 3600000);
        service.destroy();

        // Opening Preferences afterwards shows the licence-error dialog with code 0, and no
        // licence check is left pending.
        Robolectric.buildActivity(Preferences.class).setup();
        assertEquals(context.getString(R.string.preferencesLKError) + " (Code 0)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(RemotePhone.licenceCheckPending);
    }
}
