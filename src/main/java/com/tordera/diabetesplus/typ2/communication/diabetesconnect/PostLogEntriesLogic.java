/*
 * Uploads one page of local log entries to the server's import endpoint and keeps the per-line
 * reply. getRequestContent reads up to LOG_ENTRIES_TO_EXPORT rows of view_log_entry_list in _id
 * order, starting at offset. It converts each row and its medication intakes into a VOLogEntry and
 * serializes the batch with the shared mapper. cntExported counts the rows read and
 * listResponseLines holds the parsed reply; both are filled during run() and read through getters
 * afterwards.
 */
package com.tordera.diabetesplus.typ2.communication.diabetesconnect;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.tordera.diabetesplus.typ2.Constants;
import com.tordera.diabetesplus.typ2.Util;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VODPKennzeichnung;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VODPMedEinnahme;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VODPMedikament;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOImport;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOImportResponse;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOImportResponseLine;
import com.tordera.diabetesplus.typ2.communication.diabetesconnect.vo.VOLogEntry;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class PostLogEntriesLogic extends AbstractPostLogic<PostLogEntriesResponse> {

	private final String LOG_TAG = getClass().getSimpleName();

	private final String username;

	private final String password;

	/**
	 * Page size: with offset 6, the seventh to ninth rows by _id are sent.
	 */
	public static final int LOG_ENTRIES_TO_EXPORT = 3;
	
	private final int offset;
	
	/**
	 * Incremented before a row is converted, so a row that then fails is still counted. It is
	 * never reset, so repeated runs on one instance accumulate.
	 */
	private int cntExported = 0;

	/**
	 * Starts empty, so the getter returns an empty list when no successful body was parsed.
	 */
	private List<VOImportResponseLine> listResponseLines;

	public PostLogEntriesLogic(Context context, String username,
			String password, int offset) {

		super(context);

		this.username = username;
		this.password = password;
		this.offset = offset;
		
		listResponseLines = new ArrayList<VOImportResponseLine>();

	}
	
	@Override
	protected Credentials getCredentials() {
		// Credentials are always supplied, so every upload authenticates preemptively.
		return new UsernamePasswordCredentials(username, password);
	}
	
	@Override
	protected PostLogEntriesResponse createResponseObject() {
		return new PostLogEntriesResponse();
	}

	@Override
	protected String getUrl() {

		// The base URL gains one extra path segment, "import".
		Uri.Builder uriBuilder = Uri.parse(getBaseUrl()).buildUpon();

		uriBuilder.appendPath("import");

		return uriBuilder.build().toString();
	}
	
	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {

		VOImport voImport = new VOImport();
		// Each batch carries the device's default locale string and time-zone id.
		voImport.setLocale(Locale.getDefault().toString());
		voImport.setTimezone(TimeZone.getDefault().getID());

		List<VOLogEntry> listLogEntries = new ArrayList<VOLogEntry>();

		Cursor cLogEntry;

		// SQLite's "LIMIT a, b" skips a rows and returns b, so offset 6 gives "6 , 3". A fixed
		// locale is used rather than the device's.
		String limitAndOffset = String.format(Constants.NEUTRAL_LOCALE,
				"%d , %d", offset, LOG_ENTRIES_TO_EXPORT);
		cLogEntry = db.query("view_log_entry_list", null, null,
				null, null, null, "_id", limitAndOffset);

		Log.d(LOG_TAG, String.format("fetched %d logEntries",
				cLogEntry.getCount()));

		while (cLogEntry.moveToNext()) {

			cntExported++;
			
			VOLogEntry voLogEntry = new VOLogEntry();

			long id = cLogEntry.getLong(cLogEntry.getColumnIndex("_id"));

			voLogEntry.setLocalIdentifier(Long.toString(id));

			try {

				// A parse failure throws, aborting the whole batch through the catch below.
				long datum = Util.FORMAT_ISO8601.parse(cLogEntry.getString(cLogEntry
						.getColumnIndex("tag_plus_uhrzeit"))).getTime();
				voLogEntry.setDatum(datum);

				// Each optional group is filled only when its key column is non-null. The unit or
				// companion column is read with it, without its own null check.
				if (!isNull(cLogEntry, "notizen")) {
					String notizen = cLogEntry.getString(cLogEntry
							.getColumnIndex("notizen"));
					voLogEntry.setNotiz(notizen);
				}

				if (!isNull(cLogEntry, "blutzucker_wert")) {
					float blutzucker = cLogEntry.getFloat(cLogEntry
							.getColumnIndex("blutzucker_wert"));
					// The float's shortest decimal form is sent: 5.1f as 5.1, not as its binary
					// expansion 5.099999904632568359375.
					voLogEntry.setBlutzuckerValue(new BigDecimal(Float.toString(blutzucker)));
					int blutzuckerEinheitDatensatz = cLogEntry.getInt(cLogEntry
							.getColumnIndex("blutzucker_einheit"));
					voLogEntry.setBlutzuckerUnit(blutzuckerEinheitDatensatz);
				}

				if (!isNull(cLogEntry, "mahlzeit_wert")) {
					float mahlzeitWert = cLogEntry.getFloat(cLogEntry
							.getColumnIndex("mahlzeit_wert"));
					voLogEntry.setMahlzeitValue(new BigDecimal(Float.toString(mahlzeitWert)));
					int mahlzeitEinheitDatensatz = cLogEntry.getInt(cLogEntry
							.getColumnIndex("mahlzeit_einheit"));
					voLogEntry.setMahlzeitUnit(mahlzeitEinheitDatensatz);
				}

				if (!isNull(cLogEntry, "gewicht")) {
					float gewicht = cLogEntry.getFloat(cLogEntry
							.getColumnIndex("gewicht"));
					voLogEntry.setGewichtValue(new BigDecimal(Float.toString(gewicht)));
					int gewichtEinheitDatensatz = cLogEntry.getInt(cLogEntry
							.getColumnIndex("gewicht_einheit"));
					voLogEntry.setGewichtUnit(gewichtEinheitDatensatz);
				}

				if (!isNull(cLogEntry, "puls_wert")) {
					int puls = cLogEntry.getInt(cLogEntry
							.getColumnIndex("puls_wert"));
					// The pulse is an int, so the BigDecimal is exact without the string route
					// used for floats.
					voLogEntry.setPulsValue(new BigDecimal(puls));
				}

				// Blood pressure is keyed on the diastolic column alone; systolic is read
				// alongside.
				if (!isNull(cLogEntry, "blutdruck_diastolisch")) {
					int systolisch = cLogEntry.getInt(cLogEntry
							.getColumnIndex("blutdruck_systolisch"));
					voLogEntry.setBlutdruckSystolisch(systolisch);
					int diastolisch = cLogEntry.getInt(cLogEntry
							.getColumnIndex("blutdruck_diastolisch"));
					voLogEntry.setBlutdruckDiastolisch(diastolisch);
				}

				// Semicolon-separated marker ids: "2;13;17" becomes types 2, 14 and 13. A
				// non-numeric piece makes parseInt throw and aborts the batch.
				if (!isNull(cLogEntry, "kennzeichnungen")) {
					String[] sa = cLogEntry.getString(
							cLogEntry.getColumnIndex("kennzeichnungen"))
							.split(";");

					List<VODPKennzeichnung> listKz = new ArrayList<VODPKennzeichnung>();

					for (int i = 0; i < sa.length; i++) {
						VODPKennzeichnung voKz = new VODPKennzeichnung();
						int kzLocal = Integer.parseInt(sa[i]);
						
						// local marker ids 13-17 map to different server ids
						if (kzLocal == 13)
							voKz.setTyp(14);
						else if (kzLocal == 14)
							voKz.setTyp(15);
						else if (kzLocal == 15)
							voKz.setTyp(16);
						else if (kzLocal == 16)
							voKz.setTyp(17);
						else if (kzLocal == 17)
							voKz.setTyp(13);
						else if (kzLocal == 18)
							voKz.setTyp(18);
						else
							voKz.setTyp(kzLocal);
						
						listKz.add(voKz);
					}
					voLogEntry.setKennzeichnungen(listKz);
				}

				if (!isNull(cLogEntry, "sporteinheit_sportart")) {
					int laenge = cLogEntry.getInt(cLogEntry
							.getColumnIndex("sporteinheit_laenge"));

					int laengeGerundet;
					
					// round to the nearest 15 minutes, at least 15
					int rest = laenge % 15;
					// Examples: 10 becomes 15, 37 (rest 7) becomes 30, and 38 (rest 8) becomes 45.
					if (laenge < 15)
						laengeGerundet = 15;
					else if (rest < 8)
						laengeGerundet = laenge - rest;
					else
						laengeGerundet = laenge - rest + 15;

					Log.d(LOG_TAG, String.format(
							"laenge: %2d, rest: %2d, gerundet: %2d", laenge,
							rest, laengeGerundet));

					voLogEntry.setSporteinheitMinuten(laengeGerundet);

					String sportart = cLogEntry.getString(cLogEntry
							.getColumnIndex("sporteinheit_sportart"));
					voLogEntry.setSportart(sportart);
				}

				if (!isNull(cLogEntry, "basal_insulin_menge")) {
					float menge = cLogEntry.getFloat(cLogEntry
							.getColumnIndex("basal_insulin_menge"));
					voLogEntry.setBasalinsulinValue(new BigDecimal(Float.toString(menge)));

					String name = cLogEntry.getString(cLogEntry
							.getColumnIndex("basal_insulin_name"));
					voLogEntry.setBasalinsulin(name);
				}

				if (!isNull(cLogEntry, "bolus_insulin_menge")) {
					float menge = cLogEntry.getFloat(cLogEntry
							.getColumnIndex("bolus_insulin_menge"));
					voLogEntry.setBolusinsulinValue(new BigDecimal(Float.toString(menge)));

					String name = cLogEntry.getString(cLogEntry
							.getColumnIndex("bolus_insulin_name"));
					voLogEntry.setBolusinsulin(name);
				}

				// Each log entry's medication intakes are found by fk_log_entry. Each intake then
				// looks up its medication row by fk_medikament for name, intake unit and type.
				final String TABLE_MED_EINNAHME = "medikament_einnahme";
				final String COLUMN_LOG_ENTRY_FK = "fk_log_entry";

				Cursor cMedikamentEinnahme = db.query(TABLE_MED_EINNAHME, null,
						String.format("%s=?", COLUMN_LOG_ENTRY_FK),
						new String[] { Long.toString(id) }, null, null, null);

				List<VODPMedEinnahme> listMedEinnahmen = new ArrayList<VODPMedEinnahme>();

				while (cMedikamentEinnahme.moveToNext()) {
					VODPMedEinnahme voMedEinnahme = new VODPMedEinnahme();

					float menge = cMedikamentEinnahme.getFloat(cMedikamentEinnahme
							.getColumnIndex("menge"));
					voMedEinnahme.setMenge(new BigDecimal(Float.toString(menge)));

					long idMedikament = cMedikamentEinnahme
							.getLong(cMedikamentEinnahme
									.getColumnIndex("fk_medikament"));

					Cursor cMedikament = db.query("medikament",
							null,
							String.format("%s=?", "_id"),
							new String[] { Long.toString(idMedikament) }, null,
							null, null);
					cMedikament.moveToNext();

					VODPMedikament voMedikament = new VODPMedikament();
					voMedikament.setName(cMedikament.getString(cMedikament
							.getColumnIndex("name")));
					voMedikament.setEinheit(cMedikament.getString(cMedikament
							.getColumnIndex("einheit_einnahme")));
					voMedikament.setTyp(cMedikament.getInt(cMedikament
							.getColumnIndex("typ")));

					cMedikament.close();

					voMedEinnahme.setMedikament(voMedikament);

					listMedEinnahmen.add(voMedEinnahme);

				}
				// Set even when there are no intakes, giving an empty list.
				voLogEntry.setMedEinnahmen(listMedEinnahmen);

				cMedikamentEinnahme.close();

				listLogEntries.add(voLogEntry);

			} catch (Exception e) {
				// The cursor is closed before rethrowing. The exception leaves getRequestContent,
				// so the surrounding transaction rolls back and run() stops before sending
				// anything.
				cLogEntry.close();
				throw e;
			}
		}
		cLogEntry.close();
		voImport.setLogEntrys(listLogEntries);

		// Serialized with alphabetical property order from the shared mapper.
		return ObjectMapperFactory.getInstance().writeValueAsString(voImport);
	}

	private boolean isNull(Cursor cursor, String columnName) {
		return cursor.isNull(cursor.getColumnIndex(columnName));
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {

        // Reached only for statuses below 400; the parsed lines replace the list read by
        // getListResponseLines.
        VOImportResponse voResponse = streamToObject(inputStream,
                VOImportResponse.class);
        listResponseLines = voResponse
                .getResponseLines();
	}

	/**
	 * Rows read into the request, not rows the server accepted.
	 */
	public int getCountExported() {
		return cntExported;
	}
	
	public List<VOImportResponseLine> getListResponseLines() {
		return listResponseLines;
	}
}
