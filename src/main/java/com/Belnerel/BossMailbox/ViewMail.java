/*
 * Shows one mailbox message whose text, subject, sender, current user and message ID arrive as
 * intent extras, with sender and recipient names looked up by ID in a local Personal table. The
 * recipient line starts with only the current user (personalID); a toggle button fetches the full
 * list from a REST service on a worker thread, and the Handler h re-renders the list on the UI
 * thread. The service URL is read from the settings database before anything else in onCreate, and
 * Mandant at its end, so both are set before any click can start a fetch. The status button
 * (opening StatusList) shows only when the current user sent the message; otherwise the answer
 * button (opening NewMail) shows.
 */
package com.Belnerel.BossMailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewMail extends Activity {
	// variables
	private int absender;
	private int nachrichtID;
	private int personalID;
	private int status;
	private String betreff;
	private String nachricht;
	/**
	 * Recipient IDs to display; replaced on the UI thread by the server's list that message 1 of
	 * getRecipients carries, while the list is expanded.
	 */
	private int[] recipients;
	/**
	 * Last path segment of the status request; stays empty when the settings table has no Mandant
	 * row.
	 */
	private String Mandant = "";
	// Klassen
	private TextView tvAbsender;
	private TextView tvRecipients;
	private TextView tvNachricht;
	private LinearLayout llShowState;
	private Button btnShowStatus;
	private Button btnAnswer;
	private ImageButton btnShowRecipients;
	/**
	 * Message codes: 1 means recipients were loaded, 2 means the fetch failed, 3 means loading has
	 * started.
	 */
	private Handler h;
	// settings
	private boolean showRecipients = false;
	private String URL;
		
	private static final int MENU_ANSWER = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_view);
		getEndpoint();
		// If the extras bundle is missing, the exception is caught and fields not yet read keep
		// their defaults (0 or null).
		try{
			nachricht = getIntent().getExtras().getString("Nachricht");
			betreff = getIntent().getExtras().getString("Betreff");
			absender = getIntent().getExtras().getInt("Absender");
			personalID = getIntent().getExtras().getInt("PersonalID");
			nachrichtID= getIntent().getExtras().getInt("NachrichtID");
			status = getIntent().getExtras().getInt("Status");
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		tvAbsender = (TextView)findViewById(R.id.tvAbsender);
		tvRecipients = (TextView)findViewById(R.id.tvRecipients);
		tvNachricht = (TextView)findViewById(R.id.tvNachricht);
		btnShowRecipients = (ImageButton)findViewById(R.id.btnShowRecipients);
		
		btnShowRecipients.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(!showRecipients) {
					showRecipients				= true;
					UpdateRecipientsThread();
					btnShowRecipients.setImageResource(R.drawable.up);
				}
				else {
					showRecipients 				= false;
					btnShowRecipients.setImageResource(R.drawable.down);
					// Collapsing returns to the initial view, showing only the current user as
					// recipient.
					setAbsender();
					recipients 					= new int[1];
					recipients[0]			 	= personalID;
					setRecipients();
				}
							
			}
        });
		
		setAbsender();
		recipients 					= new int[1];
		recipients[0]			 	= personalID;
		setRecipients();
		tvNachricht.setText(nachricht);
		
		llShowState = (LinearLayout)findViewById(R.id.llStates);
		btnShowStatus = (Button)findViewById(R.id.btnShowStates);
		
		btnShowStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ViewMail.this, StatusList.class);
				intent.putExtra("NachrichtID", nachrichtID);
				startActivity(intent);				
			}
        }); 
		
		btnAnswer = (Button)findViewById(R.id.btnAnswer);
		// The layout in use may have no answer button, in which case only the status panel's
		// visibility is set.
		if(btnAnswer != null) {
			btnAnswer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent intent = new Intent(ViewMail.this, NewMail.class);
					intent.putExtra("IsAnswer", true);
					intent.putExtra("Nachricht", nachricht);
					intent.putExtra("Betreff", betreff);
					intent.putExtra("Absender", absender);
					intent.putExtra("PersonalID", personalID);
					startActivity(intent);	
				}
			});
			
			// Sender equals the current user, so this is a sent message: show delivery status
			// instead of an answer option.
			if(absender == personalID) {
				llShowState.setVisibility(LinearLayout.VISIBLE);
				btnAnswer.setVisibility(Button.GONE);
			} else {
				llShowState.setVisibility(LinearLayout.GONE);
				btnAnswer.setVisibility(Button.VISIBLE);
			}
		}
		else {
			if(absender == personalID) llShowState.setVisibility(LinearLayout.VISIBLE);
			else llShowState.setVisibility(LinearLayout.GONE);
		}
			
			// Created on the main thread, so handleMessage runs there and may touch views; clicks
			// that use it arrive only after onCreate returns.
			h	= new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							switch(msg.what) 
							{
							case 1:
								// A list that arrives after collapsing is dropped.
								if(showRecipients) {
									recipients = (int[])msg.obj;
									setRecipients();
								}
								break;
							case 2:
								tvRecipients.setText("Empfänger konnten nicht abgerufen werden.");
								break;
							case 3:
								tvRecipients.setText("Daten werden geladen...");
								break;
							
							}
						}
					};
					
			GetMandant();
	}
	
	private void GetMandant()
	{
		SQLiteDatabase	   db	= openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
		Cursor 		   		c	= db.rawQuery("SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Mandant'", null);
		
		if(c.moveToFirst()) Mandant	= c.getString(0);
		
		c.close();
		db.close();
	}
	
	/**
	 * Returns 1 for wide screens, else 0; for example width 800 gives 0 in landscape (below 1024)
	 * but 1 in portrait (at least 600).
	 */
	private int getLayout() {
		int ret 					= 0;
		Display display 			= getWindowManager().getDefaultDisplay(); 
		int width 					= display.getWidth();
		Configuration config		= getResources().getConfiguration();
		
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(width >= 1024) ret 	= 1;
		}
		else {
			if(width >= 600) ret 	= 1;
		}
		
		return ret;
	}
	
	private void UpdateRecipientsThread()
	{
		Runnable r = new Runnable() { public void run() {
			// Sent first so the loading text shows while the network call runs.
			h.sendEmptyMessage(3);
			getRecipients();
		}};
		Thread t = new Thread(r);
		t.start();	
	}
	
	private void getEndpoint()
	{
		Cursor 		c;
		SQLiteDatabase sqlDB;		
		
		try {
			sqlDB 	= SQLiteDatabase.openDatabase("data/data/com.Belnerel.BossMailbox/databases/BossMailboxSettings.db", null, SQLiteDatabase.OPEN_READONLY);
		      				
			c =  sqlDB.rawQuery("SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Endpoint'", null);			
			// URL stays null when no Endpoint row exists.
			if (c.moveToFirst()) { URL = c.getString(0); }
			c.close();
			
			sqlDB.close();
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	private void setAbsender()
	{
		Cursor		   	c;
		SQLiteDatabase 	sqlDB	= null;
				
		// try the known database paths until one opens
		for(int cs=0; sqlDB == null && cs<3; cs++)
		{ 
			try { sqlDB = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY); } 
			catch(Exception e) { }
		}
		
		try
		{ 
			c = sqlDB.rawQuery("SELECT Name FROM Personal WHERE ID = " + absender, null);
			
			if (c.moveToFirst()) { tvAbsender.setText(c.getString(0)); }
			c.close();
			
			sqlDB.close();
			
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	@SuppressWarnings("resource")
	private void getRecipients() {
		try {
			RestClient rc	= new RestClient();
			// For nachrichtID 42 and Mandant "A" the path is "/status/messageid/42/A"; the
			// response is expected to be an array of objects each holding an integer PersonalID.
			JSONArray ja	= rc.GetJSONArray(URL, "/status/messageid/" + nachrichtID + "/" + Mandant);  
			JSONObject jo;
			
			int[] ids		= new int[ja.length()];
			
			for(int i = 0; i<ja.length(); i++) {
				jo			= ja.getJSONObject(i);
				
				ids[i] = jo.getInt("PersonalID");
			}
			h.obtainMessage(1, ids).sendToTarget();
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any network or JSON error lands here and shows the failure text instead of the list.
			h.sendEmptyMessage(2);
		}
	}
	
	@SuppressWarnings("resource")
	private void setRecipients()
	{
		Cursor		   	c;
		SQLiteDatabase 	sqlDB	= null;
				
		// try the known database paths until one opens
		for(int cs=0; sqlDB == null && cs<3; cs++)
		{ 
			try { sqlDB = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY); } 
			catch(Exception e) { }
		}
		
		try
		{ 
			String l 	= "", rl = "";
			
			// Builds the SQL ID list, e.g. {3, 7, 9} becomes "3, 7, 9", with no separator after
			// the last entry.
			for(int i=0; i<recipients.length; i++)
			{
				l		= l + Integer.toString(recipients[i]);
						
				if(i < (recipients.length - 1)) l = l + ", ";
			}
			
			c = sqlDB.rawQuery("SELECT Name FROM Personal WHERE ID IN (" + l + ")", null);
			
			if (c.moveToFirst()) { 
				// Names are joined with "; " in the order the query returns them; IDs with no
				// Personal row are simply absent.
				for(int i=0; i<c.getCount(); i++){
					rl = rl + c.getString(0);
					
					if(i < (c.getCount() - 1)) rl = rl + "; ";
					
					c.moveToNext();
				}
				// Only set when at least one name matched, otherwise the previous text stays.
				tvRecipients.setText(rl);
			}
			c.close();
			
			sqlDB.close();
			
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ANSWER, 0, "Antworten");
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_ANSWER:
			// Same extras as the answer button, so NewMail opens as a reply either way.
			Intent intent = new Intent(ViewMail.this, NewMail.class);
			intent.putExtra("IsAnswer", true);
			intent.putExtra("Nachricht", nachricht);
			intent.putExtra("Betreff", betreff);
			intent.putExtra("Absender", absender);
			intent.putExtra("PersonalID", personalID);
			startActivity(intent);		
			break;
		}
		
		return false;
	}
}
