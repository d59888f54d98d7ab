/*
 * Tests of the rating prompt shown on launch, all driven through the "app.rater" preferences.
 * usedBefore writes the stored version, first-use time and launch count. launch builds
 * MainActivity and drains the main looper. ratePrompts picks the rate dialogs out of every dialog
 * shown so far by their title. Each test presses one of the three buttons, or none, and then
 * checks the stored flag, the started intent, and whether a later launch asks again.
 */
package co.jalvanor.writer.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RaterTest extends AppTestBase {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private SharedPreferences raterPrefs() {
        return app.getSharedPreferences("app.rater", Context.MODE_PRIVATE);
    }

    /** Stored state as if the app was first used daysAgo days ago and launched launches times. */
    private void usedBefore(double daysAgo, long launches) {
        raterPrefs().edit()
                .putString("current_version", "1.0")
                .putLong("first_use_date", System.currentTimeMillis() - (long) (daysAgo * DAY))
                .putLong("use_count", launches)
                .commit();
    }

    private static void launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rate prompts shown so far (the screen may also show the account permission rationale). */
    private static List<AlertDialog> ratePrompts() {
        List<AlertDialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matching by title skips other alert dialogs the screen may show. String.valueOf
            // turns a null title into "null" instead of throwing.
            if (dialog instanceof AlertDialog && "Rate this app".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                prompts.add((AlertDialog) dialog);
            }
        }
        return prompts;
    }

    private static int promptsShown() {
        return ratePrompts().size();
    }

    private static AlertDialog launchAndGetPrompt() {
        // Counting first lets a test that already saw a prompt require exactly one more. The new
        // prompt is taken at index before, which relies on shown dialogs being listed in the order
        // they appeared.
        int before = promptsShown();
        launch();
        List<AlertDialog> prompts = ratePrompts();
        assertEquals("rate prompt shown", before + 1, prompts.size());
        AlertDialog dialog = prompts.get(before);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Draining the looper lets any work the click posted finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateOpensStorePageAndIsNotAskedAgain() {
        // Six days and five stored launches: this launch makes the count 6, which qualifies.
        usedBefore(6, 5);
        AlertDialog dialog = launchAndGetPrompt();
        assertEquals("If you enjoy Writer Sync, would you take a moment to rate it? Thanks for your support!",
                shadowOf(dialog).getMessage().toString());

        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=co.jalvanor.writer.sync", intent.getDataString());
        assertTrue(raterPrefs().getBoolean("rated_current", false));
        assertTrue(com.b.a.b_2.log.contains("rating {type=rate}"));

        // The relaunch is the real check: after rating, no new prompt may appear however many
        // launches follow.
        int shown = promptsShown();
        launch();
        assertEquals(shown, promptsShown());
    }

    @Test
    public void laterWaitsTheRemindInterval() {
        usedBefore(6, 5);
        long before = System.currentTimeMillis();
        press(launchAndGetPrompt(), DialogInterface.BUTTON_NEGATIVE);

        long remind = raterPrefs().getLong("remind_request_date", 0);
        // "Later" stores the moment of the press, so the value must fall between the time taken
        // before and now.
        assertTrue(remind >= before && remind <= System.currentTimeMillis());
        assertTrue(com.b.a.b_2.log.contains("rating {type=later}"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Within the 5-day interval: not asked.
        raterPrefs().edit().putLong("remind_request_date", System.currentTimeMillis() - 5 * DAY + 60000).commit();
        int shown = promptsShown();
        launch();
        assertEquals(shown, promptsShown());

        // Once it has passed: asked again.
        raterPrefs().edit().putLong("remind_request_date", System.currentTimeMillis() - 5 * DAY - 60000).commit();
        launchAndGetPrompt();
        assertEquals(shown + 1, promptsShown());
    }

    @Test
    public void noOpensFeedbackMailAndIsNotAskedAgain() {
        usedBefore(6, 5);
        press(launchAndGetPrompt(), DialogInterface.BUTTON_NEUTRAL);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals("Feedback - Writer Sync(Android)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Declining is stored as its own flag, which keeps later launches from asking.
        assertTrue(raterPrefs().getBoolean("declined_rate", false));
        assertTrue(com.b.a.b_2.log.contains("rating {type=no}"));

        int shown = promptsShown();
        launch();
        assertEquals(shown, promptsShown());
    }

    @Test
    public void notAskedOffline() {
        usedBefore(6, 5);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which suppresses the prompt despite
        // enough days and launches.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals(0, promptsShown());
    }

    @Test
    public void askedOnlyAfterMoreThanFiveLaunchesAndFiveDays() {
        // Five days not yet passed, plenty of launches.
        usedBefore(4.9, 50);
        launch();
        assertEquals(0, promptsShown());

        // Five days passed; this launch is the 5th counted one: not yet.
        usedBefore(6, 4);
        // Four stored launches plus this one give 5, which is not enough. The count is checked
        // next to prove the launch was still counted.
        launch();
        assertEquals(0, promptsShown());
        assertEquals(5, raterPrefs().getLong("use_count", 0));

        // The 6th launch passes.
        launchAndGetPrompt();
    }

    @Test
    public void newVersionStartsCountingAgain() {
        // Sixty days and fifty launches would qualify, but the stored version differs from the
        // running one.
        raterPrefs().edit()
                .putString("current_version", "0.9")
                .putLong("first_use_date", System.currentTimeMillis() - 60 * DAY)
                .putLong("use_count", 50)
                .putBoolean("declined_rate", true)
                .commit();
        launch();
        assertEquals(0, promptsShown());
        assertEquals("1.0", raterPrefs().getString("current_version", null));
        // After the version change the count restarts, so this launch leaves it at 1 and the
        // declined flag is cleared.
        assertEquals(1, raterPrefs().getLong("use_count", 0));
        assertFalse(raterPrefs().getBoolean("declined_rate", true));
    }
}
