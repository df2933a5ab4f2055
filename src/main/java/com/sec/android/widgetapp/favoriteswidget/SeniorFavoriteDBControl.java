/*
 * Wraps a writable SQLite database for the favorites table named by SeniorFavoriteDBHelper. The
 * constructor opens the connection, the query methods return cursors over the slot rows, and close
 * releases it through the helper. Selections are raw SQL strings, mostly with no bound arguments,
 * so callers build their own WHERE text, as the widget activities and service do.
 */
package com.sec.android.widgetapp.favoriteswidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SeniorFavoriteDBControl {
	
    StringBuilder mStringBuilder = new StringBuilder();
    
	private SeniorFavoriteDBHelper mHelper;
	private SQLiteDatabase mDb;
	 
 
        public SeniorFavoriteDBControl(Context c){
                mHelper = new SeniorFavoriteDBHelper(c);
                // Opened once here; every method uses this connection until close.
                mDb = mHelper.getWritableDatabase();
 
        }
 
        public long insert(ContentValues contentValues) {

                // Returns the new row id, or -1 when the insert fails.
                long stat = mDb.insert(SeniorFavoriteDBHelper.getTableName(), null, contentValues);
                return stat;
        }

        public int update(ContentValues contentValues, String selection) {
                // Returns the number of rows the selection changed.
                int count =  mDb.update(SeniorFavoriteDBHelper.getTableName(), contentValues, selection, null);
                return count;
        }

        public int delete(String selection) {
     
                // Returns the number of rows the selection removed.
                int count = mDb.delete(SeniorFavoriteDBHelper.getTableName(), selection, null);
                return count;
        }

        public int delete(String selection, String[] selectionArgs) {
                // Each ? in the selection takes the next argument.
                return mDb.delete(SeniorFavoriteDBHelper.getTableName(), selection, selectionArgs);
        }

        public Cursor query() {
                String[] cols = {"_id","raw_contact_id","contact_id","display_name","photo","type","data_id","position","widget_id","display_name_primary"};
        
                // An empty selection applies no WHERE clause, so every slot of every widget is
                // returned in _id order.
                String selection = "";
                String sortOrder = "_id ASC";
     
                return mDb.query(SeniorFavoriteDBHelper.getTableName(), cols, selection, null, null, null, sortOrder);
        }
        
        public Cursor queryforLabel() {
        	// Returns null when the database is already closed and also when the query throws, so
        	// callers must handle a null cursor.
        	if (mDb.isOpen() == false)
        		return null;        	
        	String[] cols = {"contact_id","data_id", "position"};        	
        	String selection = ""; 
        	String sortOrder = "_id ASC";  
        	
        	Cursor cursor = null;
        	
        	try {
        		cursor = mDb.query(SeniorFavoriteDBHelper.getTableName(), cols, selection, null, null, null, sortOrder);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
        	return cursor;
        }
        
     /**
      * The selection is a full WHERE clause; for example, widget_id = '5' AND position = '0'.
      */
     public Cursor idQuery(String selection) {

    	String[] cols = {"_id","raw_contact_id","contact_id","display_name","photo","type","data_id","position","widget_id","display_name_primary"};
        String sortOrder = "_id ASC"; 
        return mDb.query(SeniorFavoriteDBHelper.getTableName(), cols, selection, null, null, null, sortOrder);
 
      }
     

        public void close () {
                // Closing the helper closes the database, so cursors already returned should be
                // closed first, as the callers here do.
                mHelper.close();
        }
    
        public boolean isOpen () {
            return mDb.isOpen();
        }
}
