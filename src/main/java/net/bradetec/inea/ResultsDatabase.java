/*
 * Stores speed test results in a SQLite file named results.db, one row per test in a results table
 * with seventeen columns. open must run before count or query, because both use db without a null
 * check. The helper that open creates builds the table the first time the file is used. query
 * returns rows with the columns in a fixed order, which readResult decodes by index into a
 * TestResult. delete removes one row or all of them.
 */
package net.bradetec.inea;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ResultsDatabase {
    private Context context = null;
    private SQLiteDatabase db = null;
    private ResultsOpenHelper helper = null;

    public ResultsDatabase(Context context_par) {
        context = context_par;
    }

    /**
     * Each step is skipped when its object is null, so calling this before open does nothing.
     */
    public void close() {

        if (helper != null) {
            helper.close();
        }

        if (db != null && db.isOpen()) {

            db.close();
        }
    }

    private static class ResultsOpenHelper extends SQLiteOpenHelper {

        public ResultsOpenHelper(Context context_par, String name_par, SQLiteDatabase.CursorFactory factory_par, int version_par) {
            super(context_par, name_par, factory_par, version_par);
        }

        @Override
        public void onCreate(SQLiteDatabase db_par) {

            if (db_par != null && db_par.isOpen()) {
                db_par.execSQL("CREATE TABLE results( id INTEGER PRIMARY KEY AUTOINCREMENT, download INTEGER, upload INTEGER, latency INTEGER, jitter INTEGER, date STRING NOT NULL, network STRING NOT NULL, type INTEGER, lat DOUBLE, lon DOUBLE, ip STRING NOT NULL, isp STRING NOT NULL, use_socket INTEGER, use_interface_measurement INTEGER, server_name STRING NOT NULL, data_received INTEGER, data_sent INTEGER);");
            }
        }

        /**
         * Any version change drops the table and recreates it empty, discarding all stored
         * results.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db_par, int oldVersion_par, int newVersion_par) {

            if (db_par != null && db_par.isOpen()) {
                db_par.execSQL("DROP TABLE IF EXISTS results");

                onCreate(db_par);
            }
        }
    }

    /**
     * Each call creates a new helper and closes a database opened earlier. If a writable database
     * cannot be opened, it falls back to read-only; insert then returns -1 and delete returns
     * false.
     */
    public ResultsDatabase open() {

        helper = new ResultsOpenHelper(context, "results.db", null, 1);

        if (db != null && db.isOpen()) {

            db.close();
        }

        try {

            db = helper.getWritableDatabase();
        }
        catch (SQLException e) {

            db = helper.getReadableDatabase();
        }

        return this;
    }

    /**
     * Count(*) yields exactly one row, so moveToFirst followed by column 0 gives the total.
     */
    public int count() {

        int ret = 0;

        Cursor c = db.rawQuery("SELECT Count(*) FROM results", null);

        if (c != null && !c.isClosed()) {

            c.moveToFirst();

            ret = c.getInt(0);

            c.close();
        }

        return ret;
    }

    /**
     * Boolean arguments are stored through ContentValues as the integers 1 or 0, which readResult
     * turns back into booleans with == 1. Returns the new row id, or -1 when db is missing, closed
     * or read-only, or when the insert fails.
     */
    public long insert(int download_par, int upload_par, int latency_par, int jitter_par, String date_par, String network_par, int type_par, double lat_par, double lon_par, String ip_par, String isp_par, boolean use_socket_par, boolean	use_interface_measurement_par, String server_name_par, long data_received_par, long data_sent_par) {

        long ret = -1;

        ContentValues newValues = new ContentValues();

        newValues.put("download", download_par);
        newValues.put("upload", upload_par);
        newValues.put("latency", latency_par);
        newValues.put("jitter", jitter_par);
        newValues.put("date", date_par);
        newValues.put("network", network_par);
        newValues.put("type", type_par);
        newValues.put("lat", lat_par);
        newValues.put("lon", lon_par);
        newValues.put("ip", ip_par);
        newValues.put("isp", isp_par);

        newValues.put("use_socket", use_socket_par);
        newValues.put("use_interface_measurement", use_interface_measurement_par);
        newValues.put("server_name", server_name_par);
        newValues.put("data_received", data_received_par);
        newValues.put("data_sent", data_sent_par);

        if (db != null && db.isOpen() && !db.isReadOnly()) {

            ret = db.insert("results", null, newValues);
        }

        return ret;
    }

    /**
     * orderBy_par and sort_par are joined with a space to form the ORDER BY text; for example,
     * "date" and "DESC" give "date DESC". The column order here is the index order that readResult
     * expects.
     */
    public Cursor query(String orderBy_par, String sort_par) {

        String[] from = new String[] {
                "id",
                "download",
                "upload",
                "latency",
                "jitter",
                "date",
                "network",
                "type",
                "lat",
                "lon",
                "ip",
                "isp",

                "use_socket",
                "use_interface_measurement",
                "server_name",
                "data_received",
                "data_sent"
        };

        String sortOrder = orderBy_par + " " + sort_par;

        return db.query("results", from, null, null, null, null, sortOrder, null);
    }

    /**
     * Moves to the first row and then position_par rows further, so position 0 is the first row
     * and position 2 the third. Returns null for a null, closed or empty cursor, or for a position
     * past the end.
     */
    public TestResult readResult(Cursor cursor_par, int position_par) {

        TestResult workout = null;

        if (cursor_par != null && !cursor_par.isClosed()) {

            if (cursor_par.moveToFirst() && cursor_par.move(position_par)) {

                int id = cursor_par.getInt(0);
                int download = cursor_par.getInt(1);
                int upload = cursor_par.getInt(2);
                int latency = cursor_par.getInt(3);
                int jitter = cursor_par.getInt(4);
                String date = cursor_par.getString(5);
                String network = cursor_par.getString(6);
                int type = cursor_par.getInt(7);
                double lat = cursor_par.getDouble(8);
                double lon = cursor_par.getDouble(9);
                String ip = cursor_par.getString(10);
                String isp = cursor_par.getString(11);

                boolean use_socket = cursor_par.getInt(12) == 1;
                boolean use_interface_measurement = cursor_par.getInt(13) == 1;
                String server_name = cursor_par.getString(14);
                long data_received = cursor_par.getLong(15);
                long data_sent = cursor_par.getLong(16);

                workout = new TestResult(id, download, upload, latency, jitter, date, network, type, lat, lon, ip, isp, use_socket, use_interface_measurement, server_name, data_received, data_sent);
            }
        }

        return workout;
    }

    /**
     * An id of 0 or more deletes that row, -2 deletes every row, and any other negative id deletes
     * nothing. Returns true only when at least one row was removed.
     */
    public boolean delete(long id_par) {

        boolean ret = false;

        final String string_to_check = "id=" + id_par;

        if (db != null && db.isOpen() && !db.isReadOnly()) {

            if (id_par >= 0) {

                ret = db.delete("results", string_to_check, null) > 0;
            }
            else if (id_par == -2) {

                ret = db.delete("results", null, null) > 0;
            }
        }

        return ret;
    }
}
