/*
 * Shows one user's mail folders and lets them open, select and delete messages. The inbox is read
 * from the local SQLite table Nachrichten, while the sent and trash folders are fetched over REST
 * on background threads. Those threads refill the shared messageList and then post codes to
 * handler, which updates the screen on the UI thread: 0 hides the spinner, 1 refreshes the
 * adapter, 2 shows an error and stops SoapService, and 3 drops deleted rows. The field status
 * records the open folder and picks how deletes are sent. A failed POST is stored in RESTCache and
 * sets program.ConnectionFail. SoapService reports new data through a listener registered in
 * onCreate.
 */
package com.Belnerel.BossMailbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Belnerel.BossMailbox.Adapters.AppAdapter;
import com.Belnerel.BossMailbox.Adapters.BossMessageAdapter;
import com.Belnerel.BossMailbox.Adapters.OrdnerAdapter;
import com.Belnerel.MailBox.Objects.AppItem;
import com.Belnerel.MailBox.Objects.BossMessage;
import com.Belnerel.MailBox.Objects.Ordner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The presence of lvApps in the inflated layout decides isTabletLayout, and that flag controls
 * which buttons, panels and menus are used in every later method.
 */
public class MailView extends Activity {
	
	// programm
	private MailboxApp program;	
	// internetadresse
	private String URL ="";
	/**
	 * GetMandant fills this from the settings table, and every REST call sends it. It keeps its
	 * last value when the settings row is missing.
	 */
	private String Mandant = "";
	
	/**
	 * Only found in the tablet layout, so setStatus checks isTabletLayout before writing to it.
	 */
	private TextView txtOrdnerInfo;
	/**
	 * btnDelete and btnReady are looked up and given listeners without a null check, so both
	 * layouts must contain them.
	 */
	private Button btnDelete;
	private Button btnReady;
	/**
	 * btnNeu, btnDeleteMode and btnLogout are only assigned in the tablet layout; switchToEditMode
	 * and switchToNormalMode touch them only when isTabletLayout is true.
	 */
	private ImageButton btnNeu;
	private ImageButton btnDeleteMode;
	private ImageButton btnLogout;
	/**
	 * Phone-only panel holding the delete and ready buttons, shown while edit mode is active.
	 */
	private LinearLayout llEditMode;
	private LinearLayout llLadeBalken;	// LinearLayout für Fortschrittsrad in TitelLeiste
	
		// Zeigt den Nachrichtenordner
	private ListView lvMessages;	// Liste zum Anzeigen Eingang, Gesendet ,Papierkorb
	/**
	 * Null in the phone layout; onCreate uses that null to leave isTabletLayout false.
	 */
	private ListView lvApps;		// App Liste
	
	/**
	 * The same instance is handed to messageAdapter, so any clear or add here changes the rows on
	 * screen once the adapter is notified. Background threads in the show methods fetch the rows
	 * and replace its contents on the UI thread.
	 */
	private ArrayList<BossMessage> messageList;
	private BossMessageAdapter messageAdapter;
	
	/**
	 * Built by loadApps from the installed-package scan; positions in apps match the rows of
	 * lvApps.
	 */
	private AppAdapter appAdapter;
	private ArrayList<AppItem> apps;
		
	/**
	 * Read from the starting Intent's extras, which must carry it, because getExtras() is
	 * dereferenced directly.
	 */
	private int personalID;
	/**
	 * Current folder: 1 inbox, 2 sent, 3 trash. UpdateNachrichten only reloads for 1, and
	 * deleteMessages chooses its request by this value.
	 */
	private int status = 1;
	/**
	 * Rebuilt with the same three folders by showOrdner and createOrdnerDialog; folder IDs match
	 * the values setStatus accepts.
	 */
	private ArrayList<Ordner> ordnerList;
	
	/**
	 * IDs of messages selected in edit mode. The adapter gets this same list so it can mark the
	 * selected rows. It is emptied by removeMessagesFromList and switchToNormalMode.
	 */
	private ArrayList<Integer> deleteList;
	private boolean isEditMode = false;
	
	/**
	 * Highest LastUpdate stored locally, read once in onCreate and passed to SoapService on start
	 * and restart.
	 */
	private long LastUpdate = 0L;
	
	// Variable zum Einstellen ob Neue Nachrichten eingeblendet werden können, wenn eine Nachricht
	// hereinkommt, während man z.B. den Ordner 'Gesendet' ansieht.
	private boolean canUpdateActualMessages = true;
	
	// Handler zum Verarbeiten der Threads
	private Handler handler;
	
	// Variable für Tabletlayout
	private boolean isTabletLayout = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views and messageAdapter must exist before the service listener and
        // handler can touch them, and URL and Mandant must be loaded before any REST request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);
        
        // The cast requires the application object to be a MailboxApp; otherwise it throws
        // ClassCastException.
        if(program == null) {
        	program = (MailboxApp) getApplicationContext();
        }
        
        // Requests left in the cache from earlier failures turn on the pending-work indicator
        // straight away.
        RESTCache cache = new RESTCache();
        if(cache.GetCacheLength() > 0) {
        	program.ConnectionFail = true;
        }
        
        llLadeBalken = (LinearLayout) findViewById(R.id.llLadeBalken);
        
        // EndPoint
        getEndpoint();
        
        // Delete Liste
        deleteList = new ArrayList<Integer>();
        
        // Created before the adapter so the activity and the adapter share one list.
        messageList = new ArrayList<BossMessage>();
        
