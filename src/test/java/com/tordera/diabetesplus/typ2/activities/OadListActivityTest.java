/*
 * Robolectric tests of the screen that lists oral antidiabetic medications. Before each test two
 * prototypes are stored; each test then inserts medication rows, starts the activity and drives it
 * through the add chooser, the dosage dialog, item taps and the context menu. The tests check the
 * medikament table through one concatenated column, and check the rendered list rows. The static
 * helpers medikament, medikamente and remove are also called by the sport and other-medication
 * tests. Every interaction that posts work to the main looper is followed by idle(), so dialogs
 * and list reloads exist before anything is asserted.
 */
package com.tordera.diabetesplus.typ2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesplus.typ2.Diary;
import com.tordera.diabetesplus.typ2.R;
import com.tordera.diabetesplus.typ2.provider.Medikament;
import com.tordera.diabetesplus.typ2.provider.OadPrototyp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OadListActivityTest {

    /**
     * Set only by start(); any helper or test that touches activity or list must run after
     * start().
     */
    private OadListActivity activity;
    private ListView list;

    /**
     * Runs before each test: Metformin offers three dosages separated by ';', and Glimepirid
     * offers exactly one, which the chooser tests rely on.
     */
    @Before
    public void prototypes() {
        Diary.insert(OadPrototyp.CONTENT_URI, "name", "Metformin", "dosierungen", "500;850;1000",
                "einheit_dosierung", "mg", "einheit_einnahme", "Tablette", "typ", 1);
        Diary.insert(OadPrototyp.CONTENT_URI, "name", "Glimepirid", "dosierungen", "1",
                "einheit_dosierung", "mg", "einheit_einnahme", "Stück", "typ", 0);
    }

    /**
     * Stores a medication with a fixed typ of 0 and a fixed unit of "Tablette"; isOad, active and
     * deleted are 0/1 flags written as given, and the result is whatever Diary.insert returns.
     */
    static long medikament(String name, int isOad, int active, int deleted) {
        return Diary.insert(Medikament.CONTENT_URI, "name", name, "active", active, "deleted", deleted,
                "is_oad", isOad, "typ", 0, "einheit_einnahme", "Tablette");
    }

    /** Every medikament row as name/typ/unit/active/deleted/is_oad, in insert order. */
    static String medikamente() {
        // The projection is a single SQL expression joining six columns with '/', ordered by _id.
        // For example, "Metformin 500mg/0/Tablette/1/0/1;" means typ 0, active 1, deleted 0,
        // is_oad 1. An empty table yields "".
        Cursor c = Diary.resolver().query(Medikament.CONTENT_URI, new String[] {
                "name || '/' || typ || '/' || einheit_einnahme || '/' || active || '/' || deleted || '/' || is_oad"}, null, null, "_id");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(';');
        c.close();
        return s.toString();
    }

    /** Chooses "remove" in the context menu of a list row. */
    static boolean remove(Activity activity, ListView list, int position) {
        // Builds the menu info the list would hand over on a long press: the row view, its
        // position and the adapter's id for that position.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // RoboMenuItem is subclassed only so getMenuInfo returns the row info; the activity reads
        // the row from it when handling remove_item.
        boolean handled = activity.onContextItemSelected(new RoboMenuItem(R.id.remove_item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Lets the list reload after the removal before the caller asserts on it.
        idle();
        return handled;
    }

    private void start() {
        // setup() runs the activity through create, start and resume; the idle call lets posted
        // work fill the list before the ListView is taken.
        activity = Robolectric.buildActivity(OadListActivity.class).setup().get();
        idle();
        list = activity.getListView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(View row, int id) {
        // Compares icons by the resource id the background drawable was created from, so callers
        // pass R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    /**
     * Clicks the first options menu item, which opens the prototype chooser, and returns its
     * entries as strings in dialog order.
     */
    private String[] chooser() {
        shadowOf(activity).clickMenuItem(0);
        idle();
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) names[i] = items[i].toString();
        return names;
    }

    /**
     * Acts on whichever dialog was shown last, so after choosing a prototype with several dosages,
     * the next choose() hits the dosage dialog.
     */
    private static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    @Test
    public void addsAnOadFromThePrototypesOfferingOnlyFreeDosages() {
        // Metformin 500mg already exists, so its dosage dialog may list only 850mg and 1000mg,
        // which puts 1000mg at index 1.
        medikament("Metformin 500mg", 1, 1, 0);
        start();
        assertArrayEquals(new String[] {"Glimepirid", "Metformin"}, chooser());
        choose(1);
        assertEquals(activity.getString(R.string.dosierung_waehlen, "Metformin"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("1000mg", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        choose(1);
        // Glimepirid is at index 0 and has a single dosage, so choosing it adds the row at once
        // without a dosage dialog.
        chooser();
        choose(0);
        assertEquals("a single dosage is added at once", "Metformin 500mg/0/Tablette/1/0/1;Metformin 1000mg/0/Tablette/1/0/1;"
                + "Glimepirid 1mg/0/Stück/1/0/1;", medikamente());
        // Glimepirid drops out of the chooser because its only dosage is taken, while Metformin
        // still has 850mg free.
        assertArrayEquals(new String[] {"Metformin"}, chooser());

        assertEquals(3, list.getAdapter().getCount());
        // Glimepirid 1mg is expected at position 0, ahead of both Metformin rows; it has no
        // intakes, typ 0 gives the pill icon, and active 1 gives the green check.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Glimepirid 1mg", ((TextView) first.findViewById(R.id.txt_medikament_name)).getText().toString());
        assertEquals("Stück", ((TextView) first.findViewById(R.id.txt_einheit_einnahme)).getText().toString());
        assertEquals("0", ((TextView) first.findViewById(R.id.txt_anzahl_einnahmen)).getText().toString());
        assertEquals(R.drawable.pill, icon(first, R.id.img_medikament_typ));
        assertEquals(R.drawable.green_check, icon(first, R.id.img_active));
    }

    @Test
    public void tapTogglesActive() {
        medikament("Metformin 500mg", 1, 1, 0);
        // Aspirin has is_oad 0, so it is stored but must not be shown here.
        medikament("Aspirin", 0, 1, 0);
        start();
        assertEquals("further medications are not listed", 1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(medikamente().startsWith("Metformin 500mg/0/Tablette/0/0/1;"));
        assertEquals(R.drawable.red_cross, icon(list.getAdapter().getView(0, null, list), R.id.img_active));
        // No idle follows this second tap, so the check expects the active flag to be written
        // during the click itself.
        shadowOf(list).performItemClick(0);
        assertTrue(medikamente().startsWith("Metformin 500mg/0/Tablette/1/0/1;"));
    }

    @Test
    public void contextMenuRemovesAndAddingAgainRevivesTheRow() {
        // The row starts inactive; removing it only sets deleted to 1 and leaves active at 0.
        medikament("Metformin 500mg", 1, 0, 0);
        start();
        assertTrue(remove(activity, list, 0));
        assertEquals("Metformin 500mg/0/Tablette/0/1/1;", medikamente());
        assertEquals(0, list.getAdapter().getCount());

        chooser();
        choose(1);
        // A deleted row frees its dosage, so 500mg is offered again; choosing it sets the old row
        // back to active 1 and deleted 0 instead of inserting a new one.
        assertEquals("500mg", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        choose(0);
        assertEquals("revived, no second row", "Metformin 500mg/0/Tablette/1/0/1;", medikamente());
        assertEquals(1, list.getAdapter().getCount());
    }
}
