package io.dordedor.dordedor.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads of the "queries" table shared by the screens and the messaging service.
 */
public class QueryResultsDao {

    /** A cursor on the row of the given query; empty when there is none. */
    public static Cursor getQuery(SQLiteDatabase db, int queryId) {
        return db.query("queries", null, "queryId=?", new String[]{String.valueOf(queryId)},
                null, null, null);
    }

    /** The status of the given query, or "" when there is no such row. */
    public static String getStatus(SQLiteDatabase db, int queryId) {
        Cursor cursor = getQuery(db, queryId);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("status")) : "";
        } finally {
            cursor.close();
        }
    }

    /** The number of new results over all queries. */
    public static int getTotalNewResults(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT TOTAL(numNewResults) FROM queries", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
