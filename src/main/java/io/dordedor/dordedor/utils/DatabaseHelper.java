/*
 * Creates the app's SQLite file with two tables on first open. queries holds one row per saved
 * query, keyed by queryId, with its settings, status, rate and new-result count. results holds
 * rows linked to a query by its number.
 */
package io.dordedor.dordedor.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the saved queries and the results the backend pushed for them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "dordedor.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // status starts as not-verified and numNewResults as 0, so a new row reads "not-verified,
        // 0 new results" in MainActivity. NOT NULL keeps that concatenation from turning NULL.
        db.execSQL("CREATE TABLE queries ("
                + "queryId INTEGER PRIMARY KEY, keywords TEXT, siteId INTEGER, minPrice REAL, "
                + "maxPrice REAL, listingType INTEGER, searchDescription INTEGER, "
                + "highPriority INTEGER, shipsTo INTEGER, currency INTEGER, searchSellers TEXT, "
                + "muteSellers TEXT, categoryContent TEXT, hierarchyContent TEXT, aspects TEXT, "
                + "status TEXT NOT NULL DEFAULT 'not-verified', rate REAL DEFAULT 0, "
                + "numNewResults INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE results ("
                + "query INTEGER, itemTitle TEXT, itemId INTEGER, imageUrl TEXT, itemUrl TEXT, "
                + "listingInfo TEXT, sellingStatus TEXT, endTimestamp TEXT, foundTimestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
