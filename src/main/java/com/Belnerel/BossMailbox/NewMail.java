/*
 * Lets the user compose a message and send it to chosen staff members. onCreate reads the intent
 * extras (reply flag, prefilled text, sender and own ID), the endpoint and client value from a
 * local settings database, and the staff, groups and group memberships, then wires up the list,
 * spinner and buttons. The contact list shows filteredPersonal, which showGruppe rebuilds for the
 * chosen group, while selectedPersonal keeps the chosen IDs across group changes. PersonalAdapter
 * shares both lists. sendMessage turns the text and recipients into JSON and posts it, caches the
 * request if posting fails, and then closes the activity.
 */
package com.Belnerel.BossMailbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Belnerel.BossMailbox.Adapters.PersonalAdapter;
import com.Belnerel.MailBox.Objects.Gruppe;
import com.Belnerel.MailBox.Objects.PersonGroupDependency;
import com.Belnerel.MailBox.Objects.Personal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewMail extends Activity {

	private PersonalAdapter personalAdapter;
	/**
	 * Read from the 'Endpoint' setting in onCreate and used as the base for the post in
	 * sendMessage; if the read fails it stays empty.
	 */
	private String URL = "";
    private boolean isAnswer = false;
    private boolean isPflegeDoku = false;
    private String nachricht = "";
    private int absender = -1;
    private Spinner spnGroups;
    /**
     * Sentinel that matches the synthetic "alle Mitarbeiter" entry built in loadSpinnerItems, so
     * showGruppe lists every staff member.
     */
    private int selectedGruppenID = -1024;
    private ArrayList<Personal> personal;
    /**
     * IDs of the chosen recipients, shared by reference with PersonalAdapter so the checkboxes
     * follow it; the click handler keeps it free of duplicates.
     */
    private ArrayList<Integer> selectedPersonal;
    /**
     * Created once and then cleared and refilled, because the adapter holds this same list
     * instance.
     */
    private ArrayList<Personal> filteredPersonal;
    private ArrayList<PersonGroupDependency> gruppenZuordnung;
	private ArrayList<Gruppe> gruppenListe;
	private ArrayList<String> gruppenStrings;
	private EditText edMessage;
	private Button btnSend;
	private Button btnChooseAll;
	private Button btnSpeak;
	private Button btnApplyContacts;
	private ImageButton btnContacts;
	private LinearLayout llNewMessage;
	private LinearLayout llContacts;
	private boolean isAllChecked = false;
	private int personalID;
	private String Mandant = "";
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private ArrayList<String> matches;
	private ListView lvContacts;
	/**
	 * Set when the layout has no apply button or has a recipients text view; only the tablet
	 * layout shows both panels at once.
	 */
	private boolean isTabletLayout = false;
	private TextView tvRecipients;
	private MailboxApp program;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newmessage);
    	if (program == null)
    		program = (MailboxApp)this.getApplicationContext();
    	
    	// A missing extras bundle throws here and is swallowed, so the flag keeps its default of
    	// false.
    	try{
        	isAnswer = getIntent().getExtras().getBoolean("IsAnswer");
        }catch(Exception ex){
        	//nix machen
        }
        try{
        	isPflegeDoku = getIntent().getExtras().getBoolean("IsPflegeDoku");
        }catch(Exception ex){
        	//nix machen
        }
        if(isAnswer){
        	try{
        		nachricht = getIntent().getExtras().getString("Nachricht");
        		absender = getIntent().getExtras().getInt("Absender");
        	}catch(Exception ex){
        		//nix machen
        	}
        }
        personalID = getIntent().getExtras().getInt("PersonalID");
        if(isPflegeDoku){
               try{
                     nachricht = getIntent().getExtras().getString("Nachricht");
                     personalID = getIntent().getExtras().getInt("PersonalID");
               }catch(Exception ex){
                     //nix machen
               }
        }
		try{
			// Opened read-only through an absolute path; any failure is only printed, which leaves
			// URL empty.
			SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase("data/data/com.Belnerel.BossMailbox/databases/BossMailboxSettings.db", null, SQLiteDatabase.OPEN_READONLY);
	        Cursor c = sqlDB.rawQuery("SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Endpoint'",null);
	        if(c != null)
	        {
	            // Only the first row is used; an empty result keeps the previous value.
	            if(c.moveToFirst())
		        URL = c.getString(0);
	            c.close();   
	        }
	        sqlDB.close();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
    
        personal = new ArrayList<Personal>();
        selectedPersonal = new ArrayList<Integer>();
        lvContacts = (ListView)findViewById(R.id.lvContacts);
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				try
				{
	        		// getChildAt counts only the visible rows, so the first visible position is
	        		// subtracted; for example, position 12 with row 10 first on screen gives child
	        		// 2.
	        		int posWanted = position - lvContacts.getFirstVisiblePosition();
	        		CheckBox cb = (CheckBox)lvContacts.getChildAt(posWanted);
	        		cb.setChecked(!cb.isChecked());
                	// The checkbox tag is read as the person's ID.
                	int pID = (Integer)cb.getTag();
                	if(cb.isChecked())
                	{
                		// A linear scan stops the same ID from being added twice.
                		boolean vorhanden = false;
                		for(int i = 0; i < selectedPersonal.size(); i++)
                		{
                			if(selectedPersonal.get(i) == pID)
                			{
                				vorhanden = true;
                				break;
                			}
                		}
                		if(!vorhanden)
                			selectedPersonal.add(pID);
                	}
                	else
                	{
                		// Finds the index first, because remove(int) removes by position and not
                		// by the Integer value.
                		int p = -1;
                		for(int i = 0; i < selectedPersonal.size(); i++)
                		{
                			if(selectedPersonal.get(i) == pID)
                			{
                				p = i;
                				break;
                			}
                		}
                		if(p != -1)
                			selectedPersonal.remove(p);
                	}
                	
                	// On tablets the recipients line updates right away; the phone layout updates
                	// it when the apply button is pressed.
                	if(isTabletLayout)
	                updateUI();
                }
                catch(Exception ex)
                {
                	ex.printStackTrace();
                }
			}
        });
        
        llNewMessage = (LinearLayout) findViewById(R.id.llNewMessage);
        llContacts = (LinearLayout) findViewById(R.id.llContacts);
        btnSend = (Button) findViewById(R.id.btnsend);
        btnSend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessage();		
			}
		});
        
        btnSpeak = (Button) findViewById(R.id.btnSpeak);
        btnSpeak.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startVoiceRecognitionActivity();		
			}
		});
        
        btnApplyContacts = (Button) findViewById(R.id.btnApply);
        // The apply button exists only in the phone layout, so its absence marks the tablet
        // layout.
        if(btnApplyContacts==null){//Tablet
        	isTabletLayout = true;
        }
        if(!isTabletLayout){
	        // On phones the contacts panel and the message panel take turns; applying returns to
	        // the message and refreshes the recipient names.
	        btnApplyContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					llContacts.setVisibility(View.GONE);
					llNewMessage.setVisibility(View.VISIBLE);
					updateUI();
				}
			});
	        
	        btnContacts = (ImageButton) findViewById(R.id.btnAddContacts);
	        btnContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					llContacts.setVisibility(View.VISIBLE);
					llNewMessage.setVisibility(View.GONE);					
				}
			});
	        
        }
        
        btnChooseAll = (Button) findViewById(R.id.btnCheckAll);
        btnChooseAll.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first press adds every person in the current filter who is not yet selected;
				// for example, a selection of {3} with a filter of 3 and 5 becomes {3, 5}. The
				// second press clears the whole selection, including people outside the filter.
				if(!isAllChecked){
					
					for(int i=0;i<filteredPersonal.size();i++){
						boolean dontAdd = false;
						for(int j=0;j<selectedPersonal.size();j++){
							if(selectedPersonal.get(j) == filteredPersonal.get(i).ID){
								dontAdd = true;
								break;
							}
						}
						if(!dontAdd){
							selectedPersonal.add(new Integer(filteredPersonal.get(i).ID));
						}
					}
					btnChooseAll.setText("Auswahl aufheben");
					isAllChecked = true;
				}else{
					selectedPersonal.clear();
					btnChooseAll.setText("alle auswählen");
					isAllChecked = false;
				}
				// Redraws the checkboxes from the changed selectedPersonal.
				personalAdapter.notifyDataSetChanged();
				if(isTabletLayout)
				updateUI();
			}
		});
        
        GetMandant();
        edMessage = (EditText) findViewById(R.id.edMessage);
        
        tvRecipients = (TextView)findViewById(R.id.tvNewMessageRecipients);
        
        // The recipients text view also marks the tablet layout, even when an apply button was
        // found.
        if(tvRecipients!=null){
        	isTabletLayout=true;
        }
        spnGroups = (Spinner) findViewById(R.id.spnGroups);
        spnGroups.setOnItemSelectedListener(new OnSpinnerItemSelectedListener());
        // Must run before initAnswer, which looks up the sender's name in personal.
        loadSpinnerItems();
        
        if(isAnswer){
        	initAnswer();
        }
        if(isPflegeDoku){
              initMessage();
        }
        
        // A prepared message preselects one recipient given by ID.
        if(getIntent().hasExtra("IsPreparedMessage")){
        	boolean isPreparedMessage = getIntent().getExtras().getBoolean("IsPreparedMessage");
        	if(isPreparedMessage && getIntent().hasExtra("RecipientID")){
        		int r = getIntent().getExtras().getInt("RecipientID");
        		selectedPersonal.add(new Integer(r));
        		updateUI();
        	}
        }
    }
    
	
	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "sprechen Sie jetzt.");
		// The result comes back in onActivityResult under the same request code.
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes and cancelled recognitions skip the dialog and go only to super.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{ 
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.matches_dialog);
			dialog.setTitle("Ergebnisse");
			dialog.setCancelable(true);
			Button btnCancel = (Button)dialog.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					dialog.cancel();	
				}
			});
			// Kept in a field so that the item click listener can read the chosen entry.
			matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        ListView lvMatches = (ListView)dialog.findViewById(R.id.lvMatches);
	        lvMatches.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, matches));
	        lvMatches.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) 
				{
					// A trailing space separates phrases picked one after another.
					edMessage.append(matches.get(position) + " ");
					dialog.cancel();
				}
	        });
	        dialog.show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private void GetMandant()
	{
		// Opens the app-private settings database by name and creates it if it is absent; with no
		// 'Mandant' row the value stays empty.
		SQLiteDatabase db = openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT SettingsValue FROM " + "TMailboxSettings WHERE SettingsKey = 'Mandant'", null);
		if (c.moveToFirst())
		{
			Mandant = c.getString(0);
		}
		c.close();
		db.close();
	}
    
    private void loadSpinnerItems(){
    	try{
    		SQLiteDatabase sqlDB = null;
    		gruppenListe = new ArrayList<Gruppe>();
    		gruppenStrings = new ArrayList<String>();
    		
    		// The synthetic first entry keeps spinner positions aligned with gruppenListe indexes,
    		// so position 0 means all staff.
    		Gruppe G = new Gruppe();
    		G.GruppenID = -1024;
    		G.Bezeichnung = "alle Mitarbeiter";
    		gruppenListe.add(G);
    		int cs = 0;
			// Tries up to three connection strings in order and stops at the first that opens; if
			// all of them fail, sqlDB stays null, the query below throws, and the outer catch
			// leaves the lists partly filled.
			while(sqlDB == null && cs < 3)
			{
				try
				{
					sqlDB = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs], null, SQLiteDatabase.OPEN_READONLY);
				}
				catch(Exception ex)
				{
				
				}
				cs++;
			}
			
    		// The staff list comes from the database opened above, while groups and assignments
    		// come from the settings database.
    		Cursor c = sqlDB.rawQuery("SELECT ID, Name FROM Personal", null);
            if(c != null){
            	// The cursor is positioned first and then advanced exactly getCount times.
            	c.moveToFirst();
            	for(int i=0;i<c.getCount();i++){	
            		Personal p = new Personal();
            		p.ID = c.getInt(0);
            		p.Name = c.getString(1);
            		personal.add(p);
            		c.moveToNext();
            	}
            	c.close();
            }
            sqlDB.close();
            
            sqlDB = openOrCreateDatabase("BossMailboxSettings.db", Context.MODE_PRIVATE, null);
            c = sqlDB.rawQuery("SELECT GruppenID, Bezeichnung FROM Gruppen", null);
            
            if(c != null){
            	c.moveToFirst();
            	for(int i=0;i<c.getCount();i++){	
            		Gruppe g = new Gruppe();
            		g.GruppenID = c.getInt(c.getColumnIndex("GruppenID"));
            		g.Bezeichnung = c.getString(c.getColumnIndex("Bezeichnung"));
            		gruppenListe.add(g);
            		c.moveToNext();
            	}
            	c.close();
            }
            
            gruppenZuordnung = new  ArrayList<PersonGroupDependency>();
            c = sqlDB.rawQuery("SELECT GruppenID, PersonID FROM Gruppenzuordnung",null);
            if(c != null){
            	c.moveToFirst();
            	for(int i=0;i<c.getCount();i++){
            		PersonGroupDependency pgd = new PersonGroupDependency();
            		pgd.GroupID = c.getInt(c.getColumnIndex("GruppenID"));
            		pgd.PersonID = c.getInt(c.getColumnIndex("PersonID"));
            		gruppenZuordnung.add(pgd);
            		c.moveToNext();
            	}
            	c.close();
            }
            sqlDB.close();
            
            // The strings follow gruppenListe order, so a spinner position indexes gruppenListe
            // directly.
            synchronizeGruppenStrings();
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,
            		android.R.layout.simple_spinner_item,gruppenStrings);
            
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnGroups.setAdapter(adapter);
            
            // The first display uses -1024 and so lists all staff.
            showGruppe(selectedGruppenID);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    public class OnSpinnerItemSelectedListener implements OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			try{
				// The spinner position is an index into gruppenListe because gruppenStrings was
				// built in the same order.
				showGruppe(gruppenListe.get(position).GruppenID);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}    	
    }
    
    /**
     * For each assignment row of the chosen group it adds the staff members with that person ID,
     * so the order follows the assignment rows, and a person with two matching rows appears twice.
     */
    public void showGruppe(int gruppenID) {
    	selectedGruppenID = gruppenID;
    	if(filteredPersonal == null)
    		filteredPersonal = new ArrayList<Personal>();
    	filteredPersonal.clear();
    	
    	if(selectedGruppenID == -1024)
    	{
    		filteredPersonal.addAll(personal);
    	}
    	else
    	{
    		for(int i = 0; i < gruppenZuordnung.size(); i++)
    		{
    			if(gruppenZuordnung.get(i).GroupID == selectedGruppenID)
    			{
    				for(int j = 0; j < personal.size(); j++)
    				{
    					if(personal.get(j).ID == gruppenZuordnung.get(i).PersonID)
    					{
    						filteredPersonal.add(personal.get(j));
    					}
    				}
    			}
    		}
    	}
    	
    	// The first call creates the adapter on the shared lists; later calls only notify it,
    	// since the lists were changed in place.
    	if(personalAdapter == null)
    	{
    		personalAdapter = new PersonalAdapter(this, R.layout.checkboxitem, filteredPersonal, selectedPersonal);
    		lvContacts.setAdapter(personalAdapter);
    	}
    	else
    	{
    		personalAdapter.notifyDataSetChanged();
    	}
    }
    
    private void synchronizeGruppenStrings(){
    	if(gruppenListe == null || gruppenStrings == null)
    		return;
    	gruppenStrings.clear();
    	for(int i=0;i<gruppenListe.size();i++){
    		gruppenStrings.add(gruppenListe.get(i).Bezeichnung);
    	}
    }
    
    private void initAnswer(){
    	// The sender becomes the preselected recipient; if no staff member has that ID, the quote
    	// header shows an empty name.
    	selectedPersonal.add(new Integer(absender));
    	String persName = "";
    	
    	for(int i=0;i<personal.size();i++){
    		if(personal.get(i).ID == absender)
    		{
    			persName = personal.get(i).Name;
    			break;
    		}
    	}
    	
    	// For example, the text becomes two blank lines, then "<name> schrieb:" and the original
    	// message, which leaves room at the top for the reply.
    	String awMessage = "\n\n" + persName + " schrieb:\n" + nachricht;
    	edMessage.setText(awMessage);
    	// run updateUI
    	updateUI();
    }
    
    private void initMessage(){
    	edMessage.setText(nachricht);
    	// run updateUI
    	updateUI();
    }    
    
    /**
     * Joins the names of the selected IDs in selection order, each followed by "; "; for example,
     * [5, 3] gives "Name5; Name3; ". IDs with no match in personal are skipped, and an empty
     * selection clears the text.
     */
    private void updateUI(){
    	if(selectedPersonal.size()==0)
    		{
	    		tvRecipients.setText("");
	    		return; 
    		}
    	String names = "";
    	for(Integer item:selectedPersonal){	
    		for(Personal p:personal){
    			if(item.intValue() == p.ID){
    				names += p.Name+"; ";
    			}
    		}
    	}
    	tvRecipients.setText(names);
    }
    
    private void sendMessage(){
    	try{
	    	// With no recipients, an alert asks the user to choose one and nothing is sent.
	    	if(selectedPersonal.size()>0)
	    	{
				JSONObject jo = new JSONObject();
		
				Calendar c = Calendar.getInstance();
		        String betreff = "";
		        JSONArray recipients = new JSONArray();
				JSONArray kategorien = new JSONArray();
				// Every message carries the single category "0".
				kategorien.put("0");
				for(int i=0;i<selectedPersonal.size();i++){
					recipients.put(selectedPersonal.get(i));
				}
				
		        // One hour is added to the calendar, so the timestamp and the fields below carry the
		        // same offset, and a time after 23:00 rolls over to the next day.
		        c.add(Calendar.HOUR_OF_DAY, 1);
		        // The epoch milliseconds already include the added hour.
		        long date = c.getTimeInMillis();
				int day = c.get(Calendar.DATE);
				int month = c.get(Calendar.MONTH);
				// Calendar.MONTH starts at zero, so March (2) becomes 3.
				month +=1;
				int year = c.get(Calendar.YEAR);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				int second = c.get(Calendar.SECOND);
				
				jo.put("Betreff", betreff);
				jo.put("Nachricht", edMessage.getText().toString());
				jo.put("Absender", personalID);
				jo.put("Recipients", recipients);
				jo.put("JavaDate", date);
				// The parts are not zero-padded; for example, 9:05:07 on 3 March 2020 becomes
				// "3.3.2020 9:5:7".
				jo.put("Datum_Von", day+"."+month+"."+year+" "+hour+":"+minute+":"+second);
				jo.put("Kategorien", kategorien);
		    	// Sent as the form fields "msg" (the JSON) and "mandant".
		    	List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
		    	nameValuePairs.add(new BasicNameValuePair("msg",jo.toString()));
		    	nameValuePairs.add(new BasicNameValuePair("mandant", Mandant));
		    	
		    	RestClient restClient = new RestClient();
				try
				{
					// On any exception the same path and fields go to RESTCache and the app-wide
					// ConnectionFail flag is set; either way the activity then closes.
					restClient.PostData(URL, "/messages/postmessage", nameValuePairs);
				}
				catch(Exception ex)
				{
					RESTCache restcache = new RESTCache();
					restcache.PutToCache("/messages/postmessage", nameValuePairs);
					program.ConnectionFail = true;
				}
		    	
				edMessage.setText("");
				this.finish();
		    }
	    	else
	    	{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Bitte wählen Sie einen Empfänger.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
	    	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
}
