/*
 * Runs in the background, polling a REST endpoint for new mailbox messages for one person and
 * storing them in the local settings database. On creation it reads the endpoint, Mandant and poll
 * interval from the settings table. onStart takes the person, status and last-update values from
 * the intent, registers the device with the server on a separate thread, and starts either a Timer
 * (poll mode) or a loop thread (push mode). Each cycle either replays cached requests after a
 * connection failure, or fetches messages newer than the newest stored LastUpdate, inserts them,
 * notifies about unread messages and reports to the static UI listener. StopService, also run from
 * onDestroy, clears the shared instance and ends the timer or loop.
 */
package com.Belnerel.BossMailbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.Belnerel.MailBox.Objects.BossMessage;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoapService extends Service {

	/**
	 * Every notify uses this same ID, so a new notification replaces the previous one instead of
	 * stacking.
	 */
	protected static final int NOTIFY_ID = 30303;
	/**
	 * Error codes passed as the second argument of OnError on the UI listener.
	 */
	public static final int ERR_UNKNOWN_ERROR = 0;
	public static final int ERR_NONETWORK = 1;
	/**
	 * Static, so it outlives the service instance; it may be null, and every call site checks for
	 * that first.
	 */
	public static ServiceUpdateUIListener UiUpdateListener;
	
	/**
	 * Set in onCreate and cleared in StopService, so getInstance returns null once the service has
	 * been stopped.
	 */
	private static SoapService sInstance;
	private MailboxApp program;
	private String URL = "";
	private int mode;
	/**
	 * Default of 30 minutes in milliseconds; initialize always overwrites it with the configured
	 * interval.
	 */
	private long update_period = 1800000;
	private int statusID;
	/**
	 * Volatile because StopService and the network check write it while the push loop thread reads
	 * it.
	 */
	public volatile boolean IsShutdown;
	private Timer timer;
	private int personalID;
	private long lastUpdate;
	private String Mandant="";
	/**
	 * Set when the start intent carries NoNotify=true; it suppresses the next fetch's notification
	 * and is reset at the end of every requestMessagesREST run.
	 */
	private boolean noNotification=false;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		sInstance=this;
		
		program=(MailboxApp)getApplicationContext();
		
		// Any exception from initialize, such as a non-numeric interval, is shown to the user in a
		// toast instead of ending creation; a service has no window for a dialog.
		try {
			initialize();
		} catch (Exception e) {
			
			Toast.makeText(this, "Der Service konnte aufgrund fehlerhafter Einstellungen nicht gestartet werden.", Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * Leaves Mandant empty when no Mandant row exists, which later makes StartService skip device
	 * registration.
	 */
	private void GetMandant() {
		
		SQLiteDatabase db = openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery(Utils.GET_MANDANT_SQL, null);
        if(c.moveToFirst()) {
        	Mandant = c.getString(0);
        }
        c.close();
        db.close();
        
	}

	/**
	 * Mode is always set to poll here. The interval setting is in minutes and defaults to 3 when
	 * empty; "5" gives 5 * 60000 = 300000 ms. A non-numeric value makes parseInt throw, which
	 * reaches onCreate's catch.
	 */
	private void initialize() throws Exception{
		
		URL = getOption(Utils.SETTING_IDENT_ENDPOINT);
		GetMandant();
		
		mode=Utils.SERVICE_POLL;
		String strIntervall = getOption(Utils.SETTING_IDENT_INTERVALL);
		
		if(strIntervall.length() == 0) {
			strIntervall = "3";
		}
		
		int iv = Integer.parseInt(strIntervall);
		
		// The L suffix makes the multiplication run in long arithmetic.
		update_period=iv*60000L;		
	}
	
	/**
	 * Only checks that the system reports an active network; it does not test whether the server
	 * can be reached.
	 */
	private boolean checkNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
	/**
	 * Returns the stored value for the key, or an empty string when no row matches or any database
	 * error occurs (the error is only logged).
	 */
	private String getOption(String Key)
	{
		String ret = "";
		try
		{
			SQLiteDatabase sqlDB=openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB, Context.MODE_PRIVATE, null);
			Cursor c = sqlDB.rawQuery("SELECT "+Utils.FIELD_VALUE +" FROM "+Utils.LOCAL_SETTINGS_TABLE +" WHERE " +Utils.FIELD_KEY+" = '"+Key+"'", null);
	        
	        if(c != null)
	        {
	        	if(c.getCount() > 0)
	        	{
	        		c.moveToFirst();
	        		ret=c.getString(0);
	        	}
	        	c.close();
	        }     
	    	sqlDB.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static SoapService getInstance()
	{
		return sInstance;
	}
	
	/**
	 * Expects PersonalID, StatusID and LastUpdate extras. If NoNotify is present at all, no
	 * notification is shown at start; its value only decides whether the next fetch suppresses its
	 * notification.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		personalID=intent.getExtras().getInt("PersonalID");
		statusID=intent.getExtras().getInt("StatusID");
		lastUpdate=intent.getExtras().getLong("LastUpdate");
		
		if(intent.hasExtra("NoNotify"))
		{
			if(intent.getExtras().getBoolean("NoNotify"))
			{
				this.noNotification=true;
			}
		}
		else
		{	
			createNotification();
		}
		
		StartService();
	}

	public static void setUpdateListener(ServiceUpdateUIListener listener) {
		UiUpdateListener = listener;
	}
	
	/**
	 * Registration runs on its own thread so the network call stays off the calling thread, and
	 * polling starts without waiting for it. It is skipped when URL or Mandant is empty; otherwise
	 * the path is /register/app/<Mandant>/com.Belnerel.BossMailbox/<ANDROID_ID>.
	 */
	public void StartService() {
		
		IsShutdown = false;
				
		Runnable registerRunnable = new Runnable(){
			
			@Override
			public void run() {
			
				if(URL.length() > 0 && Mandant.length() > 0) {
					
					RestClient rc = new RestClient();
					rc.GetString(URL, String.format("/register/app/%s/%s/%s", Mandant,"com.Belnerel.BossMailbox",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)));
					
				}
				
			}
		};
		
		Thread t = new Thread(registerRunnable);
		t.start();
		
		serviceRun();
	}
	
	/**
	 * Which branch runs depends on mode: in poll mode only the timer is cancelled and IsShutdown
	 * is left unchanged.
	 */
	public void StopService() {
		sInstance=null;
		switch(mode) {
		
			case Utils.SERVICE_PUSH:
				IsShutdown = true;
				break;
				
			case Utils.SERVICE_POLL:
				
				if(timer != null){
					timer.cancel();
				}
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * In push mode the thread calls requestMessagesREST back to back with no pause until
	 * IsShutdown is set. In poll mode the first run starts at delay 0 and then repeats every
	 * update_period, e.g. 180000 ms for the default 3 minutes, all on the single Timer thread.
	 */
	private void serviceRun() {
		
		switch(mode) {
		
			case Utils.SERVICE_PUSH:
				
				Runnable r = new Runnable(){
				
					@Override
					public void run() {
					
						while(!IsShutdown){
							
							requestMessagesREST();
						}
					}		
				};
				
				Thread t = new Thread(r);
				t.start();
							
				break;
				
			case Utils.SERVICE_POLL:
				
				// A second start replaces the running timer instead of adding one.
				if(timer != null){
					timer.cancel();
				}
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask(){
					
					@Override
					public void run() {
						
						requestMessagesREST();
					}
					
				}, 0, update_period);					
								
				break;
			}		
		}

	/**
	 * Takes one of two paths depending on the application-wide ConnectionFail flag: replaying
	 * cached requests, or a normal message fetch.
	 */
	private void requestMessagesREST() {
		
		//Versuche erst Verbindung wieder herzustellen
		if(program.ConnectionFail){
			
			Log.d("MESSAGE_SERVICE", "Versuche Anweisungen abzusetzen");
			
			//Simpler Verbindungstest
			String result = "";
			
			RestClient rc = new RestClient();
			
			// Blocks this thread, retrying /connection/test every 10 seconds with no limit, until
			// the server returns a non-empty reply.
			while(result.length() == 0){
				
				Log.d("MESSAGE_SERVICE", "Loope, um Verbindung zu bekommen");
				
				result = rc.GetString(URL, "/connection/test");
				
				//Warte 10 sekunden
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}		
			
			//Jetzt liegt eine Verbindung vor, also führe Cache aus
			RESTCache restcache = new RESTCache();
			
			int retry = 0;
			//führe nur aus, solange Anweisungen vorhanden sind und höchstens 30 Fehler aufgetaucht sind
			while(restcache.GetCacheLength() > 0 && retry < 30){
				
				Log.d("MESSAGE_SERVICE", "Setze Anweisung ab");
				
				CacheEntry ce = restcache.GetFirstCacheEntry();
				boolean success = false;
				try{
					
					rc.PostData(URL, ce.Resource, ce.Params);
					success = true;
					
				} catch (Exception e){
					
					retry++;
					//Der Eintrag bleibt im Cache und wird nochmal versucht
					
					e.printStackTrace();
				}
				
				//Wenn dieser Eintrag erfolgreich abgesetzt wurde, löschen wir ihn
				if(success)
				{
					restcache.RemoveFromCache(ce.ID);
				}
				
			}
			
			// Cleared even when entries remain after 30 failures, so the next run goes back to
			// normal fetching.
			program.ConnectionFail = false;
			
		} else{ 
			
			//Normalbetrieb
			if(checkNetwork()){	
			
				SQLiteDatabase db = null;
				try {
					SQLiteDatabase dba =openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB, Context.MODE_PRIVATE, null);
					// The total number of stored messages for this receiver later decides which
					// statuses are requested.
					Cursor ca = dba.rawQuery("SELECT COUNT(NachrichtID) AS cnt FROM Nachrichten WHERE Receiver="+personalID, null);
									
					// An aggregate without GROUP BY always returns one row, so the LastUpdate
					// value from the start intent is always replaced by the stored maximum.
					Cursor c = dba.rawQuery("SELECT MAX(LastUpdate) AS LastUpdate FROM Nachrichten WHERE Receiver="+personalID, null);
					if(c.getCount() > 0){
						
						c.moveToFirst();
						
						lastUpdate = c.getLong(0);
						
					}
					
					c.close();
					
					//Nur Nachrichten nach dem letzten bekannten Zeitwert abfragen
					lastUpdate += 1;
					
					int cnt = 0;
					if(ca.moveToFirst()){
						
						cnt = ca.getInt(0);						
					}
					
					ca.close();					
					dba.close();
									
					
					// With no stored messages, both unread and sent messages are requested, as on
					// a first sync; otherwise only unread ones, e.g.
					// /messages/userid/42/date/1001/status/1/mandant/<Mandant>.
					String s = "/status/"+Utils.MSG_UNGELESEN+","+Utils.MSG_GESENDET;
					
					if(cnt > 0){
						s = "/status/"+Utils.MSG_UNGELESEN;
					}
					
					StringBuilder path = new StringBuilder();
					
					path.append("/messages/userid/");	
					path.append(personalID);
					path.append("/date/");
					path.append(lastUpdate);
					path.append(s);
					path.append("/mandant/");
					path.append(Mandant);
					
					RestClient restClient = new RestClient();
					
					// A null or empty result only calls JustDismiss on the listener; nothing is
					// written and no notification is shown.
					JSONArray json = restClient.GetJSONArray(URL, path.toString());
					
					if(json != null)
					{
						if(json.length() > 0)
						{
							db = openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB, Context.MODE_PRIVATE, null);
							
							for(int i=0;i<json.length();i++)
							{
								JSONObject jo = json.getJSONObject(i);
																
								// Trashcan and Deleted start at 0. The server's JavaDate is stored
								// as LastUpdate, which feeds the MAX query on the next run.
								String sql = "INSERT INTO Nachrichten (NachrichtID, Betreff, Nachricht, Absender, Datum_Von, Trashcan, Deleted, Status, LastUpdate, Receiver) VALUES"
										+ "(?, ?, ?, ?, ?, 0, 0, ?, ?, ?)";
								
								db.execSQL(sql, new Object[] { jo.getInt("NachrichtID"), jo.getString("Betreff"), jo.getString("Nachricht"),
										jo.getInt("Absender"), jo.getString("Datum_Von"), jo.getInt("Status"), jo.getLong("JavaDate"), personalID });
								if(i==(json.length()-1)){   //letztes Element
									
									if(jo.getInt("Status")==1){  //ungelesen
									
										BossMessage bm = new BossMessage();
									
									
									
										bm.NachrichtID = jo.getInt("NachrichtID");
										bm.Nachricht = jo.getString("Nachricht");
										bm.Betreff = jo.getString("Betreff");
										bm.Absender = jo.getInt("Absender");
										
										bm.Datum_von = jo.getLong("JavaDate");
										bm.Datum = jo.getString("Datum_Von");
										bm.Status = jo.getInt("Status");
										bm.Trashcan = false;
										bm.Deleted = false;
									}
									
								}
							}
							// Runs only after at least one message was inserted; NoNotify
							// suppresses exactly this one notification.
							if(!noNotification)
							{
								createNotification();
							}
							else
							{
								noNotification=false;
							}
							db.close();
							
							if(UiUpdateListener != null)
							{
								UiUpdateListener.updateUI();
							}
						}
						else
						{
							if(UiUpdateListener != null)
							{
								UiUpdateListener.JustDismiss();
							}
						}
					}
					else
					{
						if(UiUpdateListener != null)
						{
							UiUpdateListener.JustDismiss();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();	
					// A failed read or insert must not leave the database open until the next poll.
					if(db != null && db.isOpen())
					{
						db.close();
					}
					if(UiUpdateListener != null)
					{
						UiUpdateListener.OnError("Service wurde wegen eines internen Fehlers gestoppt.", ERR_UNKNOWN_ERROR);
					}
				}
			}
			else
			{		
				// Setting this ends the push loop; in poll mode the timer is not affected and
				// tries again on the next period.
				IsShutdown=true;
								
				if(UiUpdateListener != null)
				{
					UiUpdateListener.OnError("Es wurde kein aktives Netzwerk gefunden.", ERR_NONETWORK);
				}
			}
		}
		
		// Reset after every run, so NoNotify only affects the first fetch after the service
		// starts.
		if(noNotification){
			noNotification=false;
		}
	}

	/**
	 * Counts this person's unread messages and shows nothing when the count is zero; the text uses
	 * the singular form for exactly one message and the plural with the number otherwise.
	 */
	private void createNotification(){
		
		SQLiteDatabase dba = openOrCreateDatabase(Utils.LOCAL_SETTINGS_DB, Context.MODE_PRIVATE, null);
		Cursor c = dba.rawQuery("SELECT COUNT(NachrichtID) AS cnt FROM Nachrichten WHERE Status = "+Utils.MSG_UNGELESEN+ " AND Receiver = "+personalID, null);
		
		int count = 0;
		if(c.moveToFirst())
		{
			count=c.getInt(0);
		}
		c.close();
		dba.close();
		
		if(count > 0)
		{
			String ns = Context.NOTIFICATION_SERVICE;
		    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		    int icon = R.drawable.stat_notify_chat2;        // icon from resources
		    CharSequence tickerText = "BoS&S MailBox";              // ticker-text
		    long when = System.currentTimeMillis();         // notification time
		    
		    Notification notification = new Notification(icon, tickerText, when);

		    Context context = getApplicationContext();      // application Context
		    CharSequence contentTitle = "Neue Nachrichten";  // expanded message title
		    CharSequence contentText ="";
		    if(count==1)
		    {
		    	contentText="Sie haben eine ungelesene Nachricht.";
		    }
		    else
		    {
		    	contentText="Sie haben "+count+" ungelesene Nachrichten.";
		    }
		    		

		    // Tapping the notification opens main with the person's ID passed as the PersonID
		    // extra.
		    Intent notificationIntent = new Intent(context, main.class);
		    notificationIntent.putExtra("PersonID", personalID);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		    // In the Android pattern the first value is a delay and the rest alternate on/off:
		    // wait 100 ms, vibrate 200, pause 100, vibrate 500.
		    notification.vibrate = new long[] { 100, 200, 100, 500};
		    mNotificationManager.notify(NOTIFY_ID, notification);			
		}
	}
	
	/**
	 * Calls StopService before the superclass so the timer or push loop is ended together with the
	 * service.
	 */
	@Override
	public void onDestroy()
	{
		StopService();
		super.onDestroy();
	}
}
