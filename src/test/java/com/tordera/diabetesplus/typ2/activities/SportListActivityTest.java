/*
 * Robolectric tests of the sport list and of how active sports and medications reach the entry
 * editor. The sport list toggles each sport's active flag on a tap, and two buttons set every flag
 * to 1 or to 0; active() reads the flags back as a digit string. editorItems() builds a fresh
 * LogEntryDetailActivity on each call, so each result reflects the data as it stands. Medication
 * rows come from OadListActivityTest.medikament.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.provider.Sportart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SportListActivityTest {

    /** The active flags of all sports, in table order, e.g. "10". */
    private static String active() {
        // No sort order is given, so the digits follow the order the provider returns; the tests
        // expect insert order.
        Cursor c = Diary.resolver().query(Sportart.CONTENT_URI, null, null, null, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getInt(c.getColumnIndex("active")));
        c.close();
        return s.toString();
    }

    @Test
    public void tapTogglesASportAndTheButtonsSelectAllOrNone() {
        // Starting flags are "10": Laufen active, Radfahren not.
        Diary.insert(Sportart.CONTENT_URI, "name", "Laufen", "active", 1);
        Diary.insert(Sportart.CONTENT_URI, "name", "Radfahren", "active", 0);
        SportListActivity activity = Robolectric.buildActivity(SportListActivity.class).setup().get();
        ListView list = activity.getListView();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Radfahren", ((TextView) row.findViewById(R.id.txt_sportart)).getText().toString());
        assertEquals(false, ((CheckBox) row.findViewById(R.id.chk_active)).isChecked());

        // Tapping Radfahren at position 1 turns it on, giving "11"; a freshly built row view must
        // then show its box ticked.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("11", active());
        row = list.getAdapter().getView(1, null, list);
        assertEquals("the row follows", true, ((CheckBox) row.findViewById(R.id.chk_active)).isChecked());
        // No idle before this check, so the flag change is expected to be stored during the tap.
        shadowOf(list).performItemClick(0);
        assertEquals("01", active());

        // The buttons act on every sport at once, whatever each flag was before.
        activity.findViewById(R.id.btn_select_all).performClick();
        assertEquals("11", active());
        activity.findViewById(R.id.btn_deselect_all).performClick();
        assertEquals("00", active());
    }

    /** The labels of the entry editor's value rows for a new entry. */
    private static String editorItems() {
        // Built from scratch each time, so the editor reads the current sports and medications
        // rather than a cached state.
        ListView list = Robolectric.buildActivity(LogEntryDetailActivity.class).setup().get().getListView();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_label)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void activeSportsAndMedicationsAppearInTheEntryEditor() {
        // Loads the defaults from R.xml.preferences, which the entry editor reads; with false they
        // are only applied if defaults were not set before.
        PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.preferences, false);
        Diary.insert(Sportart.CONTENT_URI, "name", "Laufen", "active", 0);
        // The expected labels cover each case: Metformin is an active OAD, Glimepirid is inactive,
        // Aspirin is an active non-OAD and ASS is deleted.
        OadListActivityTest.medikament("Metformin 500mg", 1, 1, 0);
        OadListActivityTest.medikament("Glimepirid 1mg", 1, 0, 0);
        OadListActivityTest.medikament("Aspirin", 0, 1, 0);
        OadListActivityTest.medikament("ASS", 0, 1, 1);
        // The sport row label is the hinzufuegen string formatted with "Sport"; it must be absent
        // while Laufen is inactive.
        String sport = RuntimeEnvironment.getApplication().getString(R.string.hinzufuegen, "Sport");
        String items = editorItems();
        assertEquals(false, items.contains(sport));
        // Both active medications are listed, whether OAD or not, Aspirin before Metformin; the
        // leading ';' requires some other row in front of them.
        assertEquals(items, true, items.contains(";Aspirin hinzufügen;Metformin 500mg hinzufügen;"));
        // Inactive and deleted medications must not produce a row.
        assertEquals(items, false, items.contains("Glimepirid") || items.contains("ASS"));

        Robolectric.buildActivity(SportListActivity.class).setup().get().findViewById(R.id.btn_select_all).performClick();
        // Once every sport is active, the sport row appears immediately before the first
        // medication row.
        assertEquals(true, editorItems().contains(sport + ";Aspirin hinzufügen;"));
    }
}
