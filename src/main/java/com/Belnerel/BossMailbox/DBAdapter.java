package com.Belnerel.BossMailbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens (and creates if needed) the settings database at Utils.LOCAL_SETTINGS_DB_PATH, the same
 * file the activities open as BossMailboxSettings.db.
 */
public class DBAdapter {
	private SQLiteDatabase db;
	
	/** Its only caller, RESTCache, has no Context and passes null. */
	public DBAdapter(Context context){
	}
	
	public void OpenDatabase(){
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