        // initialisiere Adapter
        messageAdapter = new BossMessageAdapter(this, R.layout.mail_row, messageList, deleteList);
        
        lvMessages = (ListView) findViewById(R.id.lvMessages);
        // In edit mode a tap toggles selection; otherwise it opens the message and marks it read.
        lvMessages.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				
				// The row view's tag must hold its BossMessage, or the cast fails.
				BossMessage bm = (BossMessage) view.getTag();
				
				if(isEditMode) {
					// adde oder entferne Element aus deleteList
					
					int index = -1;
					
					// Linear search for the tapped ID. For example, with deleteList [7, 12],
					// tapping 12 finds index 1 and removes it, and tapping 5 finds nothing and
					// appends it.
					for(int i = 0;i<deleteList.size();i++) {
						if(deleteList.get(i).intValue() == bm.NachrichtID) {
							index = i;
							break;
						}
					}
					
					// kein Element vorhanden, dann füge es hinzu
					if(index == -1) {
						deleteList.add(new Integer(bm.NachrichtID));
					} else {
						// remove(int) removes by position, which is why the loop keeps the index
						// rather than passing the ID object.
						deleteList.remove(index);
					}
					
					// Redraws rows so the selection marks match deleteList.
					messageAdapter.notifyDataSetChanged();
					
				} else {
					
					// Zeige Nachricht an
					
					llLadeBalken.setVisibility(View.VISIBLE);	// Zeige Fortschrittsrad
					
					
					// The spinner just shown is hidden by handler code 0, which setNachrichtStatus
					// sends after its request.
					Intent intent = new Intent(MailView.this, ViewMail.class);
					intent.putExtra("Nachricht", bm.Nachricht);
					intent.putExtra("Betreff", bm.Betreff);
					intent.putExtra("Absender", bm.Absender);
					intent.putExtra("PersonalID", personalID);
					intent.putExtra("NachrichtID", bm.NachrichtID);
					
					// The in-memory row is marked read at once. setNachrichtStatus then posts
					// status 2 and writes it to the local table on its own thread.
					bm.Status = 2;
					setNachrichtStatus(bm.NachrichtID, 2);
					
					startActivity(intent);
					
				}
				
			}
        	
        });
        lvMessages.setAdapter(messageAdapter);
        
        // Only the tablet layout has the app list, so its listener and isTabletLayout are set only
        // when it is found.
        lvApps = (ListView) findViewById(R.id.lvApps);
        if(lvApps != null) {
        	lvApps.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					
					// Uses the click position directly, so apps must stay in the same order as the
					// adapter's rows.
					AppItem ai = apps.get(pos);
					
					Intent intent = new Intent(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(ai.Component);
					
					// Only entries tagged APP_EINSATZLEITUNG receive the current PersonalID.
					if(ai.App == Utils.APP_EINSATZLEITUNG) {
						intent.putExtra("PersonalID", personalID);	
					}
					
					
					// NEW_TASK starts the other app's activity in its own task, not on top of this
					// activity's stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(intent);
					
				}
        		
        	});
        	// Every later tablet-only branch in this class depends on this flag being set here,
        	// before those branches run.
        	isTabletLayout = true;
        }
        
        /*
         * Editier Buttons
         * 
         */
        
        llEditMode = (LinearLayout) findViewById(R.id.llEditPanel);
        
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteMessages();
			}
        	
        });
        
        btnReady = (Button) findViewById(R.id.btnReady);
        btnReady.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToNormalMode();
			}
        	
        });
        
        
        // Button für Tabletlayout
        if(isTabletLayout) {
        	// Only the tablet layout has this logout button; the phone layout logs out through the
        	// options menu.
        	btnLogout = (ImageButton) findViewById(R.id.btnLogout);
            btnLogout.setOnClickListener(new OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				logout();
    			}
            	
            });
        }
               
        // PersonalID
        personalID = getIntent().getExtras().getInt("PersonalID");
                                
        
        // GetMandant must finish before any REST call, because requests send Mandant.
        // UpdateNachrichten only reads the local inbox table.
        GetMandant();
        UpdateNachrichten();
        
        // SoapService calls these methods off the UI thread, so each one switches to runOnUiThread
        // or posts to handler before touching views.
        SoapService.setUpdateListener( new ServiceUpdateUIListener() {

			@Override
			public void updateUI() {
				
				runOnUiThread( new Runnable() {

					@Override
					public void run() {
						
						// Only the inbox is reloaded from the database. Otherwise a push would
						// replace a sent or trash list already on screen with inbox rows.
						if(canUpdateActualMessages) {
							UpdateNachrichten();
							
							// stoppe Scrollrad
							llLadeBalken.setVisibility(View.GONE);
						}
						
						
					}
					
				});
				
				
			}

			// Error code 1 gets a retry button that restarts the service; any other code gets a
			// plain ok. Both paths post code 0 to hide the spinner. handler is only assigned
			// further down in onCreate, so these callbacks rely on it being set by the time they
			// run.
			@Override
			public void OnError(final String message,final int err_no) {
				
				runOnUiThread( new Runnable() {

					@Override
					public void run() {
				
				
						AlertDialog.Builder builder;
					
						if(err_no == 1) {
							builder = new AlertDialog.Builder(MailView.this);
							builder.setMessage(message)
						       .setCancelable(false)
						       .setNegativeButton("schließen", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       })
						       .setPositiveButton("erneut versuchen", new DialogInterface.OnClickListener() {
						           // Stops and restarts SoapService with the same user and
						           // LastUpdate.
						           public void onClick(DialogInterface dialog, int id) {
						        	   
						        	   // stoppe service
						        	    
						        	   restartService();
						        	   
						           }
						       });
							
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							builder = new AlertDialog.Builder(MailView.this);
							builder.setMessage(message)
						       .setCancelable(false)
						       .setPositiveButton("ok", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
							
							AlertDialog alert = builder.create();
							alert.show();
						}
						
						// stoppe Scrollrad
						handler.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
							
					}
					
				});
				
				
			}

			// Hides the spinner without changing the list.
			@Override
			public void JustDismiss() {
				// stoppe Scrollrad
				handler.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
				
			}
        	
        });
        
        // The service is only started when no instance exists; a running service keeps the
        // listener registered above.
        if(SoapService.getInstance() == null) {
	        SQLiteDatabase db = openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
			
			// An aggregate without GROUP BY always returns exactly one row, even when the table is
			// empty, so the count check always passes.
			String MaxLastUpdate = "SELECT MAX(LastUpdate) AS LastUpdate FROM Nachrichten";
			
			Cursor c = db.rawQuery(MaxLastUpdate, null);			
			if(c.getCount()>0) {
				c.moveToFirst();
				LastUpdate = c.getLong(0);
			}
			c.close();		
			db.close();
			
			// zeige Fortschrittsrad an 
			llLadeBalken.setVisibility(View.VISIBLE);
			
			// starte Pushservice
            Intent intent = new Intent(getApplicationContext(), SoapService.class);
            // NoNotify is set only for this first start; restartService leaves it out.
            intent.putExtra("PersonalID", personalID);
            intent.putExtra("StatusID",1);
            intent.putExtra("LastUpdate", LastUpdate);
            intent.putExtra("NoNotify",true);
            startService(intent);   
        }
        
        // Background threads may not touch views, so they post these codes. The handler is created
        // on the UI thread and handles them there.
        handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				// Code 1: the list data was replaced; redraw the rows.
				case Utils.HANDLER_UPDATE_LIST:
					// Update UI
					messageAdapter.notifyDataSetChanged();
				break;
				case Utils.HANDLER_DISMISS_DIALOG:
					// verstecke ladebalken
					llLadeBalken.setVisibility(View.GONE);
				break;
					
				// Code 2 carries its message text in msg.obj. After showing it, this code stops
				// SoapService.
				case Utils.HANDLER_MSG_ERROR:
					// Exception
					AlertDialog.Builder builder = new AlertDialog.Builder(MailView.this);
					builder.setMessage(msg.obj.toString())
				       .setCancelable(false)
				       .setPositiveButton("ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
					
					AlertDialog alert = builder.create();
					alert.show();
					
					// stop Service
					Intent intent = new Intent();
					// Stops the service by explicit package and class name, like restartService
					// and logout.
					intent.setClassName("com.Belnerel.BossMailbox","com.Belnerel.BossMailbox.SoapService");
					stopService(intent);
				break;
				
				case Utils.HANDLER_UPDATE_DELETED_MESSAGES:
					
					// Code 3 is sent by the delete threads once the request has been posted or
					// cached, so the rows leave the screen only then.
					removeMessagesFromList();
					
					// The tablet leaves edit mode after a delete; the phone stays in edit mode
					// until the ready button is pressed.
					if(isTabletLayout) {
						switchToNormalMode();
					}
					
				break;
				
				default:
					// verstecke ladebalken
					llLadeBalken.setVisibility(View.GONE);
				break;
				
				}
				
			}
        	
        };
        
        // Folder list, new-message button and delete-mode button exist only in the tablet layout.
        if(isTabletLayout) {
        	// Initialisiere Ordner
            showOrdner();
            
            txtOrdnerInfo = (TextView) findViewById(R.id.txtOrdnerInfo);
            
            // Neu Button
            btnNeu = (ImageButton) findViewById(R.id.btnNeu);
            btnNeu.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				
    				Intent i = new Intent(MailView.this, NewMail.class);
    				i.putExtra("PersonalID", personalID);
    				startActivity(i);
    				
    			}
            	
            });
            
            btnDeleteMode = (ImageButton) findViewById(R.id.btnDeleteMode);
            btnDeleteMode.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				
    				if(!isEditMode) {
    					
    					switchToEditMode();
    					
    				} else {
    					deleteMessages();
    				}
    				
    			}
            	
            });
            	
        }
       
        // Statuszeile auf den Ursprungszustand bringen
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes SoapService's status-bar notification, if one is shown.
		nm.cancel(SoapService.NOTIFY_ID);
		
		// Lade die Apps
		if(isTabletLayout)
			loadApps();
		
    }
    
    /**
     * Scans the installed packages and adds a launcher tile for each package it recognises, then
     * binds the tiles to lvApps. Only called when isTabletLayout is true, because lvApps is null
     * otherwise.
     */
    private void loadApps() {
    	
    	apps = new ArrayList<AppItem>();
    	
    	// Schreibe Apps die installiert sind in Liste
        final List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size();i++) {
            PackageInfo p = packs.get(i);
            // Packages with no versionName are skipped before the name checks.
            if (p.versionName == null) {
                continue;
            }
            
            if(p.packageName.compareTo("com.androBossPDL")==0) {
            	AppItem ai = new AppItem();
            	ai.Icon = getApplicationContext().getResources().getDrawable(R.drawable.app_einsatzleitung);
            	ai.Caption = "Einsatzleitg.";
            	ai.Component = new ComponentName("com.androBossPDL", "com.androBossPDL.main");
            	ai.App = Utils.APP_EINSATZLEITUNG;
            	apps.add(ai);
            }
            
            if(p.packageName.compareTo("com.Belnerel.Sync")==0) {
            	AppItem ai = new AppItem();
            	ai.Icon = getApplicationContext().getResources().getDrawable(R.drawable.app_docs);
            	ai.Caption = "Docs";
            	ai.Component = new ComponentName("com.Belnerel.Sync", "com.Belnerel.Sync.BossSyncActivity");
            	ai.App = Utils.APP_EINSATZLEITUNG;
            	apps.add(ai);
            }
            
        }
        
        appAdapter = new AppAdapter(this, R.layout.app_item, apps);
        lvApps.setAdapter(appAdapter);
        
    }
    
    /**
     * Stops SoapService, shows the spinner and starts the service again with the stored user and
     * LastUpdate. Whatever the service reports next hides the spinner through the listener.
     */
    private void restartService() {
    	// stoppe service
		Intent intent = new Intent();
		intent.setClassName("com.Belnerel.BossMailbox","com.Belnerel.BossMailbox.SoapService");
		stopService(intent);
		
		// starte service erneut
		llLadeBalken.setVisibility(View.VISIBLE);
		
		// starte Pushservice
        Intent intent2 = new Intent(getApplicationContext(), SoapService.class);
        intent2.putExtra("PersonalID", personalID);
        intent2.putExtra("StatusID",1);
        intent2.putExtra("LastUpdate", LastUpdate);
        startService(intent2);   
    }

    /**
     * Reads the Mandant row from TMailboxSettings. With no row, Mandant keeps its previous value,
     * and the cursor and database are closed either way.
     */
    private void GetMandant() {
		SQLiteDatabase db = openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
		
		// Wähle Mandant aus der Einstellungstabelle
		String sql = "SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Mandant'";
		
		Cursor c = db.rawQuery(sql, null);
		
		if(c.moveToFirst()) {
			Mandant = c.getString(0);
		}
		c.close();
		
		db.close();
	}
    
    
    /*
     * Stellt Ordnerliste dar
     */
    private void showOrdner() {
    	
    	// The three fixed folders; their OrdnerIDs are the status values setStatus switches on.
    	ordnerList = new ArrayList<Ordner>();
    	
    	Ordner O1 = new Ordner();
    	O1.Bezeichnung = "Eingang";
    	O1.OrdnerID = 1;
    	Ordner O2 = new Ordner();
    	O2.Bezeichnung = "Gesendet";
    	O2.OrdnerID = 2;
    	Ordner O3 = new Ordner();
    	O3.Bezeichnung = "Papierkorb";
    	O3.OrdnerID = 3;
    	
    	ordnerList.add(O1);
    	ordnerList.add(O2);
    	ordnerList.add(O3);
    	
    	ListView lvOrdner = (ListView) findViewById(R.id.lvOrdner);
    	lvOrdner.setAdapter(new OrdnerAdapter(this, R.layout.ordner_item, ordnerList));
    	lvOrdner.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				
				// The row tag must be an Integer folder ID, or the cast fails.
				int oid = ((Integer)view.getTag()).intValue();
				
				// Setze Status des Ordners und hole die Nachrichten des ausgewählten Ordners
				setStatus(oid);
								
			}
        	
        });
    	
    }
    
    /*
     * Wird aufgerufen bei jedem Start der Activity
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    protected void onStart() {
    	// Setze den Titel der Anwendung auf den Namen des angemeldeten Mitarbeiter
    	SetAppTitle();
    	
    	// Runs on every start, so a changed user name shows after returning from another activity.
    	super.onStart();
    }
    
    /**
     * Tries up to three Utils.CONN_STR entries in order until one opens read-only, swallowing open
     * errors. If none opens, the title stays as it is. If the user row is missing, the title shows
     * an empty name.
     */
    private void SetAppTitle() {
    	SQLiteDatabase db = null;
		for(int cs=0;db== null && cs<3;cs++) {
			try {
				db = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY);
			} catch (Exception e) {
				// ignoriere
			}
		}
		
		String pName = "";
		
		if(db!=null) {
			String sql = "SELECT Name FROM Personal WHERE ID = "+personalID;
			
			Cursor c = db.rawQuery(sql, null);
			
			if(c != null && c.getCount()>0) {
				c.moveToFirst();
				pName = c.getString(0);
			}
			c.close();
			
			setTitle("Nachrichten von "+pName);
										
			db.close();
		}
    }
    
    /*
     * Holt die Internetadresse/Link/Endpunkt aus der Datenbank Einstellungstabelle
     * 
     */
    private void getEndpoint() {
    	// Loads the Endpoint setting into URL from a fixed database path. A missing row leaves URL
    	// as it was; any failure is printed and does the same.
    	try {
    		SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase("data/data/com.Belnerel.BossMailbox/databases/BossMailboxSettings.db", null, SQLiteDatabase.OPEN_READONLY);
			
			String EP = "SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Endpoint'";
			
			Cursor c = sqlDB.rawQuery(EP, null);
			
			if(c != null && c.moveToFirst()) {
				URL = c.getString(0);
			}
			
			c.close();
			sqlDB.close();
			
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Sends one status change on a new thread: POST, local table update, then handler messages.
     * The same thread runs the failure branch, which caches the request for later and raises
     * ConnectionFail, so the click handler never blocks on the network.
     */
    private void setNachrichtStatus(final int MessageID,final int Status) {
    	Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					
					JSONArray ja = new JSONArray();
				    JSONObject jo = new JSONObject();
				    jo.put("PersonalID", personalID);
				    jo.put("NachrichtID", MessageID);
				    // Status is sent as a string. For example, message 42 read by user 7 gives
				    // messagelist [{"PersonalID":7,"NachrichtID":42,"Status":"2"}].
				    jo.put("Status", ""+Status);
				    ja.put(jo);
				    
				    List<NameValuePair> params = new LinkedList<NameValuePair>();
				    params.add(new BasicNameValuePair("messagelist", ja.toString()));
				    params.add(new BasicNameValuePair("mandant",Mandant));
					
				    RestClient restClient = new RestClient();
				    try {
				    	restClient.PostData(URL, "/messages/setstatus", params);
				    } catch (Exception ex) {
				    	RESTCache cache = new RESTCache();
				    	cache.PutToCache("/messages/setstatus", params);
				    	
				    	// aktiviere Anzeige für nicht ausgeführte Aufgaben
				    	program.ConnectionFail = true;
				    }
				    
				    // The read case (2) skips the refresh code; code 0 then hides the spinner
				    // shown by the click handler.
				    if(Status != 2)
				    	handler.sendEmptyMessage(Utils.HANDLER_UPDATE_LIST);
				    
				    handler.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
				    
				    //Schreibe ins lokale Postfach
				    SQLiteDatabase db = openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
				    
				    // Update 
				    String Update = String.format("UPDATE Nachrichten SET Status = %d WHERE NachrichtID = %d", Status,MessageID);
				    db.execSQL(Update);
				    
				    db.close();
				    
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
    		
    	};
    	
    	Thread t = new Thread( r );
    	try {
    		t.start();
    	} catch (RuntimeException ex) {
    		// handle runtime exception
    	}
    	
    }
    
    /**
     * Sends the deletion for the current folder on a background thread, then reloads the inbox
     * from the local table, which only has an effect when status is 1. With nothing selected it
     * just leaves edit mode.
     */
    private void deleteMessages() {
    	if(deleteList.size() > 0) {
	    	Runnable r = null;
	    	
	    	// Inbox deletes set status 5 on server and local table; sent deletes move messages to
	    	// the server trash; trash deletes go to deletemessages. Each posts code 3 when done.
	    	switch(status) {
	    	case 1:
	    		// User löscht Nachricht im Posteingang --> Setze Nachricht auf Status 5
	    		
	    		r = new Runnable() {
			
					@Override
					public void run() {
						try {
					    	
							JSONArray ja = new JSONArray();
							
							// aktualisiere auch lokale Datenbank
							SQLiteDatabase db = openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
														    					    
						    // Each selected ID becomes one JSON entry and one local UPDATE to
						    // status 5. UpdateNachrichten filters on Status IN (1, 2), so these
						    // rows drop out of the local inbox.
						    for(int i = 0;i<deleteList.size();i++) {
						    	JSONObject jo = new JSONObject();
						    	jo.put("PersonalID", personalID);
							    jo.put("NachrichtID", deleteList.get(i));
							    jo.put("Status", "5");
						    	ja.put(jo);
						        
						    	// Lösche in der Datenbank
						    	db.execSQL(String.format("UPDATE Nachrichten SET Status = 5 WHERE NachrichtID = %d", deleteList.get(i)));
						    }			    
						    
						    db.close();
						    
					    	List<NameValuePair> params = new LinkedList<NameValuePair>();
					    	params.add(new BasicNameValuePair("messagelist", ja.toString()));
					    	params.add(new BasicNameValuePair("mandant", Mandant));
							
					    	RestClient restClient = new RestClient();
					    	try {
					    		restClient.PostData(URL, "/messages/setstatus", params);
					    	} catch (Exception ex) {
					    		RESTCache cache = new RESTCache();
				    			cache.PutToCache("/messages/setstatus", params);
				    			
				    			// aktiviere Anzeige für nicht ausgeführte Aufgaben
				    			program.ConnectionFail = true;
					    	}
					    	
					    	 // rufe handler auf, der löst removeMessageFromList auf
						    handler.sendEmptyMessage(Utils.HANDLER_UPDATE_DELETED_MESSAGES);   
						    
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
	        		
	        	};
	    		
	    	break;
	    	case 2:
	    		// User löscht Nachricht im Ordner 'Gesendete Objekte' --> verschiebe Nachricht in den Papierkorb
	    		
	    		r = new Runnable() {
			
					@Override
					public void run() {
						try {
					    	
							JSONArray ja = new JSONArray();
							
						    for(int i = 0;i<deleteList.size();i++) {
						    	JSONObject jo = new JSONObject();
						    	// Sent messages are identified by the user as Absender, not as
						    	// PersonalID.
						    	jo.put("Absender", personalID);
							    jo.put("NachrichtID", deleteList.get(i));
							    
						    	ja.put(jo);
						    }			    
						    
					    	List<NameValuePair> params = new LinkedList<NameValuePair>();
					    	params.add(new BasicNameValuePair("messagelist", ja.toString()));
					    	params.add(new BasicNameValuePair("mandant", Mandant));
							
					    	RestClient restClient = new RestClient();
					    	try {
					    		restClient.PostData(URL, "/messages/messagestotrashcan", params);
					    	} catch (Exception ex) {
					    		RESTCache cache = new RESTCache();
				    			cache.PutToCache("/messages/messagestotrashcan", params);
				    			
				    			// aktiviere Anzeige für nicht ausgeführte Aufgaben
				    			program.ConnectionFail = true;
					    	}
					    	
					    	 // rufe handler auf, der löst removeMessageFromList auf
						    handler.sendEmptyMessage(Utils.HANDLER_UPDATE_DELETED_MESSAGES);   
						    
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
		        		
		        	};
	    		
		    break;
	    	case 3:
				// Trashcan
	    		r = new Runnable() {
					
					@Override
					public void run() {
						try {
							
							JSONArray ja = new JSONArray();
												    					    
						    // Trash entries carry only PersonalID and NachrichtID; no local table
						    // is touched in this branch.
						    for(int i = 0;i<deleteList.size();i++) {
						    	JSONObject jo = new JSONObject();
						    	jo.put("PersonalID", personalID);
							    jo.put("NachrichtID", deleteList.get(i));
							    						    						    
						    	ja.put(jo);			        
						    	
						    }			    
						    
					    	List<NameValuePair> params = new LinkedList<NameValuePair>();
					    	params.add(new BasicNameValuePair("messagelist", ja.toString()));
					    	params.add(new BasicNameValuePair("mandant", Mandant));
							
					    	RestClient restClient = new RestClient();
					    	try {
					    		restClient.PostData(URL, "/messages/deletemessages", params);
					    	} catch (Exception ex) {
					    		RESTCache cache = new RESTCache();
				    			cache.PutToCache("/messages/deletemessages", params);
				    			
				    			// aktiviere Anzeige für nicht ausgeführte Aufgaben
				    			program.ConnectionFail = true;
					    	}
					    	
					    	 // rufe handler auf, der löst removeMessageFromList auf
						    handler.sendEmptyMessage(Utils.HANDLER_UPDATE_DELETED_MESSAGES);   
						    
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
		        		
		        	};
				
				break;
	    		
	    	}
	    	
	    	// r stays null for any status outside 1 to 3, and then no request is sent.
	    	if(r!=null) {
	    		Thread t = new Thread( r );
	    		
	    		try {
	    		
	    		t.start();
	    		} catch (RuntimeException ex) {
	    			// handle Runtime exception
	    		}
	    	}			
	    	
			// update window
	    	
	    	UpdateNachrichten();
    	} else {
    		// Wenn keine Nachrichten in der Liste zum Löschen sind, verlasse den Editiermodus
    		switchToNormalMode();    		
    	}
	}
    
    /**
     * Rebuilds messageList from the local table, but only while the inbox is shown; other folders
     * come only from the server. Errors are printed and leave the list partly filled.
     */
    private void UpdateNachrichten() {
        try {
        	if(status==1) {
	        	messageList.clear();
	        	
	        	// Keeps non-trashed, non-deleted rows with status 1 or 2 for this receiver, newest
	        	// LastUpdate first.
	        	String sql = "SELECT NachrichtID, Betreff, Nachricht, Absender, Datum_Von, Trashcan, Deleted, Status, LastUpdate FROM Nachrichten WHERE Trashcan = 0 AND Deleted = 0 AND Status IN (1, 2) AND Receiver = "+personalID+" ORDER BY LastUpdate DESC";
	        	Log.d("QRY", sql);
	        	SQLiteDatabase db = openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
	        	Cursor c = db.rawQuery(sql, null);
	        	
	        	if(c.moveToFirst()) {
        			do {
        				BossMessage bm = new BossMessage();
        				bm.Nachricht = c.getString(c.getColumnIndex("Nachricht"));
        				bm.NachrichtID = c.getInt(c.getColumnIndex("NachrichtID"));
        				bm.Betreff = c.getString(c.getColumnIndex("Betreff"));
        				bm.Absender = c.getInt(c.getColumnIndex("Absender"));
        				bm.Datum = c.getString(c.getColumnIndex("Datum_von"));
        				bm.Trashcan = false;
        				bm.Deleted = false;
        				bm.Status = c.getInt(c.getColumnIndex("Status"));
        				// Datum_von holds the LastUpdate long here, matching the JavaDate long
        				// that parseMessagesToList stores for server rows.
        				bm.Datum_von = c.getLong(c.getColumnIndex("LastUpdate")); // Setze Date_von parameter auf LastUpdate-Long
        				messageList.add(bm);
        			} while(c.moveToNext());
	        	}
	        	c.close();
	        	
	        	db.close();
	        	
	        	// notifiere UI
	        	messageAdapter.notifyDataSetChanged();
        	}
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * For each selected ID, removes every matching row. The explicit iterator's remove avoids
     * ConcurrentModificationException. For example, IDs [3, 9] over rows 1, 3, 5, 9 leave rows 1
     * and 5.
     */
    private void removeMessagesFromList() {
    	for(int i = 0; i<deleteList.size();i++) {
    		// Entferne aus Editiermodus Liste jedes Element
    		for(Iterator<BossMessage> iter = messageList.iterator();iter.hasNext();) {
    			BossMessage bm = iter.next();	
    			
    			if(deleteList.get(i).intValue() == bm.NachrichtID) {
    				iter.remove();
    			}
    			
    		}
    		
    	}
    	
    	// leere deleteList
    	deleteList.clear();
    	
    	// UpdateList
    	messageAdapter.notifyDataSetChanged();
    }
    
    /*
     * Zeigt die gesendeten Nachrichten an
     * 
     */
    private void showSentMessages() {
    	// Fetches the sent folder on a background thread, replaces messageList and posts code 1.
    	// The finally block always posts code 0, so the spinner shown below hides even on failure.
    	Runnable r = new Runnable() {

			@Override
			public void run() {
				
				try {
					
					RestClient restClient = new RestClient();
					// For user 7 and Mandant M the path is /messages/sentmessages/7/mandant/M. Any
					// exception before clear leaves the old list on screen.
					JSONArray result  = restClient.GetJSONArray(URL, "/messages/sentmessages/"+personalID+"/mandant/"+Mandant);
					
					// parse all messages to BossMessage Array
					final BossMessage[] msgs = parseMessagesToList(result);					
					
					// The list is refilled on the UI thread, which draws the rows from it.
					handler.post(new Runnable() { public void run() {
					messageList.clear();
					for(int i=0;i<msgs.length;i++) {
						messageList.add(msgs[i]);
					}
					}});
					
					handler.sendEmptyMessage(Utils.HANDLER_UPDATE_LIST);	// Update UI
															
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					handler.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
				}
				
			}
    		
    	};
    	
    	 // Zeige Fortschrittsrad
    	llLadeBalken.setVisibility(View.VISIBLE);
    	
    	Thread T = new Thread( r );
    	try {
    		T.start();
    	} catch (RuntimeException ex) {
    		// handle runtime exception
    	}

    }
    
    private BossMessage[] parseMessagesToList(JSONArray jsonArray) {
    	// The array has one slot per JSON entry. An entry that fails to parse leaves null at its
    	// index, and the callers copy that null into messageList.
    	BossMessage[] msgs = new BossMessage[jsonArray.length()];
    			
		for (int i = 0; i<jsonArray.length();i++) {
			try {
				JSONObject jo = jsonArray.getJSONObject(i);
				
				BossMessage bm = new BossMessage();
				bm.NachrichtID = jo.getInt("NachrichtID");
				bm.Nachricht = jo.getString("Nachricht");
				bm.Betreff = jo.getString("Betreff");
				bm.Absender = jo.getInt("Absender");
				// JavaDate fills the long date and Datum_Von the display string.
				bm.Datum_von = jo.getLong("JavaDate");	// enthält Java-Long-Date
				bm.Datum = jo.getString("Datum_Von");	// enthält Stringdarstellung 
				bm.Status = jo.getInt("Status");
				bm.Trashcan = false;
				bm.Deleted = false;
				
				msgs[i] = bm;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		
		return msgs;
    }
    
    /**
     * Loads the inbox from the server, not the local table, on a background thread. Errors are
     * swallowed silently; the finally block still hides the spinner.
     */
    private void showNewMessages() {
    	Runnable r = new Runnable() {

			@Override
			public void run() {
				
				try {			
					
					RestClient restClient = new RestClient();
					// Asks for status values 1 and 2, the same set the local inbox query keeps.
					JSONArray result = restClient.GetJSONArray(URL, "/messages/userid/"+personalID+"/date/0/status/1,2/mandant/"+Mandant);
					
					// parse all messages to BossMessage Array
					final BossMessage[] msgs = parseMessagesToList(result);
					
					// The list is refilled on the UI thread, which draws the rows from it.
					handler.post(new Runnable() { public void run() {
					messageList.clear();
					for(int i=0;i<msgs.length;i++) {
						messageList.add(msgs[i]);
					}
					}});					
					
					handler.sendEmptyMessage(Utils.HANDLER_UPDATE_LIST); 
					
				} catch (Exception ex) {
					// Fehler ignorieren, Scrollrad wird unten gestoppt
				} finally {
					handler.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG); // stoppe Scrollrad
				}
				
			}
    		
    	};
    	
    	 // Zeige Fortschrittsrad
    	llLadeBalken.setVisibility(View.VISIBLE);
    	
    	Thread T = new Thread( r );
    	try {
    		T.start();
    	} catch (RuntimeException ex) {
    		// handle runtime exception
    	}
    }
    
    /**
     * Holt die Nachrichten aus dem Papierkorb
     */
    private void showDeletedMessages() {
    	// Loads the trash folder on a background thread. On failure it posts code 2, which shows
    	// the download error and also stops SoapService.
    	Runnable r = new Runnable() {

			@Override
			public void run() {
				
				try {			
					
					RestClient restClient = new RestClient();
					JSONArray result = restClient.GetJSONArray(URL, "/messages/trashcanmessages/"+personalID+"/"+Mandant);
					
					// parse all messages to BossMessage Array
					final BossMessage[] msgs = parseMessagesToList(result);
					
					// The list is refilled on the UI thread, which draws the rows from it.
					handler.post(new Runnable() { public void run() {
					messageList.clear();
					for(int i=0;i<msgs.length;i++) {
						messageList.add(msgs[i]);
					}
					}});					
					
					handler.sendEmptyMessage(Utils.HANDLER_UPDATE_LIST); 
					
				} catch (Exception ex) {
					ex.printStackTrace();
					
					// The error text is resolved on this thread and handed to the handler in obj.
					Message m = new Message();
					m.what = Utils.HANDLER_MSG_ERROR;
					m.obj = getString(R.string.str_fail_messagedownload);
					handler.sendMessage(m);
				} finally {
					handler.sendEmptyMessage(Utils.HANDLER_DISMISS_DIALOG);
				}
				
			}
    		
    	};
    	
    	// Zeige Fortschrittsrad
    	llLadeBalken.setVisibility(View.VISIBLE);
    	
    	Thread T = new Thread( r );
    	try {
    		T.start();
    	} catch (RuntimeException ex) {
    		// handle runtime exception
    	}
    }
    
    private void setStatus(int Status) {
    	// Set before loading, so deleteMessages and UpdateNachrichten act on the newly chosen
    	// folder. An unknown value changes the field but loads nothing.
    	this.status = Status;
    	
    	// Status : Wählt aus aus welchem Ordner die Nachrichten angezeigt werden sollen
    	switch(Status) {
    	case 1:
    		if(isTabletLayout)
    			txtOrdnerInfo.setText("Posteingang");
    		showNewMessages();
    		// Only the inbox lets service pushes reload the list; sent and trash turn it off.
    		canUpdateActualMessages = true;
		break;
    	case 2:
    		if(isTabletLayout)
    			txtOrdnerInfo.setText("Gesendet");
    		showSentMessages();
    		canUpdateActualMessages = false;
    	break;
    	case 3:
    		if(isTabletLayout)
    			txtOrdnerInfo.setText("Papierkorb");
    		showDeletedMessages();
    		canUpdateActualMessages = false;
    	break;
    	}
    	
    }
    
    /*
     * Erzeuge Dialog für die Liste der Ordner
     */
    private void createOrdnerDialog() {
    	
    	// Phone counterpart of showOrdner: the same three folders in a cancelable dialog.
    	final Dialog dialog = new Dialog(this);
    	dialog.setContentView(R.layout.folderdialog);
    	dialog.setTitle("Ordner");
    	dialog.setCancelable(true);
    	
    	Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();				
			}
    		
    	});
    	
    	// Replaces ordnerList each time the dialog opens.
    	ordnerList = new ArrayList<Ordner>();
    	
    	Ordner O1 = new Ordner();
    	O1.Bezeichnung = "Eingang";
    	O1.OrdnerID = 1;
    	Ordner O2 = new Ordner();
    	O2.Bezeichnung = "Gesendet";
    	O2.OrdnerID = 2;
    	Ordner O3 = new Ordner();
    	O3.Bezeichnung = "Papierkorb";
    	O3.OrdnerID = 3;
    	
    	ordnerList.add(O1);
    	ordnerList.add(O2);
    	ordnerList.add(O3);
    	
    	ListView lvOrdner = (ListView) dialog.findViewById(R.id.lvOrdnerDialog);
    	lvOrdner.setAdapter(new OrdnerAdapter(this, R.layout.ordner_item, ordnerList));
    	lvOrdner.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				
				int oid = ((Integer)view.getTag()).intValue();
				
				// The dialog closes before the folder loads, so the spinner is visible behind it.
				dialog.cancel();	// schließe Dialog
				
				// Setze Status des Ordners und hole die Nachrichten des ausgewählten Ordners
				setStatus(oid);
								
			}
        	
        });    
    	
    	dialog.show();
    }
    
    /**
     * Replaces the list click listener with one that always opens the message. It does not toggle
     * edit-mode selection or mark the message read.
     */
    public void updateList() {
    	lvMessages.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				
				BossMessage bm = (BossMessage) view.getTag();
				
				Intent intent = new Intent(MailView.this, ViewMail.class);
				intent.putExtra("Nachricht", bm.Nachricht);
				intent.putExtra("Betreff", bm.Betreff);
				intent.putExtra("Absender", bm.Absender);
				intent.putExtra("PersonalID", personalID);
				intent.putExtra("NachrichtID", bm.NachrichtID);
				
				startActivity(intent);
				
			}
        	
        });
    }
        
    /**
     * The tablet hides the new and logout buttons; the phone shows the edit panel. The adapter is
     * told about edit mode so it can draw selection state.
     */
    private void switchToEditMode() {
    	
    	if(isTabletLayout) {
    		btnNeu.setVisibility(View.GONE);
    		btnLogout.setVisibility(View.GONE);
    	} else {
    		llEditMode.setVisibility(View.VISIBLE); // zeige Buttons z.B. löschen, Bereit
    	}
    	isEditMode = true;
    	messageAdapter.setEditMode(true);
    	messageAdapter.notifyDataSetChanged();
    }
    
    /**
     * Also clears deleteList, so leaving edit mode drops any selection that was not deleted.
     */
    private void switchToNormalMode() {
    	
    	if(isTabletLayout) {
    		btnNeu.setVisibility(View.VISIBLE);
    		btnLogout.setVisibility(View.VISIBLE);
    	} else {
    		llEditMode.setVisibility(View.GONE); // verstecke Buttons z.B. löschen, Bereit
    	}
    	isEditMode = false;
    	deleteList.clear();
    	messageAdapter.setEditMode(false);
    	messageAdapter.notifyDataSetChanged();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The options menu is only inflated in the phone layout; tablets use on-screen buttons.
		if(!isTabletLayout)
			getMenuInflater().inflate(R.layout.menu_mailview, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_neu:
			Intent i = new Intent(this, NewMail.class);
			i.putExtra("PersonalID", personalID);
			startActivity(i);  
		break;
		case R.id.menu_folder:
			createOrdnerDialog();
		break;
		case R.id.menu_settings:
			switchToEditMode();
		break;
		case R.id.menu_logout:
			
			logout();
			
		break;
		}
		
		// Returns false for every item, including ones already handled above.
		return false;
	}
	
	/**
	 * Stops SoapService, opens main with Logout set, and finishes this activity so it is removed
	 * from the back stack.
	 */
	private void logout() {
		// Stoppe Service 
				Intent intent = new Intent();
				intent.setClassName("com.Belnerel.BossMailbox","com.Belnerel.BossMailbox.SoapService");
				stopService(intent);
				
				// Starte LoginActivity
				Intent backToMain = new Intent(this, main.class);
				backToMain.putExtra("Logout", true);
				startActivity(backToMain);
				finish();
	}
    
}
