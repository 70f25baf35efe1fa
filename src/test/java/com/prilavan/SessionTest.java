package com.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionTest extends AppTestBase {

    @Test
    public void chosenProjectLoadsItsLayersAndIsChosenAgainOnTheNextStart() {
        signIn("installer@example.com", "install123");
        waitFor("the map", () -> shown(R.id.mapView) && !shown(R.id.buttonLogin));
        setPosition(32.1, 34.8);
        ListView list = openProjectPicker();
        waitFor("both projects", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ((EditText) dialogView(R.id.editTextSearchTask)).setText("north");
        idle();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        idle();

        TextView name = view(R.id.textViewCurrentProjectName);
        waitFor("the project name", () -> name.getText().toString().contains("Northtown Water"));
        waitFor("the project's markers", () -> googleMap().getMarkers().size() > 3);

        quit();
        launch();
        TextView nameAgain = view(R.id.textViewCurrentProjectName);
        waitFor("the last project", () -> nameAgain.getText().toString().contains("Northtown Water"));
    }

    @Test
    public void signOutReturnsToLoginAndClearsTheLayers() {
        signInToProject("Northtown Water");
        setPosition(32.1, 34.8);
        waitFor("the project's markers", () -> googleMap().getMarkers().size() > 3);

        click(R.id.button_menu);
        clickInDialog(R.id.imageViewLogout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the login screen", () -> shown(R.id.buttonLogin));
        waitFor("the layers cleared", () -> googleMap().getMarkers().size() <= 1);
    }
}
