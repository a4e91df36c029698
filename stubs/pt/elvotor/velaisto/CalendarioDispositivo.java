/*
 * Stand-in for the device calendar provider (authority com.android.calendar), which Robolectric
 * does not have. An in-memory SQLite database holds calendars, events and reminders; it serves
 * what Calendario calls: query of calendars, insert/update/delete of events by id, insert of
 * reminders and query of instances/when/<begin>/<end> with the events overlapping that span.
 */
package pt.elvotor.velaisto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class CalendarioDispositivo extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
                + " account_name TEXT, account_type TEXT, ownerAccount TEXT,"
                + " calendar_access_level INTEGER, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                + " allDay INTEGER DEFAULT 0, eventTimezone TEXT, eventStatus INTEGER,"
                + " selfAttendeeStatus INTEGER)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] colunas, String selecao, String[] args, String ordem) {
        List<String> p = uri.getPathSegments();
        if (p.size() == 4 && p.get(0).equals("instances") && p.get(1).equals("when")) {
            String instancias = "(SELECT e._id AS event_id, e.dtstart AS begin, e.title AS title,"
                    + " e.description AS description, e.eventLocation AS eventLocation,"
                    + " e.allDay AS allDay, e.eventStatus AS eventStatus,"
                    + " e.selfAttendeeStatus AS selfAttendeeStatus, c.visible AS visible"
                    + " FROM events e JOIN calendars c ON c._id = e.calendar_id"
                    + " WHERE e.dtstart < ? AND e.dtend > ?)";
            // Any selection and its args are dropped here, and each event gives one row with begin
            // taken from dtstart and no recurrence expansion, unlike Android's provider.
            return db.query(instancias, colunas, null, new String[]{p.get(3), p.get(2)},
                    null, null, ordem);
        }
        return db.query(p.get(0), colunas, selecao, args, null, null, ordem);
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        long id = db.insert(uri.getPathSegments().get(0), null, valores);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues valores, String selecao, String[] args) {
        // Only the row whose _id ends the URI changes, and the selection is ignored; Android's
        // provider also accepts a selection on the table URI.
        return db.update(uri.getPathSegments().get(0), valores, "_id=?",
                new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selecao, String[] args) {
        return db.delete(uri.getPathSegments().get(0), "_id=?",
                new String[]{uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
