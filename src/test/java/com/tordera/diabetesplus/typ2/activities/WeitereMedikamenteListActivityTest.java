/*
 * Robolectric tests of the list of non-OAD medications. The first options menu item opens an add
 * dialog, and a tap on a row opens the same dialog pre-filled for editing. fill() types into the
 * dialog, presses OK and returns a follow-up dialog if one appeared, which is how refusals for
 * missing fields or duplicate names are detected. Stored rows are checked through
 * OadListActivityTest.medikamente, and removal goes through OadListActivityTest.remove.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WeitereMedikamenteListActivityTest {

    /**
     * Set only by start(); null until then.
     */
    private WeitereMedikamenteListActivity activity;
    private ListView list;

    private void start() {
        activity = Robolectric.buildActivity(WeitereMedikamenteListActivity.class).setup().get();
        idle();
        list = activity.getListView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openAdd() {
        // Menu item 0 is the add action; idle lets the dialog appear before it is fetched.
        shadowOf(activity).clickMenuItem(0);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the dialog (null leaves a field as it is) and presses OK; returns the next dialog shown, if any. */
    private AlertDialog fill(AlertDialog dialog, String name, int typ, String unit, Boolean active) {
        if (name != null) ((EditText) dialog.findViewById(R.id.txt_name)).setText(name);
        ((Spinner) dialog.findViewById(R.id.spinner_medikament_typ)).setSelection(typ);
        if (unit != null) ((EditText) dialog.findViewById(R.id.txt_einheit)).setText(unit);
        if (active != null) ((CheckBox) dialog.findViewById(R.id.chk_aktiv)).setChecked(active);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // When OK is accepted no new dialog is shown, so the latest dialog is still this one and
        // null is returned; otherwise the returned dialog carries the error message.
        return latest == dialog ? null : latest;
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void addsAMedicationWithNameTypeUnitAndActive() {
        start();
        AlertDialog dialog = openAdd();
        assertTrue("active is ticked for a new one", ((CheckBox) dialog.findViewById(R.id.chk_aktiv)).isChecked());
        // The name is given with surrounding spaces and must be stored trimmed; the active box
        // stays ticked, so active is 1 and is_oad is 0.
        assertEquals(null, fill(dialog, " Insulin ", 2, "IE", null));
        assertEquals("Insulin/2/IE/1/0/0;", OadListActivityTest.medikamente());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Insulin", ((TextView) row.findViewById(R.id.txt_medikament_name)).getText().toString());
        // Spinner position 2 is the typ expected to show the injection needle icon.
        assertEquals(R.drawable.injection_needle,
                shadowOf(((ImageView) row.findViewById(R.id.img_medikament_typ)).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tapEditsTheMedication() {
        OadListActivityTest.medikament("Aspirin", 0, 1, 0);
        start();
        shadowOf(list).performItemClick(0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aspirin", ((EditText) dialog.findViewById(R.id.txt_name)).getText().toString());
        // Editing changes the existing row in place, including unticking active, so the table
        // still holds a single row.
        assertEquals(null, fill(dialog, "ASS", 1, "ml", false));
        assertEquals("ASS/1/ml/0/0/0;", OadListActivityTest.medikamente());
    }

    @Test
    public void emptyNameOrUnitIsRefused() {
        start();
        // An empty unit is refused with the same message as an empty name, and in both cases
        // nothing is written, leaving the table empty.
        AlertDialog error = fill(openAdd(), "Aspirin", 0, "", null);
        assertEquals(activity.getString(R.string.medikament_fehlende_angaben), message(error));
        error = fill(openAdd(), "", 0, "Tablette", null);
        assertEquals(activity.getString(R.string.medikament_fehlende_angaben), message(error));
        assertEquals("", OadListActivityTest.medikamente());
    }

    @Test
    public void duplicateIsRefusedOnAddAndEditButARemovedOneIsRevived() {
        OadListActivityTest.medikament("Aspirin", 0, 1, 0);
        OadListActivityTest.medikament("ASS", 0, 1, 1);
        OadListActivityTest.medikament("Metformin", 1, 1, 0);
        start();

        // A live non-OAD row named Aspirin already exists, so adding it again is refused.
        assertEquals(activity.getString(R.string.medikament_existiert_bereits),
                message(fill(openAdd(), "Aspirin", 0, "Tablette", null)));
        // Only non-OAD rows count as duplicates, so a second Metformin row with is_oad 0 is added.
        assertEquals("an OAD of the same name does not count", null, fill(openAdd(), "Metformin", 0, "Tablette", null));
        // ASS exists only as a deleted row, so adding it revives that row with the dialog's
        // values, here active 0, and does not insert a new one.
        assertEquals(null, fill(openAdd(), "ASS", 0, "Tablette", false));
        assertEquals("Aspirin/0/Tablette/1/0/0;ASS/0/Tablette/0/0/0;Metformin/0/Tablette/1/0/1;Metformin/0/Tablette/1/0/0;", OadListActivityTest.medikamente());

        // The row at position 1 is renamed to ASS, which a live row now carries, so the edit is
        // refused and the first row is left unchanged.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals(activity.getString(R.string.medikament_existiert_bereits),
                message(fill(ShadowAlertDialog.getLatestAlertDialog(), "ASS", 0, null, null)));
        assertTrue(OadListActivityTest.medikamente().startsWith("Aspirin/0/Tablette/1/0/0;"));
    }

    @Test
    public void contextMenuRemovesTheMedication() {
        OadListActivityTest.medikament("Aspirin", 0, 1, 0);
        start();
        // Removal keeps the row and its active flag and sets deleted to 1, which hides it from the
        // list.
        assertTrue(OadListActivityTest.remove(activity, list, 0));
        assertEquals("Aspirin/0/Tablette/1/1/0;", OadListActivityTest.medikamente());
        assertEquals(0, list.getAdapter().getCount());
    }
}
