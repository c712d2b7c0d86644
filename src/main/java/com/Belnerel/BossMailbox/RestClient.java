package com.Belnerel.BossMailbox;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Talks to the messaging REST server: every path is appended to the service address.
 */
public class RestClient {
	
	/**
	 * Returns the body of a GET of url + path, or "" when the server does not answer or refuses.
	 */
	public String GetString(String url, String path){
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url + path).openConnection();
			try {
				return read(con.getInputStream());
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Returns the body parsed as a JSONArray, or null when there is no answer.
	 */
	public JSONArray GetJSONArray(String url, String path) throws JSONException {
		String s = GetString(url, path);
		if(s.length() == 0)
			return null;
		return new JSONArray(s);
	}
	
	/**
	 * Sends the parameters form-encoded; throws when the server cannot be reached or refuses them,
	 * so that the caller can keep the request in RESTCache.
	 */
	public void PostData(String url, String path, List<NameValuePair> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for(NameValuePair nvp : params){
			if(body.length() > 0)
				body.append("&");
			body.append(Uri.encode(nvp.getName())).append("=").append(Uri.encode(nvp.getValue()));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url + path).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			if(con.getResponseCode() >= 300)
				throw new IOException("HTTP " + con.getResponseCode() + " for " + path);
		} finally {
			con.disconnect();
		}
	}
	
	private String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while((n = is.read(buffer)) != -1)
			bos.write(buffer, 0, n);
		is.close();
		return bos.toString("UTF-8");
	}
}
