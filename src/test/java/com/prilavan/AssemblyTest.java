/*
 * Drives the assembly-line dialog end to end: a typed device id is entered, the listed records are
 * checked by type and pass or fail icon, and each record is tapped to open its detail dialog. The
 * activity is then recreated to confirm that both detail dialogs come back with their values.
 * Field values are read from dialog views through the text and icon helpers. Every step that
 * depends on fetched data waits through waitFor or idle before it asserts.
 */
package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class AssemblyTest extends AppTestBase {

    /**
     * The cast requires the id to name a TextView in a shown dialog.
     */
    private String text(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }

    /** "v" or "x": the pass or fail icon. */
    private static String icon(View view) {
        // getCreatedFromResId gives the mipmap the drawable was loaded from. Anything other than
        // ic_v or ic_x maps to "?", so a wrong icon surfaces as a readable mismatch in the
        // assertion rather than as an exception.
        int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        return res == R.mipmap.ic_v ? "v" : res == R.mipmap.ic_x ? "x" : "?";
    }

    @Test
    public void typedDeviceIdListsItsAssemblyRecordsAndTheirDetails() {
        signInToProject("Northtown Water");
        waitFor("the assembly-line button of an assembly-line user", () -> shown(R.id.imageViewAssemblyLine));
        click(R.id.imageViewAssemblyLine);
        ((EditText) dialogView(R.id.assemblyDeviceIdEditText)).setText("000192168001010");
        clickInDialog(R.id.assemblyEnterButton);
        ListView list = dialogView(R.id.assemblyDataListView);
        // Waits on both the adapter count and the laid-out child count, because getChildAt below
        // reads row views, which exist only once the list has laid them out; an adapter count of 2
        // alone could still leave getChildAt returning null.
        waitFor("the records", () -> list.isShown() && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals("LOG v", ((TextView) list.getChildAt(0).findViewById(R.id.textViewAssemblyLineType)).getText()
                + " " + icon(list.getChildAt(0).findViewById(R.id.textViewAssemblyLineIsOK)));
        assertEquals("BIT x", ((TextView) list.getChildAt(1).findViewById(R.id.textViewAssemblyLineType)).getText()
                + " " + icon(list.getChildAt(1).findViewById(R.id.textViewAssemblyLineIsOK)));

        // Position 0 is the LOG record, so this opens the LOG detail dialog; idle lets it show
        // before its fields are read.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals("8997201234567890123", text(R.id.assemblyLogSIM));
        assertEquals("3.64", text(R.id.assemblyLogBattery));
        assertEquals("12", text(R.id.assemblyLogCSQ));
        assertEquals("32.08,34.78", text(R.id.assemblyLogPosition));
        assertEquals("G5-B 2.4.0", text(R.id.assemblyLogHardVersion) + " " + text(R.id.assemblyLogFirmwareVersion));

        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals("0.98 0.20 0.91 4096", text(R.id.assemblyBitSyncTextView) + " " + text(R.id.assemblyBitSampleTextView)
                + " " + text(R.id.assemblyBitIntensityTextView) + " " + text(R.id.assemblyBitSizeTextView));
        assertEquals("v x v v", icon(dialogView(R.id.assemblyBitSync)) + " " + icon(dialogView(R.id.assemblyBitSample))
                + " " + icon(dialogView(R.id.assemblyBitIntensity)) + " " + icon(dialogView(R.id.assemblyBitSize)));

        // Rotated with both detail dialogs open: the system rebuilds them, and they show their records again.
        activityController.recreate();
        // recreate builds a new activity instance, so the field is reassigned before the lookups
        // that follow.
        activity = activityController.get();
        idle();
        assertEquals("8997201234567890123", text(R.id.assemblyLogSIM));
        assertEquals("0.98 0.20 0.91 4096", text(R.id.assemblyBitSyncTextView) + " " + text(R.id.assemblyBitSampleTextView)
                + " " + text(R.id.assemblyBitIntensityTextView) + " " + text(R.id.assemblyBitSizeTextView));
    }


}
