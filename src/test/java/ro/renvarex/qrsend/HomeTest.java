/*
 * Checks the home screen through the ScreenTest helpers: the header, cards and settings summary it
 * shows, how mode and density choices change both that summary and the next prepared transfer, the
 * About and Privacy dialogs with the link they open, and how back presses step from the send
 * screen to home and then finish the activity. Each test starts from a fresh activity and reads
 * only visible text, so assertions match whatever strings the visible TextViews carry.
 */
package ro.renvarex.qrsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ro.renvarex.qrsend.transport.OpticalSender;

public class HomeTest extends ScreenTest {
    @Test
    public void homeShowsHeaderCardsSettingsAndFooter() {
        // The test relies on the title and status line being the first two non-empty visible texts
        // in tree order.
        List<String> texts = texts();
        assertEquals("QR Send", texts.get(0));
        assertEquals("OFFLINE · v1.0", texts.get(1));
        String screen = screen();
        // Each string resource need only appear somewhere in the joined screen text, so it may sit
        // inside a longer line.
        for (int resource : new int[]{R.string.about, R.string.send_card_title, R.string.choose_file,
                R.string.write_text, R.string.receive_card_title, R.string.open_camera,
                R.string.settings_show, R.string.footer, R.string.privacy}) {
            assertTrue(screen.contains(activity.getString(resource)));
        }
        // Before any change the summary reads Color 4, Balanced and 512 bytes a code.
        assertTrue(screen.contains("Mode Color 4 · density Balanced · 512 bytes a code"));
    }

    @Test
    public void settingsChangeTheSummaryAndTheNextTransfer() {
        // The settings panel has to be opened first, because click only finds visible views.
        click(activity.getString(R.string.settings_show));
        click(activity.getString(R.string.mode_mono));
        click(activity.getString(R.string.density_dense));
        // Choosing Dense moves the bytes a code from 512 to 1024, as the updated summary shows.
        assertTrue(screen().contains("Mode Mono RS · density Dense · 1024 bytes a code"));
        click(activity.getString(R.string.settings_hide));
        // Once the panel is hidden its heading drops out, since texts() skips views that are not
        // visible.
        assertFalse(texts().contains(activity.getString(R.string.mode_heading)));
        writeText("settings follow");
        assertEquals(OpticalSender.Mode.MONO_RS, model.sender.getMode());
        // screen() is the failure message, so a mismatch prints the whole screen; the line names
        // the file, its 15 UTF-8 bytes, the mode label and the frame count.
        assertTrue(screen(), screen().contains("message.txt · 15 B · Mono RS · frames: 2"));
    }

    @Test
    public void aboutPrivacyAndPrivacyOnline() {
        click(activity.getString(R.string.about));
        AlertDialog about = dialog();
        assertTrue(about.isShowing());
        // The About dialog's neutral button opens the Privacy dialog as a new dialog object, which
        // is why the two are compared by identity.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog privacy = dialog();
        assertTrue(privacy != about && privacy.isShowing());
        privacy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Privacy's neutral button starts an ACTION_VIEW intent whose data is the privacy URL
        // string.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.privacy_url), started.getDataString());

        // With no browser on the device, the toast says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Here the Privacy button on home opens the Privacy dialog directly, and the intent now
        // finds no activity to resolve it.
        click(activity.getString(R.string.privacy));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(activity.getString(R.string.browser_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesHomeThenCloses() {
        writeText("back");
        // From the send screen the first back press returns to HOME without finishing; the second,
        // on HOME, finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(TransferModel.Screen.HOME, model.screen);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
