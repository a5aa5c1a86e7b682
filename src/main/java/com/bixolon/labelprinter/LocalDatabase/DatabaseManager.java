/*
 * Keeps two sets of saved settings: printer connection details in ConnectOption and image print
 * options in ImageOption, each as a single row read and written at idx 1. The constructor opens a
 * writable handle through DatabaseHelper. If that fails, db stays null and every method returns
 * its fallback (false, 0, -1, null or an empty string) without touching SQLite. Each insert method
 * counts the table's rows first; if any exist, it hands off to an update method that rewrites row
 * idx 1 one column per UPDATE, and otherwise it inserts a new row. The getters each select one
 * column of row idx 1 and fall back when that row is absent or a SQLiteException is caught.
 */
package com.bixolon.labelprinter.LocalDatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class DatabaseManager {

    /**
     * These table names must match the CREATE TABLE statements in DatabaseHelper, because they are
     * pasted straight into each SQL string.
     */
    private final String TAG = DatabaseManager.class.getSimpleName();
    private final String TABLE = "ConnectOption";
    private final String TABLE_IMAGE = "ImageOption";

    private DatabaseHelper opener;
    /**
     * Shared handle used by every method; it is null when opening failed in the constructor, which
     * checkDatabaseState reports.
     */
    public SQLiteDatabase db;

    public DatabaseManager (Context context) {
        try {
            opener = new DatabaseHelper(context);
            // Opening the writable database is what triggers DatabaseHelper.onCreate on first run.
            // Any exception here is logged and leaves db null rather than failing construction.
            db = opener.getWritableDatabase();
        } catch(Exception e){
            Log.e(TAG,"createDatabase",e);
        }
    }

    /**
     * True when the constructor opened the database; when false, every other method returns its
     * fallback without querying.
     */
    public boolean checkDatabaseState(){
        return db != null;
    }

    /**
     * Returns the number of rows (not columns) in the given table, or 0 when db is null, the
     * cursor is null or a SQLiteException is caught. For example, a table holding one saved row
     * gives 1.
     */
    public int getColumnCount(String table) {
        if(db != null)
        {
            try {
                // The table name is concatenated as an identifier, so it must be a plain table
                // name; within this class it is always TABLE or TABLE_IMAGE.
                String sql = "select * from "+ table +";";
                // try-with-resources closes the cursor even on the early return below.
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null) {
                        return results.getCount();
                    }
                }
            }catch(SQLiteException e){
                Log.e(TAG,"getColumnCount:"+e);
            }
        }
        return 0;
    }

    /**
     * Saves the connection settings and returns true on success. Because it defers to
     * updateConnectionInfo once any row exists, repeated calls keep one row instead of adding
     * rows.
     */
    public boolean insertConnectionInfo(int portType, int printerType, String address, int port)
    {
        if(db != null)
        {
            try
            {
                // Any existing row routes to the update. If rows exist but none has idx 1, the
                // update writes nothing and false is returned.
                if(getColumnCount(TABLE)>0)
                {
                    return updateConnectionInfo(portType,printerType,address,port);
                }

                String query = "insert into " + TABLE;
                query += " (";
                query += "Interface,PrinterType,PrinterAddress,PrinterPort";
                query += ")VALUES(";
                // the address is bound as an argument instead of being pasted into the statement
                query += "'" + portType + "','" + printerType + "',?,'" + port + "');";

                // Integers are written as quoted text, which SQLite's integer column affinity
                // stores as integers. For example, portType 1, printerType 2 and port 9100 produce
                // VALUES('1','2',?,'9100') with the address bound to the ?. On a table never used
                // before, this first row gets idx 1, the row every other method reads.
                db.execSQL(query, new Object[]{address});

                return true;
            }catch(SQLiteException e){
                Log.e(TAG,"insertDatabase:"+e);
                return false;
            }

        }
        return false;
    }

    /**
     * Rewrites all four columns of row idx 1 and returns true, or returns false when db is null,
     * that row is missing or a SQLiteException is caught.
     */
    public boolean updateConnectionInfo(int portType, int printerType, String address, int port) {

        if(db != null)
        {
            try {
                String sql = "select * from "+ TABLE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {

                        // Each column gets its own UPDATE and no transaction wraps them, so an
                        // exception partway leaves the earlier columns already changed while the
                        // method returns false.
                        sql = "update "+ TABLE +" set Interface='" + portType + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE +" set PrinterType='" + printerType + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE +" set PrinterAddress=? WHERE idx = 1;";
                        db.execSQL(sql, new Object[]{address});
                        sql = "update "+ TABLE +" set PrinterPort='" + port + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        return true;
                    }
                }
            } catch(SQLiteException e){
                Log.e(TAG,"updateDatabase:"+e);
            }
        }
        return false;
    }

    /**
     * Reads Interface from row idx 1. A result of -1 means no database, no saved row or a SQLite
     * error, so callers cannot tell those cases apart.
     */
    public int getInterfaceType()
    {
        if(db != null) {
            try {
                String sql = "select Interface from "+ TABLE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        // The cursor starts before the first row, so it must be moved before
                        // reading; column 0 is the single selected column.
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }
            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }

        }
        return -1;
    }

    /**
     * Returns PrinterType from row idx 1, with -1 as the same fallback as getInterfaceType.
     */
    public int getPrinterType()
    {
        if(db != null) {

            try {
                String sql = "select PrinterType from "+ TABLE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }
            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

    /**
     * Unlike the int getters, the fallback here is null rather than -1.
     */
    public String getPrinterAddress()
    {
        if(db != null) {

            try {
                String sql = "select PrinterAddress from "+ TABLE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getString(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return null;
    }

    /**
     * Returns PrinterPort from row idx 1, or -1 under the same conditions as getInterfaceType.
     */
    public int getPrinterPort()
    {
        if(db != null) {

            try {
                String sql = "select PrinterPort from "+ TABLE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }


    /**
     * Saves the image options the same way insertConnectionInfo saves connection settings, but
     * against ImageOption. Any existing row is rewritten through the nine-argument
     * updateConnectionInfo overload; otherwise a new row is inserted with path bound as the only
     * argument.
     */
    public boolean insertImageInfo(int command, String path, int alignment, int width, int dither, int rotate, int brightness, int splitcount, int threshold)
    {
        if(db != null)
        {
            try
            {
                if(getColumnCount(TABLE_IMAGE)>0)
                {
                    // Java picks this overload by its nine-parameter list, so it updates
                    // ImageOption, not ConnectOption.
                    return updateConnectionInfo(command, path, alignment,width, dither, rotate, brightness, splitcount, threshold);
                }

                String query = "insert into " + TABLE_IMAGE;
                query += " (";
                query += "command,path,alignment,width,dither,rotate,brightness,splitcount,threshold";
                query += ")VALUES(";
                // the path is bound as an argument instead of being pasted into the statement
                query += "'" + command + "',?,'" + alignment + "','" + width + "','" + dither + "','" + rotate + "','" + brightness + "','" + splitcount + "','" + threshold + "');";

                // For example, command 0 and alignment 1 become '0' and '1' in the VALUES list.
                // The remaining six integers follow the same quoting and SQLite stores them as
                // integers, while path fills the ?.
                db.execSQL(query, new Object[]{path});

                return true;
            }catch(SQLiteException e){
                Log.e(TAG,"insertDatabase:"+e);
                return false;
            }

        }
        return false;
    }
    /**
     * Overload of the connection updater that targets ImageOption. It rewrites all nine columns of
     * row idx 1 and returns false when db is null, that row is missing or a SQLiteException is
     * caught.
     */
    public boolean updateConnectionInfo(int command, String path, int alignment, int width, int dither, int rotate, int brightness, int splitcount, int threshold) {

        if(db != null)
        {
            try {
                String sql = "select * from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {

                        // As with the connection update, each column is a separate UPDATE outside
                        // a transaction, so a failure midway leaves earlier columns written.
                        sql = "update "+ TABLE_IMAGE +" set command='" + command + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE_IMAGE +" set path=? WHERE idx = 1;";
                        db.execSQL(sql, new Object[]{path});
                        sql = "update "+ TABLE_IMAGE +" set alignment='" + alignment + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE_IMAGE +" set width='" + width + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE_IMAGE +" set dither='" + dither + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE_IMAGE +" set rotate='" + rotate + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE_IMAGE +" set brightness='" + brightness + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE_IMAGE +" set splitcount='" + splitcount + "' WHERE idx = 1;";
                        db.execSQL(sql);
                        sql = "update "+ TABLE_IMAGE +" set threshold='" + threshold + "' WHERE idx = 1;";
                        db.execSQL(sql);

                        return true;
                    }
                }
            } catch(SQLiteException e){
                Log.e(TAG,"updateDatabase:"+e);
            }
        }
        return false;
    }

    /**
     * Reads command from row idx 1, with -1 as the fallback for no database, no row or an error.
     */
    public int getImageCommand()
    {
        if(db != null) {
            try {
                String sql = "select command from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }
            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }

        }
        return -1;
    }

    /**
     * The fallback here is an empty string, not null as in getPrinterAddress, so callers of the
     * two string getters must check differently.
     */
    public String getImagePath()
    {
        if(db != null) {

            try {
                String sql = "select path from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getString(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return "";
    }

    /**
     * This getter and the five after it share one pattern: select a single column of row idx 1 and
     * return it, or return -1 when the row or database is missing or a SQLiteException occurs.
     */
    public int getImageAlignment()
    {
        if(db != null) {

            try {
                String sql = "select alignment from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

    public int getImageWidth()
    {
        if(db != null) {

            try {
                String sql = "select width from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

    public int getImageDither()
    {
        if(db != null) {

            try {
                String sql = "select dither from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

    public int getImageRotate()
    {
        if(db != null) {

            try {
                String sql = "select rotate from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

    public int getImageBrightness()
    {
        if(db != null) {

            try {
                String sql = "select brightness from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

    public int getImageSplitCount()
    {
        if(db != null) {

            try {
                String sql = "select splitcount from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

    /**
     * Last of the image getters. As with the others, a stored -1 cannot be told apart from the
     * fallback.
     */
    public int getImageThreshold()
    {
        if(db != null) {

            try {
                String sql = "select threshold from "+ TABLE_IMAGE +" WHERE idx = 1;";
                try (Cursor results = db.rawQuery(sql, null)) {
                    if(results != null && results.getCount()>0) {
                        results.moveToFirst();
                        return results.getInt(0);
                    }
                }

            } catch (SQLiteException e){
                Log.e(TAG,"selectDatabase:"+e);
            }
        }
        return -1;
    }

}
