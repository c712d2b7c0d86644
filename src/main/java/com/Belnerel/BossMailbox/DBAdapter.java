package com.Belnerel.BossMailbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the settings database. Without a Context it opens (and creates if needed) the file at
 * Utils.LOCAL_SETTINGS_DB_PATH, the same file the activities open as BossMailboxSettings.db.
 */
public class DBAdapter {
	private Context context;
	private SQLiteDatabase db;
	
	public DBAdapter(Context context){
		this.context = context;
	}
	
	public void OpenDatabase(){
		if(context != null)
			db = context.openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB, Context.MODE_PRIVATE, null);
		else
			db = SQLiteDatabase.openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB_PATH, null);
	}
	
	public void ExecSQL(String sql){
		db.execSQL(sql);
	}
	
	public Cursor Query(String sql){
		return db.rawQuery(sql, null);
	}
	
	public void CloseDatabase(){
		db.close();
	}
}
