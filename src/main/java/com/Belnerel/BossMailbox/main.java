/*
 * Start screen that picks a staff member and opens the mail view for them, either from a button
 * click, which may ask for a PIN, or automatically from intent extras. onCreate runs in a fixed
 * order: create the local tables, load the staff list from the first readable external SQLite
 * path, read the signed-in person, show network state, check that an endpoint is stored, restore
 * the last chosen person from settings.dat, then try to start on its own. personalId and
 * old_personalId are shared by these steps and decide the PersonalWechsel flag sent to MailView.
 * While the activity is started, a background thread polls every two seconds whether SoapService
 * has an instance and posts the result through a Handler to a status text.
 */
package com.Belnerel.BossMailbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Belnerel.MailBox.Objects.Personal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class main extends Activity {
   
	private Button btnStart;
	private TextView tvTest;
	private TextView txtVersion;
    private TextView txtNetworkInfo;
    /**
     * ID of the person signed in elsewhere, read from LastChoice; stays 0 when none is found or on
     * logout, and is overwritten by each start.
     */
    private int personalId;
    /**
     * Person stored in settings.dat; -1 means nothing was read. A start with a different ID sets
     * PersonalWechsel to 1.
     */
    private int old_personalId = -1;
    private Spinner spnPersonal;
    /**
     * Kept parallel to personal: entry i here is the name of personal.get(i), so a spinner
     * position indexes personal directly.
     */
    private ArrayList<String> strPersonal;
    private ArrayList<Personal> personal;
    /**
     * Person used by the automatic start; -1 means none.
     */
    private int Anmeldung = -1;
    /**
     * True only when a non-empty endpoint is stored; it is refreshed in onStart and blocks
     * automatic starts.
     */
    private boolean isStartable = false;
    private boolean isLogout = false;
    
    private Button btnStopService;
   
    private TextView tvServiceInfo;
    
    private Handler h;
    /**
     * Loop flag for the polling thread; onStop clears it, and onStart starts a new thread only
     * while it is false.
     */
    private boolean isChecking;
    private Runnable raCheck;
    private Thread checkThread;
    
    public void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
       	setContentView(R.layout.main);
       	
       	// Set members
       	this.personalId = 0;
       	// Both lists must exist before getPersonal fills them.
       	this.personal = new ArrayList<Personal>();
       	this.strPersonal = new ArrayList<String>();
        
       	// Setup controls
       	this.spnPersonal = (Spinner)this.findViewById(R.id.spnNames);
       	this.btnStart = (Button)this.findViewById(R.id.btnAuthenticate);
       	this.tvTest = (TextView)this.findViewById(R.id.tvTest);
       	
       	// Setup controls
        this.tvServiceInfo = (TextView)this.findViewById(R.id.tvServiceInfo);
       	
       	this.btnStart.setOnClickListener(new OnClickListener() {
           	public void onClick(View v) {
           		// The spinner reports -1 when it has no selection, for example when the staff list
           		// is empty, so the click then does nothing.
           		if(spnPersonal.getSelectedItemPosition() > -1){
           			// The assignment inside the argument stores the chosen ID in personalId before
           			// startMail runs.
           			startMail(personalId = personal.get(spnPersonal.getSelectedItemPosition()).ID);
           		}
           	}
       	});
       	
       	btnStopService = (Button)this.findViewById(R.id.btnServiceStop);
       	btnStopService.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				serviceStop();
			}
       	});
       	
       	try{
	       	// Any failure here only logs, and the version label is left unset.
	       	PackageInfo pInfo = this.getPackageManager().getPackageInfo("com.Belnerel.BossMailbox", PackageManager.GET_META_DATA);
	        String VersionName = pInfo.versionName;
	        txtVersion = (TextView)this.findViewById(R.id.txtVersion);
	        txtVersion.setText("Version: " + VersionName);
       	}
       	catch (Exception e){
       		e.printStackTrace();
       	}
       	
       	txtNetworkInfo = (TextView)this.findViewById(R.id.txtNetworkInfo);
       	
       	if(this.getIntent().hasExtra("Logout")){
       		// A logout start skips getAuthenticatedUser below, so personalId stays 0 and autoStart
       		// does not fall back to the signed-in person.
       		this.isLogout = this.getIntent().getExtras().getBoolean("Logout");
       	}
       	
       	// Runs first so that the settings database and its TMailboxSettings table exist when
       	// checkEndpoint queries them.
       	setupTables();
       	// Must precede getAuthenticatedUser, which looks up the signed-in ID in this list to show
       	// the name, and the selection loop below.
       	getPersonal();
       	if(this.isLogout == false){
       		getAuthenticatedUser();
       	} else {
       		this.personalId = 0;
       	}
       
       	checkNetwork();
       	// Without an endpoint the dialog only informs; isStartable stays false, so autoStart will
       	// not open the mailbox.
       	if(checkEndpoint() == false){
       		AlertDialog.Builder builder = new AlertDialog.Builder(this);       
       		builder.setMessage(R.string.str_fail_getendpoint)
       		     .setCancelable(false)
       		     .setPositiveButton("ok", new DialogInterface.OnClickListener() {
       		          public void onClick(DialogInterface dialog, int id) {                                 
       		               dialog.cancel();
       		          }
       		     });                                               
       		AlertDialog alert = builder.create();                   
       		alert.show();
       		this.isStartable = false;
       	} else {
       		this.isStartable = true;
       	}
       	
       	readSettings();
       	// Selects the spinner row whose ID matches the saved person. Example: IDs 4, 7, 9 and
       	// saved 7 give selection 1; with no match the default selection is kept.
       	for(int i = 0; i < this.personal.size(); i++){
       		if(this.personal.get(i).ID == this.old_personalId){
       			this.spnPersonal.setSelection(i);
       			break;
       		}
       	}
       	
       	// Runs last because it depends on isStartable, personalId and old_personalId set above.
       	this.autoStart();
    }
    
    // Selbstständiges Starten der Mailbox anhand der Intent-Extras
    private void autoStart(){
    	
    	if(this.getIntent().hasExtra("PersonID")){
    		// A PersonID extra overrides the signed-in person as the one to open.
    		this.Anmeldung = this.getIntent().getExtras().getInt("PersonID");
    		// Wer nicht in BoS&S Mobil angemeldet ist, muss bei PIN-Nutzung seine PIN eingeben
    		if(this.Anmeldung != this.personalId && getPinOptions()){
    			if(this.isStartable){
    				this.startMail(this.Anmeldung);
    			}
    			return;
    		}
    	} else {
    		// Without the extra only a positive signed-in ID is taken; 0 means nobody.
    		if(this.personalId > 0){
    			this.Anmeldung = this.personalId;
    		}
    	}
    	
    	if(this.getIntent().hasExtra("IsPflegeDoku")){
    		if(this.Anmeldung > -1 && this.isStartable){
    			// autoStartMail opens MailView and finishes this activity; NewMail is then started
    			// on top of it.
    			this.autoStartMail(this.Anmeldung);
    			
    			int RecipientID = this.getIntent().getExtras().getInt("RecipientID");
    			
    			// Open NewMail
    			Intent intent = new Intent(this, NewMail.class);
    			intent.putExtra("IsPflegeDoku", true);
    			
    			// NewMail is only opened here when a Nachricht text came with the intent.
    			if(this.getIntent().hasExtra("Nachricht")){
	    			String Nachricht = this.getIntent().getExtras().getString("Nachricht");
	    			intent.putExtra("Nachricht", Nachricht);
	    			intent.putExtra("PersonalID", this.Anmeldung);
	    			this.startActivity(intent);
	    		}
    		}
    	} else {
	    	if(this.getIntent().hasExtra("IsPreparedMessage")){
	    		// This branch opens NewMail without checking isStartable or opening MailView;
	    		// Anmeldung may still be -1 here.
	    		int RecipientID = this.getIntent().getExtras().getInt("RecipientID");
	    		
	    		// Open NewMail
	    		Intent intent = new Intent(this, NewMail.class);
	    		intent.putExtra("IsPreparedMessage", true);
	    		intent.putExtra("RecipientID", RecipientID);
	    		intent.putExtra("PersonalID", this.Anmeldung);
	    		this.startActivity(intent);
	    	} else {
	    		// Plain start: open the mailbox directly when a person is known and an endpoint
	    		// exists.
	    		if(this.Anmeldung > -1 && this.isStartable){
	    			this.autoStartMail(this.Anmeldung);
	    		}
	    	}
    	}
    }
    
    // Mailbox ohne PIN-Abfrage starten
    private void autoStartMail(final int personal){
    	// Same endpoint check as startMail, but no PIN is asked; callers use it when the PIN is
    	// not required.
    	if(this.checkEndpoint() == false){
       		AlertDialog.Builder builder = new AlertDialog.Builder(this);       
       		builder.setMessage(R.string.str_fail_getendpoint)
       		     .setCancelable(false)
       		     .setPositiveButton("ok", new DialogInterface.OnClickListener() {
       		          public void onClick(DialogInterface dialog, int id) {                                 
       		               dialog.cancel();
       		          }
       		     });                                               
       		AlertDialog alert = builder.create();                   
       		alert.show();
    	} else {
    		Intent i = new Intent(main.this, MailView.class);
           	
           	// A different person from the one last saved sets PersonalWechsel to 1 and is saved.
           	// Example: saved 7, personal 9 gives flag 1 and settings.dat then holds 9; a second
           	// start with 9 gives flag 0.
           	if(personal != this.old_personalId){
           		i.putExtra("PersonalWechsel", 1);
           		this.personalId = personal;
           		this.old_personalId = personal;
           		this.saveSettings();
           	} else {
           		i.putExtra("PersonalWechsel", 0);
           	}
           	
       		i.putExtra("PersonalID", personal);
       		this.startActivity(i);
       		// Finishing removes this screen, so Back from MailView does not return here.
       		this.finish();
    	}
    }
    
    private void startMail(final int mPersonalID){
    	if(checkEndpoint() == false){
       		AlertDialog.Builder builder = new AlertDialog.Builder(this);       
       		builder.setMessage(R.string.str_fail_getendpoint)
       		     .setCancelable(false)
       		     .setPositiveButton("ok", new DialogInterface.OnClickListener() {
       		          public void onClick(DialogInterface dialog, int id) {                                 
       		               dialog.cancel();
       		          }
       		     });                                               
       		AlertDialog alert = builder.create();                   
       		alert.show();
    	} else {
	       	Intent i = new Intent(main.this, MailView.class);
	       	
	       	// The new person is saved before any PIN is checked, so the saved choice changes even
	       	// if the PIN is later wrong or cancelled.
	       	if(mPersonalID != this.old_personalId){
	       		i.putExtra("PersonalWechsel", 1);
	       		this.personalId = mPersonalID;
	       		this.old_personalId = mPersonalID;
	       		this.saveSettings();
	       	} else {
	       		i.putExtra("PersonalWechsel", 0);
	       	}
	
	    	if(getPinOptions() == true){
	    		
		    	// Final copy so the dialog listener can still add PersonalID and start the
		    	// prepared intent.
		    	final Intent mi = i;
	    	
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    	final EditText input = new EditText(this);
		    	// Phone keypad with a password variation; the transformation method also masks the
		    	// typed digits.
		    	input.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    	alert.setView(input);
		
		    	alert.setMessage("Bitte geben Sie Ihre PIN ein.");
		    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
		    		public void onClick(DialogInterface dialog, int whichButton) {
					  	String value = input.getText().toString().trim();
					  	String comp = null;
					  	
					  	// Öffnen der SQLite Datenbank
					  	SQLiteDatabase sqlDB = null;
					  	// Mehrere Datenbankpfade der Reihe nach versuchen
					  	
					  	for(int cs = 0; sqlDB == null && cs < 3; cs++){
					  		try{
					  			// Stops at the first of the three paths that opens; if all fail
					  			// sqlDB stays null.
					  			sqlDB = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY);
					  		}
					  		catch(Exception e1){
					  			// nächsten Pfad versuchen
					  		}
					  	}    	
					  	
					  	// With no database comp stays null, and the PIN is rejected.
					  	if(sqlDB != null){
					  		try{
					  			Cursor c = sqlDB.rawQuery("SELECT PIN FROM Personal WHERE ID = " + mPersonalID, null);
					  			if(c != null){
					  				// If the person has no row, getString throws, the exception is
					  				// logged and comp stays null, so the entry is rejected.
					  				c.moveToFirst();
					  				comp = c.getString(0);
					  			}
					  			c.close();
					  			sqlDB.close();
					  		} catch (Exception e){
					  			e.printStackTrace();
					  		}
					  	}
					  
					  	// Only the typed value is trimmed before an exact string compare. Example:
					  	// typed " 1234 " matches a stored "1234", but "01234" does not.
					  	if(comp != null && value.compareTo(comp) == 0){
					  		mi.putExtra("PersonalID", mPersonalID);
					  		main.this.startActivity(mi);
					  		main.this.finish();
					  	} else {
					  		// On a wrong PIN the input dialog closes and an error is shown; the
					  		// user has to press start again.
					  		dialog.cancel();
					  		AlertDialog.Builder builder = new AlertDialog.Builder(main.this);       
			    			builder.setMessage("Die PIN ist nicht korrekt.")
			    			     .setCancelable(false)
			    			     .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    			          public void onClick(DialogInterface dialog, int id) {                                 
			    			               dialog.cancel();
			    			          }
			    			     });                                               
			    			AlertDialog alert = builder.create();                   
			    			alert.show();
					  	}
		    		}
		    	});
		
		    	alert.setNegativeButton("abbrechen", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
				    	// Canceled.
		    			dialog.cancel();
		    		}
		    	});
		    	alert.show();
		    	// Asks for the soft keyboard so the PIN can be typed at once.
		    	InputMethodManager mgr = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				
	    	} else {
		    	// No PIN in use: open the mailbox directly.
		    	i.putExtra("PersonalID", mPersonalID);
		  		this.startActivity(i);
		  		this.finish();
	    	}
    	}
    }
    
    /**
     * Returns true when pinoptions in the first row of TPOptions is below 2. Example: 0 or 1 gives
     * true, 2 gives false. If no path opens or the query fails, it returns false.
     */
    private boolean getPinOptions(){
    	boolean usePin = false;
    	// Öffnen der SQLite Datenbank
    	SQLiteDatabase sqlDB = null;
    	// Mehrere Datenbankpfade der Reihe nach versuchen
    	for(int cs = 0; sqlDB == null && cs < 3; cs++){
    		try{
    			sqlDB = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY);
    		}
    		catch(Exception e){
    			// nächsten Pfad versuchen
    		}
    	}    	
    	
    	if(sqlDB != null){
    		try{
    			String sql = "SELECT pinoptions FROM TPOptions";
    			
    			Cursor c = sqlDB.rawQuery(sql, null);
    			if(c != null){
    				c.moveToFirst();
    				if(c.getInt(0) < 2){
    					usePin = true;
    				}
    			}
    			c.close();
    			sqlDB.close();
    		} catch (Exception e){
    			e.printStackTrace();
    		}
    	}
    	
    	return usePin;
    }
    
    /**
     * Builds one line per WIFI or MOBILE network: the type name followed by its state in German.
     * Example: "WIFI verbunden" then "MOBILE getrennt". Other network types are left out.
     */
    private void checkNetwork(){
    	String s = ""; 
       	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
       	NetworkInfo[] ni = cm.getAllNetworkInfo();
       	for(int i = 0; i < ni.length; i++){
               try {                 
                   if("WIFI".equals(ni[i].getTypeName())) { 
                      	s += ni[i].getTypeName();
                      	if(ni[i].getState()== android.net.NetworkInfo.State.CONNECTING){ s += " baut Verbindung auf\n"; }; 
                      	if(ni[i].getState()== android.net.NetworkInfo.State.CONNECTED){ s += " verbunden\n"; };  
                      	if(ni[i].getState()== android.net.NetworkInfo.State.DISCONNECTING){ s += " trenne Verbindung\n"; };  
                      	if(ni[i].getState()== android.net.NetworkInfo.State.DISCONNECTED){ s += " getrennt\n"; };  
                      	if(ni[i].getState()== android.net.NetworkInfo.State.SUSPENDED){ s += " gesperrt\n"; }; 
                      	if(ni[i].getState()== android.net.NetworkInfo.State.UNKNOWN){ s += " unbekannt\n"; }; 
                  	}
                   
                  	if("MOBILE".equals(ni[i].getTypeName())) { 
                      	s += ni[i].getTypeName();
                      	if(ni[i].getState()== android.net.NetworkInfo.State.CONNECTING){ s += " baut Verbindung auf\n"; }; 
                      	if(ni[i].getState()== android.net.NetworkInfo.State.CONNECTED){ s += " verbunden\n"; };  
                      	if(ni[i].getState()== android.net.NetworkInfo.State.DISCONNECTING){ s += " trenne Verbindung\n"; };  
                      	if(ni[i].getState()== android.net.NetworkInfo.State.DISCONNECTED){ s += " getrennt\n"; };  
                      	if(ni[i].getState()== android.net.NetworkInfo.State.SUSPENDED){ s += " gesperrt\n"; }; 
                      	if(ni[i].getState()== android.net.NetworkInfo.State.UNKNOWN){ s += " unbekannt\n"; }; 
                  	}
               }
               catch(Exception e) {
                   e.printStackTrace();             
               }
       	}               
       	txtNetworkInfo.setText(s);
    }

    private void startCheck(){
    	// Created in onStart on the main thread, so handleMessage runs there and may change
    	// tvServiceInfo; what 1 shows the service as running, 2 as stopped.
    	this.h = new Handler(){
    		@Override
    		public void handleMessage(Message msg){
    			switch(msg.what){
    			case 1:
    				tvServiceInfo.setText("Service an");
    				break;
    			case 2:
    				tvServiceInfo.setText("Service aus");
    				break;
    			default:
    				break;
    			}
    		}
    	};
    	
    	this.raCheck = new Runnable(){
			@Override
			public void run() {
				while(isChecking){
					boolean isServiceFound = false;
					
					// The service counts as running whenever SoapService.getInstance returns an
					// instance.
					if(SoapService.getInstance() != null){
						isServiceFound = true;
					} else {
						isServiceFound = false;
					}
					
					if(isServiceFound){
						h.sendEmptyMessage(1);
					} else {
						h.sendEmptyMessage(2);
					}
					
					try{
						// Polls every two seconds; the flag is checked again only after waking.
						Thread.sleep(2000);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
    	};
    	
    	// The flag is set before the thread starts, so the loop runs at least once.
    	this.isChecking = true;
    	this.checkThread = new Thread(this.raCheck);
    	this.checkThread.start();
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	
    	// After onStop has cleared the flag, a new Handler and thread are created here.
    	if(this.isChecking == false){
    		startCheck();
    	}
    	
    	// Re-checked on every start, so an endpoint entered in ConfigScreen takes effect when
    	// returning here.
    	if(checkEndpoint() == false){
       		this.isStartable = false;
       	} else {
       		this.isStartable = true;
       	}
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	
    	// The polling loop ends at its next check, up to two seconds later.
    	this.isChecking = false;
    }
    
    private void serviceStop(){
		Intent intent = new Intent();
		// Stops SoapService through an explicit class name.
		intent.setClassName("com.Belnerel.BossMailbox","com.Belnerel.BossMailbox.SoapService");
		this.stopService(intent);
    }
    
    /**
     * Creates the private settings database with the Nachrichten and TMailboxSettings tables when
     * they are missing. Any failure is only logged.
     */
    private void setupTables(){
    	try{
    		SQLiteDatabase sqlDB = this.openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
    		
    		String sql = "CREATE TABLE IF NOT EXISTS Nachrichten " + 
										"(NachrichtID int," + 
										"Betreff VARCHAR(2048), " + 
										"Nachricht TEXT, " + 
										"Absender int, " + 
										"Datum_von VARCHAR(10), " + 
										"Trashcan SMALLINT, " + 
										"Deleted SMALLINT," +
										"Status SMALLINT," +
										"LastUpdate DATETIME," + 
										"Receiver INTEGER);";
    		sqlDB.execSQL(sql);
    	
    		// Table TMailboxSettings
    		sql = " CREATE TABLE IF NOT EXISTS TMailboxSettings (SettingsKey VARCHAR(255), SettingsValue VARCHAR(2048));";
    		sqlDB.execSQL(sql);

        	// Spalte Receiver ergänzen, falls sie fehlt
    		boolean containsColumn = false;
    		
    		// TABLE_INFO returns one row per column, with the column name in its name field.
    		sql = "PRAGMA TABLE_INFO(Nachrichten)";
    		Cursor c = sqlDB.rawQuery(sql, null);
    		
    		if(c.moveToFirst()){
	    		do{
	    			String name = c.getString(c.getColumnIndex("name"));
	    			if(name.compareTo("Receiver") == 0){
	    				containsColumn = true;
	    			}
	    		} while(c.moveToNext());
    		}
    		c.close();
    		
    		// When Receiver is missing, every stored message is deleted before the column is
    		// added, so no old row is kept without a receiver.
    		if(containsColumn == false){
    			sqlDB.execSQL("DELETE FROM Nachrichten");
    			
    			sql = "ALTER TABLE Nachrichten ADD COLUMN Receiver INTEGER";
    			sqlDB.execSQL(sql);
    		}
    		
    		sqlDB.close();
    	} catch (Exception e){
    		e.printStackTrace();
    	}
   	}
    
   	/**
   	 * Returns true only when TMailboxSettings holds a non-empty Endpoint value. A missing file,
   	 * table or row leaves URL empty and gives false.
   	 */
   	private boolean checkEndpoint(){
   		boolean ret = false;
   		String URL = "";
   		
   		try{
			SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase("data/data/com.Belnerel.BossMailbox/databases/BossMailboxSettings.db", null, SQLiteDatabase.OPEN_READONLY);
			String sql = "SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Endpoint'";
			Cursor c = sqlDB.rawQuery(sql, null);
			if(c != null){
				if(c.moveToFirst()){
					URL = c.getString(0);
				}
				c.close();
			}
			sqlDB.close();
   		} catch(Exception e){
   			e.printStackTrace();
   		}
   		
   		if(URL.length() > 0){
   			ret = true;
   		}
   		
   		return ret;
   	}
   	
   	/**
   	 * Reads the ID from the LastChoice table of the first external database that opens and shows
   	 * the matching name. If nothing opens, the query throws, the exception is logged, and
   	 * personalId keeps its value.
   	 */
   	private void getAuthenticatedUser(){
   		SQLiteDatabase sqlDB = null;
        
    	// Mehrere Datenbankpfade der Reihe nach versuchen
    	for(int cs = 0; sqlDB == null && cs < 3; cs++){
    		try{
    			sqlDB = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY);
    		}
    		catch(Exception e){
    			// nächsten Pfad versuchen
    		}
    	}
        
        try{
	        Cursor c = sqlDB.rawQuery("SELECT PersonalID FROM LastChoice", null);
	        
	        // Only the first row counts; with no rows personalId is unchanged.
	        if(c != null && c.moveToFirst()){
	    		this.personalId = c.getInt(0);
	        }
	        
	        for(int i = 0; i < this.personal.size(); i++){
	    		if(this.personalId == this.personal.get(i).ID){
	    	   		this.tvTest.setText("Angemeldet an BoS&S Mobil: " + this.personal.get(i).Name);
	    		}
	    	}
	        
	        c.close();
	        sqlDB.close();
    	}
        catch (Exception e) {
			e.printStackTrace();
		} 
   	}
   	
   	/**
   	 * Loads every ID and Name from Personal, in query order, into the two parallel lists and binds
   	 * the names to the spinner.
   	 */
   	private void getPersonal(){
    	SQLiteDatabase sqlDB = null;
        
    	// Mehrere Datenbankpfade der Reihe nach versuchen
    	for(int cs = 0; sqlDB == null && cs < 3; cs++){
    		try{
    			sqlDB = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY);
    		}
    		catch(Exception e){
    			// nächsten Pfad versuchen
    		}
    	}    
        
        try{
	        Cursor c = sqlDB.rawQuery("SELECT ID, Name FROM Personal", null);
	        if(c != null){
	        	c.moveToFirst();
	        	// Walks the rows by count, so an empty table adds nothing and leaves an empty
	        	// spinner.
	        	for(int i = 0; i < c.getCount(); i++){
	        		Personal p = new Personal();
	        		p.ID = c.getInt(0);
	        		p.Name = c.getString(1);
	        		
	        		this.personal.add(p);
	        		this.strPersonal.add(p.Name);
	        		
	        		c.moveToNext();
	        	}
	        }
	        
	        c.close();
	        sqlDB.close();
	        
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.strPersonal);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        this.spnPersonal.setAdapter(adapter);
    	} catch (Exception e){
    		// On any failure, including no database being found, an error dialog is shown and the
    		// spinner gets no adapter.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);       
    		builder.setMessage(R.string.str_mde_fail)
    		     .setCancelable(false)
    		     .setPositiveButton("ok", new DialogInterface.OnClickListener() {
    		          public void onClick(DialogInterface dialog, int id) {                                 
    		               dialog.cancel();
    		          }
    		     });                                               
    		AlertDialog alert = builder.create();                   
    		alert.show();
    	}
   	}
   	
   	/**
   	 * Reads settings.dat in 1024-character chunks into one string, parses it as JSON and restores
   	 * old_personalId. A missing file, as on first use, goes to the outer catch and leaves
   	 * old_personalId at -1.
   	 */
   	private void readSettings(){
		try {
			FileInputStream fIn = this.openFileInput("settings.dat");
		    InputStreamReader isw = new InputStreamReader(fIn);
		    
		    char[] buffer = new char[1024];
		    
		    // Sammelt den gelesenen Dateiinhalt
		    Writer writer = new StringWriter();
	        
		    try{
				while (true) {
				    int n = isw.read(buffer);
				    if (n == -1)
				        break;
				    writer.write(buffer, 0, n);
				}
				
		        String s = writer.toString();
	        
				JSONObject jo = new JSONObject(s);
			
				if(jo.length() > 0){
					if(!jo.isNull("personalId")){
						// A missing or null personalId key leaves old_personalId at -1.
						this.old_personalId = jo.getInt("personalId");
					}
				}
		    } catch(Exception e){
				e.printStackTrace();
	    		Toast.makeText(this, "Settings not saved", Toast.LENGTH_SHORT).show();
			} finally {
				try{
					isw.close();
					fIn.close();
				} catch (IOException e){
					e.printStackTrace();
				} 
			}
			
		} catch (Exception e) {
			e.printStackTrace();
    		Toast.makeText(this, "Fehler " + e.getMessage(), Toast.LENGTH_LONG).show();
			
		} 
   	}
   	
   	/**
   	 * Replaces settings.dat with a JSON object holding only the current personalId. Example:
   	 * personalId 9 writes {"personalId":9}.
   	 */
   	private void saveSettings(){
   		JSONObject jo = new JSONObject();
		
		try {
			jo.put("personalId", this.personalId);
	    } catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {	
        	// The object is empty only if the put above failed; then nothing is written.
        	if(jo.length() > 0){
        		FileOutputStream fOut = null;
        		OutputStreamWriter writer = null;
        		try{
	        		fOut = this.openFileOutput("settings.dat", Context.MODE_PRIVATE);
	        		writer = new OutputStreamWriter(fOut);
					writer.write(jo.toString());
					writer.flush();
	    		} catch(Exception e){
		    		e.printStackTrace();
		    		Toast.makeText(this, "Settings not saved", Toast.LENGTH_SHORT).show();
				} finally {
		    		try {
						writer.close();
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		    	}
        	}
        }
		catch (Exception e) {
			e.printStackTrace();
        	Toast.makeText(this, "Fehler " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
   	}
   	
   	@Override
    public boolean onCreateOptionsMenu(Menu menu){
    	MenuInflater inflater = this.getMenuInflater();
       	// The menu resource is read from R.layout.menu_start.
       	inflater.inflate(R.layout.menu_start, menu);
       	return super.onCreateOptionsMenu(menu);
    }
   	
   	@Override
   	public boolean onOptionsItemSelected(MenuItem item){
   		// Only the settings item acts, by opening ConfigScreen; the method returns false for every
   		// item.
   		switch (item.getItemId()) {
        case R.id.menu_settings:
        	Intent intent = new Intent(this, ConfigScreen.class);
    		this.startActivity(intent);
        	break;
        default:
        }
   		return false;
   	}
}
