/*
 * Exercises the BIT results dialog opened from a SOP's details on the map. For a G5 device it
 * checks the result icons, playback of a result's recording, the device info, and the
 * status-message and scheduler pages reached with Next. For a G4 device it checks the single-page
 * layout, a missing recording and a header tooltip. Further tests check the no-results text and
 * that the pages survive recreation. openSopDetails reaches the details through a marker and its
 * info window, bitRows waits for the table to fill, and refreshUntilRequested detects a re-fetch
 * by counting the request path in the day's log.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class BitTest extends AppTestBase {

    private void openSopDetails(String address) {
        // Every marker whose title starts with the address is clicked and its info window opened;
        // the prefix match lets a title that carries more than the address still match.
        for (Marker marker : googleMap().getMarkers()) {
            if (marker.getTitle() != null && marker.getTitle().startsWith(address)) {
                googleMap().clickMarker(marker);
                idle();
                googleMap().clickInfoWindow();
                idle();
            }
        }
        // Waits for the details dialog's device id field, which exists only once the info-window
        // tap has opened the dialog.
        waitFor("the details of " + address, () -> dialogView(R.id.detailsDeviceID) != null);
    }

    /** The rows under the shown header of the BIT results table. */
    private List<TableRow> bitRows(int count) {
        // The table holds two leading children before the results, so count results means 2 +
        // count children; waiting for that exact number keeps the loop below from reading a partly
        // filled table.
        waitFor(count + " BIT rows", () -> dialogView(R.id.tableBitResults) != null
                && ((TableLayout) dialogView(R.id.tableBitResults)).getChildCount() == 2 + count);
        TableLayout table = dialogView(R.id.tableBitResults);
        List<TableRow> rows = new ArrayList<>();
        for (int i = 2; i < table.getChildCount(); i++) {
            rows.add((TableRow) table.getChildAt(i));
        }
        return rows;
    }

    /** "v" or "x": the pass or fail icon of a result cell. */
    private static String icon(View cell) {
        // Maps the drawable's source resource to "v" or "x", and any other resource to "?", so a
        // wrong icon fails as a text mismatch.
        int res = shadowOf(((ImageView) cell).getDrawable()).getCreatedFromResId();
        return res == R.mipmap.ic_v ? "v" : res == R.mipmap.ic_x ? "x" : "?";
    }

    private static String text(View row) {
        return ((TextView) row).getText().toString();
    }

    /** Taps the page's refresh button until the day's log shows one more request for this path. */
    private void refreshUntilRequested(int button, String path) {
        // split with limit -1 keeps trailing empty strings, so the piece count is always
        // occurrences plus one. For example, a log "aPbP" gives three pieces for two requests,
        // where the default limit would drop the last empty piece and give two.
        int before = LogTest.todaysLog(app).split(path, -1).length;
        // The count taken before is fixed. Each poll that finds no new request taps the button
        // again, so a tap that came too early to start a fetch is retried until waitFor gives up.
        waitFor("a request for " + path, () -> {
            if (LogTest.todaysLog(app).split(path, -1).length > before) {
                return true;
            }
            dialogView(button).performClick();
            return false;
        });
    }

    @Test
    public void bitResultsDeviceInfoStatusAndSchedulerOfG5AndG4Devices() {
        String recording = "http://127.0.0.1/files/bit_g5_1.wav";
        // Registers the recording with a 3000 ms duration and no preparation delay so the shadow
        // media player can prepare and start it. The create listener collects each player's shadow
        // so its data source and state can be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the project's markers", () -> markerTitles().contains("Oak 2"));

        // G5 device 000192168001010: two results (code 0: both pass; code 1: hardware only). Opening
        // them also fetches the status message and then the scheduler; the latter comes last.
        openSopDetails("Herzl 5");
        clickInDialog(R.id.detailsButtonBitResult);
        List<TableRow> g5 = bitRows(2);
        assertEquals("v v", icon(g5.get(0).getChildAt(1)) + " " + icon(g5.get(0).getChildAt(2)));
        assertEquals("x v", icon(g5.get(1).getChildAt(1)) + " " + icon(g5.get(1).getChildAt(2)));
        // Two Next taps lead through the status-message page to the scheduler page; the two Back
        // taps after the checks return to the results.
        clickInDialog(R.id.deviceBitAndStatusNextButton);
        clickInDialog(R.id.deviceBitAndStatusNextButton);
        TextView reference = dialogView(R.id.g5_device_scheduler_ref_time);
        waitFor("the scheduler", () -> text(reference).equals("01:00:00"));
        assertEquals("3", text(dialogView(R.id.g5_device_scheduler_corr_num_samples)));
        assertEquals("7200", text(dialogView(R.id.g5_device_scheduler_tx_time)));
        clickInDialog(R.id.deviceBitAndStatusBackButton);
        clickInDialog(R.id.deviceBitAndStatusBackButton);

        // The rows are looked up again through bitRows, which waits until the table once more
        // holds both results.
        g5 = bitRows(2);
        // On a G5 row the two result icons sit in cells 1 and 2, so cell 3 is the play control.
        // Tapping it should hand the registered URL to the first player created and start that
        // player.
        g5.get(0).getChildAt(3).performClick();
        assertEquals(DataSource.toDataSource(recording), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Tapping the row itself, not one of its cells, opens the device info.
        g5.get(0).performClick();
        waitFor("the device info", () -> dialogView(R.id.textViewBitDataICCID) != null);
        assertEquals("8997201234567890123", text(dialogView(R.id.textViewBitDataICCID)));
        assertEquals("2.4.1", text(dialogView(R.id.textViewBitDataFirmwareRevision)));

        // Status message page: the latest message, fetched again on refresh; then the scheduler's.
        clickInDialog(R.id.deviceBitAndStatusNextButton);
        TextView rsrp = dialogView(R.id.deviceStatusMsgRsrp);
        assertEquals("Good [-88]", text(rsrp));
        dialogView(R.id.deviceStatusMsgRefreshButton).performClick();
        // Right after the tap the field is empty, which shows that the refresh clears the page and
        // fetches again rather than keeping the old text.
        assertEquals("", text(rsrp));
        waitFor("the status message again", () -> text(rsrp).equals("Good [-88]"));
        assertEquals("3.600 [\u2713]", text(dialogView(R.id.deviceStatusMsgBattery)));
        clickInDialog(R.id.deviceBitAndStatusNextButton);
        TextView referenceAgain = dialogView(R.id.g5_device_scheduler_ref_time);
        dialogView(R.id.g5_device_scheduler_refresh_button).performClick();
        // The scheduler's refresh clears its reference time the same way before the new fetch
        // fills it.
        assertEquals("", text(referenceAgain));
        waitFor("the scheduler again", () -> text(referenceAgain).equals("01:00:00"));
        clickInDialog(R.id.deviceBitAndStatusCloseButton);
        clickInDialog(R.id.detailsButtonClose);

        // G4 device 358000000000001: one page; the second result failed its noise sample and slept.
        openSopDetails("Herzl 21");
        clickInDialog(R.id.detailsButtonBitResult);
        List<TableRow> g4 = bitRows(2);
        // G4 rows carry three result icons in cells 1 to 3, one more than G5, so the play control
        // moves to cell 4.
        assertEquals("v v v", icon(g4.get(0).getChildAt(1)) + " " + icon(g4.get(0).getChildAt(2)) + " " + icon(g4.get(0).getChildAt(3)));
        assertEquals("v x x", icon(g4.get(1).getChildAt(1)) + " " + icon(g4.get(1).getChildAt(2)) + " " + icon(g4.get(1).getChildAt(3)));
        // A hidden buttons bar means the G4 dialog offers no Next or Back paging.
        assertFalse(dialogView(R.id.deviceBitAndStatusButtonsBar).isShown());
        // The second result has no recording: play says so; a header explains its column.
        g4.get(1).getChildAt(4).performClick();
        assertEquals(activity.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
        clickInDialog(R.id.imageViewBitHeaderSync);
        assertEquals(activity.getString(R.string.bit_tooltip_sync), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceWithoutResultsSaysSo() {
        signInToProject("Northtown Water");
        setPosition(32.105, 34.8);
        waitFor("the project's markers", () -> markerTitles().contains("Station Rd 40"));

        // G4 device 358000000000002 has no BIT results.
        openSopDetails("Station Rd 40");
        clickInDialog(R.id.detailsButtonBitResult);
        // Waits until the no-data text is both present and shown.
        waitFor("the no-data text", () -> dialogView(R.id.textViewBitResultsNoData) != null
                && dialogView(R.id.textViewBitResultsNoData).isShown());
    }

    @Test
    public void bitPagesAndDeviceInfoKeepTheirDeviceWhenRotated() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the project's markers", () -> markerTitles().contains("Oak 2"));
        openSopDetails("Herzl 5");
        clickInDialog(R.id.detailsButtonBitResult);
        // Opens the device info of the first G5 result, then pages forward twice to the scheduler
        // before recreating.
        bitRows(2).get(0).performClick();
        waitFor("the device info", () -> dialogView(R.id.textViewBitDataICCID) != null);
        clickInDialog(R.id.deviceBitAndStatusNextButton);
        clickInDialog(R.id.deviceBitAndStatusNextButton);

        // The system rebuilds the dialogs and the pages from their saved state, on the scheduler page.
        activityController.recreate();
        // The controller now holds a new activity instance, so the field is reassigned before any
        // lookups.
        activity = activityController.get();
        idle();
        // The ICCID still shows and the scheduler row is visible, so both the device and the
        // current page survived.
        assertEquals("8997201234567890123", text(dialogView(R.id.textViewBitDataICCID)));
        assertTrue(dialogView(R.id.g5_device_scheduler_row_tx_time).isShown());
        // After recreation each page's refresh must still request this device's data: first the
        // scheduler's configuration, then, one page back, the latest status message.
        refreshUntilRequested(R.id.g5_device_scheduler_refresh_button, "configuration/000192168001010");
        clickInDialog(R.id.deviceBitAndStatusBackButton);
        refreshUntilRequested(R.id.deviceStatusMsgRefreshButton, "statusmessages/latest/P1/000192168001010");
        clickInDialog(R.id.deviceBitAndStatusBackButton);
        // Back from the status page ends on the G5 results header.
        assertTrue(dialogView(R.id.bitResultDialogHeaderG5Device).isShown());
    }
}
