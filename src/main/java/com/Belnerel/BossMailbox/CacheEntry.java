/*
 * Plain holder for an integer ID, a resource string and name-value parameters.
 */
package com.Belnerel.BossMailbox;

import java.util.List;

import org.apache.http.NameValuePair;

public class CacheEntry {
	public int ID;
	public String Resource;
	public List<NameValuePair> Params;
}
