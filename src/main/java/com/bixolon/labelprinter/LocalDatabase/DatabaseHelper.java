/*
 * Creates and opens the local SQLite file IFTool.db at schema version 1, holding the ConnectOption
 * and ImageOption tables, each keyed by an autoincrementing idx. Both callbacks run the same
 * CREATE TABLE IF NOT EXISTS statements, so missing tables are added and existing ones keep their
 * rows.
 */
package com.bixolon.labelprinter.LocalDatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(Context context) {
        super(context, "IFTool.db", null, 1);
    }

    /**
     * Runs when the file is first created. A SQLiteException is only logged, so the open goes on
     * even if a table was not made.
     */
    @Override
    public void onCreate(SQLiteDatabase _db) {

        String connectOptionTable = "CREATE TABLE IF NOT EXISTS ConnectOption (idx integer primary key autoincrement, Interface integer, PrinterType integer, PrinterAddress text, PrinterPort integer)";
        String imageOptionTable = "CREATE TABLE IF NOT EXISTS ImageOption (idx integer primary key autoincrement, command integer, path text, alignment integer, width integer, dither integer, rotate integer, brightness integer, splitcount integer, threshold integer)";
        try {

            _db.execSQL(connectOptionTable);
            _db.execSQL(imageOptionTable);

        } catch (SQLiteException e) {
            Log.e(TAG,"onCreate:"+e);
        }
    }

    /**
     * Ignores both version numbers and only adds missing tables; existing columns are not altered.
     */
    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {

        String connectOptionTable = "CREATE TABLE IF NOT EXISTS ConnectOption (idx integer primary key autoincrement, Interface integer, PrinterType integer, PrinterAddress text, PrinterPort integer)";
        String imageOptionTable = "CREATE TABLE IF NOT EXISTS ImageOption (idx integer primary key autoincrement, command integer, path text, alignment integer, width integer, dither integer, rotate integer, brightness integer, splitcount integer, threshold integer)";
        try {

            _db.execSQL(connectOptionTable);
            _db.execSQL(imageOptionTable);

        } catch (SQLiteException e) {
            Log.e(TAG,"onUpgrade:"+e);
        }
    }
}
