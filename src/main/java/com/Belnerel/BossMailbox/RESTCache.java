/*
 * Keeps a persistent queue of pending requests in the RESTCache table. Each row holds a resource
 * string and its name/value parameters under an integer ReqID. PutToCache appends with the next
 * ID, GetFirstCacheEntry reads the lowest ID, RemoveFromCache deletes by ID and GetCacheLength
 * counts rows, so callers drain oldest first by reading, then removing. Every method closes the
 * database before returning.
 */
package com.Belnerel.BossMailbox;

import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RESTCache {
private DBAdapter dbAdapter;
	
	public RESTCache(){
		dbAdapter = new DBAdapter(null);
		dbAdapter.OpenDatabase();
		// ReqID has no key or uniqueness constraint; unique, rising IDs come only from PutToCache
		// taking MAX plus one.
		dbAdapter.ExecSQL("CREATE TABLE IF NOT EXISTS RESTCache(ReqID integer,Resource Text,Params Text);");
		dbAdapter.CloseDatabase();
	}
	
	/**
	 * Params are stored as "name=value" pairs joined by "&", e.g. [a=1, b=2] becomes "a=1&b=2";
	 * names and values are percent-encoded, so "&", "=" and empty values split back unchanged.
	 */
	public void PutToCache(String Resource, List<NameValuePair> Params){
		String p = "";
		for(int i = 0; i < Params.size(); i++){
			NameValuePair nvp = Params.get(i);
			p += Uri.encode(nvp.getName());
			p += "=";
			p += Uri.encode(nvp.getValue());
			if(i < Params.size() - 1)
				p += "&";
		}
		if(dbAdapter == null)
			dbAdapter = new DBAdapter(null);
		dbAdapter.OpenDatabase();
		// Stays 0 if the query throws, so the new row then gets ID 1.
		int index = 0;
		try {
			Cursor c = dbAdapter.Query("SELECT MAX(ReqID) AS MaxID FROM RESTCache");
			if (c.moveToFirst()) {
				do {
					index = c.getInt(0);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: with IDs 3 and 7 stored, MAX is 7 and the new row gets 8; freed IDs below the
		// maximum are not reused.
		index++;
		// single quotes are doubled so the text cannot break out of the SQL literal
		String sql = String.format("INSERT INTO RESTCache(ReqID, Resource, Params) VALUES(%d, '%s', '%s')", index, String.valueOf(Resource).replace("'", "''"), p.replace("'", "''"));
		dbAdapter.ExecSQL(sql);
		dbAdapter.CloseDatabase();		
	}
	
	public int GetCacheLength(){
		int l = 0;
		if(dbAdapter == null)
			dbAdapter = new DBAdapter(null);
		dbAdapter.OpenDatabase();
		try {
			Cursor c = dbAdapter.Query("SELECT COUNT(ReqID) AS CountIDs FROM RESTCache");
			if (c.moveToFirst()) {
				do {
					l = c.getInt(0);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbAdapter.CloseDatabase();
		return l;
	}
	
	/**
	 * On an empty table the returned entry keeps CacheEntry's default ID, Resource and Params.
	 */
	public CacheEntry GetFirstCacheEntry(){
		CacheEntry ce = new CacheEntry();
		String params = "";
		if(dbAdapter == null)
			dbAdapter = new DBAdapter(null);
		dbAdapter.OpenDatabase();
		Cursor c;
		// Ascending ReqID with LIMIT 1 picks the oldest entry still queued.
		String sql = "SELECT ReqID, Resource, Params FROM RESTCache ORDER BY ReqID " +
		"LIMIT 1";
		try {
			c = dbAdapter.Query(sql);
			if (c.moveToFirst()) {
				do {
					ce.ID = c.getInt(0);
					ce.Resource = c.getString(1);
					params = c.getString(2);
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		List<NameValuePair> lnvp = new LinkedList<NameValuePair>();
		if(params.length() > 0) {
			String[] allParams = params.split("&");
			for(int i = 0; i < allParams.length; i++){
				// An empty value was stored as "name="; the limit -1 keeps its empty token.
				String[] nvp = allParams[i].split("=", -1);
				BasicNameValuePair bnvp = new BasicNameValuePair(Uri.decode(nvp[0]),Uri.decode(nvp[1]));
				lnvp.add(bnvp);
			}
			// Params is set only when the stored string is non-empty, so an entry saved with no
			// parameters keeps the CacheEntry default.
			ce.Params = lnvp;
		}
		dbAdapter.CloseDatabase();
		return ce;
	}
	
	public void RemoveFromCache(int ID){
		if(dbAdapter == null)
			dbAdapter = new DBAdapter(null);
		dbAdapter.OpenDatabase();
		// Deleting an ID that is not present changes nothing.
		dbAdapter.ExecSQL("DELETE FROM RESTCache WHERE ReqID = " + ID);
		dbAdapter.CloseDatabase();
	}
}
