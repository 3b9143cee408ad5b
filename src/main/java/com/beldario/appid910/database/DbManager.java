/*
 * Wraps one SQLiteOpenHelper per table: each subclass names its table through getTableName and
 * gives its create statement through getCreateTable, and the constructor opens a writable handle
 * kept in db. Opening runs onCreate for a new file or onUpgrade for an older one, once per file
 * version, and both act only when the name is user_db.sqlite; so only the subclass that first
 * opens a new user_db.sqlite gets its table made that way, and isTableExists or
 * createTableIfNotExists make the rest. Insert, update, delete and select go straight to db for
 * the subclass's table, closeDatabase nulls db and initDatabase reopens it.
 */
package com.beldario.appid910.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid910.helper.FlurryUtil;
import com.beldario.appid910.helper.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper{
	String LOG_TAG = "DbManager";
	
	static final int MY_DB_VER = 1;

	/**
	 * Shared by every query method; it is null after closeDatabase until initDatabase runs.
	 */
	SQLiteDatabase db = null;
	
	String dbName = "";
		
    // Это как замок. Правила такие: пока есть хотя бы один читатель, писать никто не может. ReentrantReadWriteLock позволяет напрямую добраться до 
    // создания read и write локов через свои публичные методы. Но код станет не очень читаемым. Поэтому я создаю read и write локи в дополнительных переменных.
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();
    
    /**
     * Kept for copyDatabaseFromAsset, which needs the database path and the assets.
     */
    private Context context;
    
	/**
	 * Both are called from the base constructor through onCreate, before the subclass's own fields
	 * are set, so overrides must not read subclass fields.
	 */
	public abstract String getCreateTable();
	public abstract String getTableName();	

	public DbManager(Context context, String name, int version) {
		super(context, name, null, version);
		
		// Set before getWritableDatabase below, because that call may run onCreate or onUpgrade,
		// which compare this name with user_db.sqlite.
		dbName = name;				
		
		Log.d(LOG_TAG, "constructor called");
		
		this.context = context;
				
        // Opening runs onCreate when the stored version is 0, or onUpgrade when it is lower than
        // version, before the constructor returns.
        db = getWritableDatabase();        
	}
	
	public DbManager(DbContext context, String name, int version) {
		super(context, name, null, version);
		
		dbName = name;
		
		Log.d(LOG_TAG, "constructor called");
		
		this.context = context;		
		
        db = getWritableDatabase();        
	}
	
	/**
	 * With MY_DB_VER a file whose stored version is 0 goes through onCreate, which changes nothing
	 * unless the name is user_db.sqlite.
	 */
	public DbManager(DbContext dbContext, String dbName) {
		this(dbContext, dbName, MY_DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Other files are left as they are; for them SQLiteOpenHelper only records the new
		// version.
		if (dbName.equals("user_db.sqlite"))
		{
			db.execSQL(getCreateTable());
		}			
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
				
		if (dbName.equals("user_db.sqlite"))
		{
			// Обновление таблицы markers для старых версий
			if (oldVersion == 4)
			{
				Log.d(LOG_TAG, "Alter table call");
				String query = "ALTER TABLE markers ADD COLUMN app_id TEXT";				
				db.execSQL(query);				
			}
		}
	}
	
    /**
     * Reopens the database after closeDatabase.
     */
    public void initDatabase() {
		// Reopens only after closeDatabase has nulled db; while a handle is held this does
		// nothing.
		if (db == null) {
			db = getWritableDatabase();
		}
	}
	        
	public void closeDatabase() {
		if (db != null) {
			Log.d(LOG_TAG, "Закрыли DB");
			db.close();
			// Null makes the guarded methods return false or do nothing until initDatabase.
			db = null;
		}
	}
	    
	public String getDropTable(){
		// Only builds the statement for the caller to run; IF EXISTS keeps a missing table from
		// raising an error.
		return "DROP TABLE IF EXISTS "  + getTableName();
	}
	
	public long insert(ContentValues values, String nullColumnHack)
	{
		long rowID = -1;
		// Held for the whole insert and released in finally, so an exception cannot leave it held.
		readLock.lock();
		try
		{
			// Gives -1 when SQLiteDatabase.insert reports failure; any exception, including a
			// NullPointerException when db is null after closeDatabase, is logged and also leaves
			// -1.
			rowID = db.insert(getTableName(), nullColumnHack, values);			
		}
		catch (SQLiteException e)
		{
			Log.d(LOG_TAG,  "SQLiteException= " + e);
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG,  "1 Exception= " + e);
		}		
		finally
        {
			readLock.unlock();
        }
		
		return rowID;
	}
	
	public long insert(ContentValues values)
	{
		// With no nullColumnHack an empty values set cannot be inserted and the call gives -1.
		return insert(values, null);
	}
	
	public boolean createTable()
	{
		if(db == null)
		{
			Log.d(LOG_TAG,  "DB IS NULL!!!!");
			return false;			
		}
		// Unlike the null check above, an SQL error here is not caught and reaches the caller.
		db.execSQL(getCreateTable());
		
		return true;
	}

	// Проверка существавания таблиц
	public boolean isTableExists() 
	{
		if (db == null)
		{
			return false;
		}	
				
		Cursor c = null;
		// DISTINCT keeps the result to one row even when indexes or triggers share this tbl_name
		// in sqlite_master.
		String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'";
		c = db.rawQuery(query, null);
		if (c != null ) {
		    if  (c.getCount() > 0) {
		    	c.close();
		        return true;
		    }
		    c.close();
		}
		
		// A missing table is created here only in user_db.sqlite, yet false is still returned: the
		// first call on a new table gives false, the next gives true.
		onCreate(db);
		
		return false;
	}
	
	// Проверка существавания таблицы без ее создания
	private boolean isTableExistsWithoutCreating(SQLiteDatabase db) 
	{
		if (db == null)
		{
			return false;
		}	
				
		Cursor c = null;
		
		String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'";
		
		c = db.rawQuery(query, null);
		if (c != null ) {
		    if  (c.getCount() > 0) {
		    	c.close();
		        return true;
		    }
		    c.close();
		}
				
		return false;
	}
	
	// Публичный метод проверки существования таблицы без ее создания
	public boolean isTableExistsWithoutCreating() 
	{
		return isTableExistsWithoutCreating(db);
	}
	
	public void createTableIfNotExists() 
	{					
		// Unlike isTableExists there is no null check, so db must be open.
		Cursor c = null;
		String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'";
		c = db.rawQuery(query, null);
		if (c != null ) {
		    if  (c.getCount() > 0) {
		    	c.close();
		    	return;
		    }
		    c.close();
		}
		onCreate(db);
	}
	
	public int delete()
	{
		// A null where clause removes every row; the result is the number of rows removed.
		return delete(null, null);
	}
	
	public int delete(String whereClause, String[] whereArgs)
	{
		return db.delete(getTableName(), whereClause, whereArgs);
	}
	
	public int update(ContentValues values, String whereClause, String[] whereArgs) {
        try {
			// Gives the number of changed rows, or -1 after any exception, which is only logged.
			return db.update(getTableName(),
					values,
					whereClause,
					whereArgs);
		} catch (Exception e) {
			Log.d(LOG_TAG,  "2 Exception= " + e);
			return -1;
		}
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, 
														String[] selectionArgs, String groupBy, 
														String having, String orderBy, String limit) {
		
		// Rows are keyed 0, 1, 2 in cursor order, so data.size() is the row count and an empty
		// result is an empty array.
		SparseArray<HashMap<String, String>> data = new SparseArray<HashMap<String,String>>();
		try
		{
			Cursor c = db.query(getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		    if (c != null) {		    
				if (c.moveToFirst()) {
					int count = 0;
				    do {		      
				    	
				    	HashMap<String, String> columnList = new HashMap<String,String>();
				    	// columns must be non-null, since its length drives this loop and only the
				    	// named columns are copied.
				    	for(int i = 0; i< columns.length; i++)
				    	{
				    		int columnIndex = c.getColumnIndex(columns[i]);
				    		// Every value is read as a String; an SQL NULL becomes a null map
				    		// value.
				    		String columnText = c.getString(columnIndex);
				    		columnList.put(columns[i], columnText);
				    	}
				    	// Example: columns {"name", "map_id"} over two rows gives data.get(0) and
				    	// data.get(1), each a map with those two keys.
				    	data.put(count, columnList);
				    	count++;		        
				    } while ((c.moveToNext()));
				}
		        c.close();	        
		    }			
		}
        catch (SQLiteException e)
        {
        	// A failed query is logged and reported with the file, table and selection; rows
        	// gathered before the failure, usually none, are still returned.
        	Log.e(LOG_TAG, e.getMessage());
        	FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        	
        }		
	    
        catch (IllegalArgumentException e)
        {
        	Log.e(LOG_TAG, "IllegalArgumentException select");
        	FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + selection, e);
        } 
				
		return data;
	}
	
	public Cursor selectCursor(String[] columns){
		return selectCursor(columns, null);
	}
	
	public Cursor selectCursor(String[] columns, String orderBy){
		// Every row, no filter; the caller must close the cursor.
		return db.query(getTableName(), columns, null, null, null, null, orderBy, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, 
			String[] selectionArgs) {
		return select(columns, selection, selectionArgs, null, null, null, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns, String selection, 
			String[] selectionArgs, String orderBy) {
		return select(columns, selection, selectionArgs, null, null, orderBy, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns) {
		return select(columns, null, null, null, null, null, null);
	}
	
	public SparseArray<HashMap<String, String>> select(String[] columns, String orderby) {
		return select(columns, null, null, null, null, orderby, null);
	}
	
	public int getVersion() {
		return db.getVersion();
	}
	
	public void setVersion(int version) {
		// Changing the stored version decides whether the next helper opening this file runs
		// onCreate or onUpgrade.
		db.setVersion(version);
	}
	
	public boolean copyDatabaseFromAsset()
	{
		try {			
			// The parent of the user_db.sqlite path is the app's databases directory; the copy
			// goes there under the name Settings gives.
			String destPath = context.getDatabasePath("user_db.sqlite").getParent();

            String dbFileName = new Settings().getDbFileNameIfDbNotExisting(context);
            
        	String outFileName = destPath + "/" + dbFileName;
        	Log.d(LOG_TAG, "outputFileName= " + outFileName);

        	// Both streams close when the block ends, also on failure, and FileOutputStream
        	// replaces any file already at that path.
        	try (InputStream is = context.getAssets().open("main.sqlite");
        	     OutputStream output = new FileOutputStream(outFileName)) {

	        	byte[] buffer = new byte[1024];
	            int length;
	            // Copies in 1 KB chunks; read gives -1 at the end of the asset, which stops the
	            // loop.
	            while ((length = is.read(buffer))>0){
	              output.write(buffer, 0, length);
	            }

	            output.flush();
        	}
        	return true;

		} catch (IOException e) {		
			// An IOException is logged and gives false.
			Log.d(LOG_TAG, "IOException");			
			return false;
		}
	}
	
	public boolean inTransaction()
	{
		if(db == null)
		{
			return false;
		}
		return db.inTransaction();
	}
	
	public void endTransaction()
	{
		if(db != null)
		{
			// Commits only if setTransactionSuccessful ran since beginTransaction, otherwise rolls
			// back, so call it in a finally block after beginTransaction.
			db.endTransaction();
		}
	}
	
	public void beginTransaction()
	{
		if(db != null)
		{
			db.beginTransaction();
		}
	}
	
	public void setTransactionSuccessful()
	{
		if(db != null)
		{
			db.setTransactionSuccessful();
		}
	}
	
}
