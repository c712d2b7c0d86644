/*
 * Shows, for one message, each recipient's read status as fetched from the server. onCreate reads
 * NachrichtID from the intent and the endpoint and Mandant from the settings database, then
 * requestStates shows a progress dialog and fetches on a background thread. That thread hands the
 * rows to the UI thread, which fills the shared list, refreshes the adapter and closes the dialog.
 */
package com.Belnerel.BossMailbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.Belnerel.BossMailbox.Adapters.StatusAdapter;
import com.Belnerel.MailBox.Objects.MessageState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusList extends Activity {
	
	/**
	 * Backing list of the adapter; it is filled on the UI thread before HANDLER_UPDATE_LIST, and
	 * only then is the adapter told about the change.
	 */
	private ArrayList<MessageState> messageStates;
	private ListView lvStates;
	private StatusAdapter statusAdapter;
	private int nachrichtID;
	private ProgressDialog pd;
	private String URL;
	private String Mandant="";
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//Layout setzen
		setContentView(R.layout.statuslist);
		
		//NachrichtenID abfragen
		nachrichtID = getIntent().getExtras().getInt("NachrichtID");
		
		messageStates = new ArrayList<MessageState>();
		lvStates = (ListView)findViewById(R.id.lvStates);
		statusAdapter = new StatusAdapter(this, R.layout.status_row, messageStates);
		
		lvStates.setAdapter(statusAdapter);
		
		getEndpoint();
		GetMandant();
		
		// HANDLER_DISMISS_DIALOG means failure, closes the dialog and says so; HANDLER_UPDATE_LIST
		// means success and refreshes the list first.
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what){
					
					case Utils.HANDLER_DISMISS_DIALOG:
						pd.dismiss();
						Toast.makeText(StatusList.this, "Status konnte nicht abgerufen werden.", Toast.LENGTH_LONG).show();
						break;
					
					case Utils.HANDLER_UPDATE_LIST:
						statusAdapter.notifyDataSetChanged();
						pd.dismiss();
						break;
				}
			}
			
		};
		
		requestStates(nachrichtID);
	}
	
	private void GetMandant() {
		SQLiteDatabase db = openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB,Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery(Utils.GET_MANDANT_SQL,null);
        if(c.moveToFirst()) {
        	Mandant = c.getString(0);
        }
        c.close();
        db.close();
		
	}
	
	/**
	 * Opens the settings database read-only by its absolute path; on any error URL keeps its
	 * previous value, null when nothing was loaded yet.
	 */
	private void getEndpoint()
	{
		try
		{
			SQLiteDatabase sqlDB=SQLiteDatabase.openDatabase(Utils.LOCAL_SETTINGS_DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
						
			Cursor c = sqlDB.rawQuery(Utils.GET_ENDPOINT_SQL, null);
	        
	        if(c != null)
	        {
	        	if(c.moveToFirst())
        			URL=c.getString(0);
	        	c.close();
	        }
	    	sqlDB.close();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void requestStates(final int nachrichtID){
		
		Runnable r = new Runnable(){
			
			@Override
			public void run() {
				
				try{
					
					RestClient rc = new RestClient();
					
					// Path is /status/messageid/<id>/<Mandant>; each row becomes a MessageState
					// whose name is built as "Nachname, Vorname".
					JSONArray ja = rc.GetJSONArray(URL,"/status/messageid/"+nachrichtID+"/"+Mandant);
					final ArrayList<MessageState> states = new ArrayList<MessageState>();
					
					for(int i=0;i<ja.length();i++)
					{
						JSONObject jo = ja.getJSONObject(i);
						
						MessageState ms = new MessageState();						 
						 
						ms.PersonalID = jo.getInt("PersonalID");
						ms.StatusID = jo.getInt("NachrichtenStatusID");
						ms.PersonalName = jo.getString("Nachname")+", "+jo.getString("Vorname");
						
						states.add(ms);
					}
					
					// The list view draws from messageStates, so it is filled on the UI thread.
					handler.post(new Runnable() { public void run() {
						messageStates.addAll(states);
					}});
					handler.sendEmptyMessage(Utils.HANDLER_UPDATE_LIST);
					
				} catch (Exception e){
					
					e.printStackTrace();
					handler.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
				}
			}	
		};
				
		// The dialog is created before the thread starts, so pd is already set when the handler
		// dismisses it.
		pd = ProgressDialog.show(this, "Synchronisation", "Status laden.", true, false);
		Thread t = new Thread(r);
		t.start();		
	}	
}
