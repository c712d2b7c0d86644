/*
 * Binds each BossMessage to a mail_row view: a status icon, the Name from the Personal table for
 * the message's Absender, a formatted Datum_von and the Nachricht text. getView looks up that name
 * on every call by opening a read-only SQLite database, trying the first three Utils.CONN_STR
 * entries in order, and closing it again before returning. In edit mode the llDelete area is shown
 * and cbDelete is checked when the message's NachrichtID is in the caller's checked-ID list.
 * setEditMode only flips the flag, so rows change on their next getView call.
 */
package com.Belnerel.BossMailbox.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Belnerel.BossMailbox.R;
import com.Belnerel.BossMailbox.Utils;
import com.Belnerel.MailBox.Objects.BossMessage;

import java.util.ArrayList;
import java.util.Calendar;

public class BossMessageAdapter extends ArrayAdapter<BossMessage>
{
	private Context context;
	private ArrayList<BossMessage> items;
	/**
	 * Starts false, so llDelete stays hidden until setEditMode(true) is called.
	 */
	private boolean isEditMode = false;
	/**
	 * Kept by reference, so IDs the caller adds or removes show up when rows are next drawn.
	 */
	private ArrayList<Integer> checkedList;
	public BossMessageAdapter(Context context, int textViewResourceId, ArrayList<BossMessage> objects, ArrayList<Integer> checkedIds){
		
		super(context, textViewResourceId, objects);
		this.context = context;
		items = objects;
		checkedList = checkedIds;
	}
	
	public void setEditMode(boolean editmode){
		
		isEditMode = editmode;
	}
	
	public boolean getEditMode(){
		
		return isEditMode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		SQLiteDatabase db = null;
		Cursor c = null;
			
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when there is no recycled row, so every field below must be set each
			// time to overwrite old values.
			v = vi.inflate(R.layout.mail_row, null);
		}
		String absender = "";
		
		TextView tvAbsender = (TextView)v.findViewById(R.id.tvAbsender);
		TextView tvDate = (TextView)v.findViewById(R.id.tvDate);
		TextView tvNachricht = (TextView)v.findViewById(R.id.tvNachricht);
		CheckBox cbDelete = (CheckBox)v.findViewById(R.id.cbDelete);
		LinearLayout llDelete = (LinearLayout)v.findViewById(R.id.llDelete);
		ImageView imgStatus = (ImageView)v.findViewById(R.id.imgStatus);
		
		BossMessage bm = items.get(position);
		
		// Status 1 shows imgStatus, and any other value hides it.
		if(bm.Status == 1)
			imgStatus.setVisibility(View.VISIBLE);
		else
			imgStatus.setVisibility(View.GONE);
			
		tvDate.setText(bm.Datum);
		
		// Try the connection strings in turn until one opens
		for(int cs = 0; db == null && cs < 3;cs++)
		{
			try
			{
				db = SQLiteDatabase.openDatabase(Utils.CONN_STR[cs],null,SQLiteDatabase.OPEN_READONLY);
			}
			catch(Exception e)
			{
				
			}
		}
		
		try
		{	
			
			// Any exception in this block is caught below, which closes whatever opened and leaves
			// absender empty so the row still renders.
			c = db.rawQuery("SELECT Name FROM Personal WHERE ID = " + bm.Absender,null);
			
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				
				absender = c.getString(0);
				
				// Puts a space after each comma in the stored name, so "A,B" becomes "A, B".
				absender = absender.replace(",", ", ");
			}
			
			c.close();
			db.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(c != null) c.close();
			if(db != null) db.close();
		}
		
		if(isEditMode)
		{
			llDelete.setVisibility(View.VISIBLE);
		
			boolean cancheck = false;
		
			for(int i=0;i<checkedList.size();i++)
				if(bm.NachrichtID == checkedList.get(i))
				{
					cancheck = true;
					break;
				}
	
			// Set to false as well as true so a recycled row drops the check from a different
			// message.
			cbDelete.setChecked(cancheck);
		}
		else
			llDelete.setVisibility(View.GONE);
		
		tvAbsender.setText(absender);
		tvDate.setText(getTimeFromMS(bm.Datum_von));
		tvNachricht.setText(bm.Nachricht);
			
		v.setTag(bm);
			
		return v;
	}
	
	private String getTimeFromMS(long ms)
	{
		Calendar c = Calendar.getInstance();
		// Shift back by two hours before formatting
		c.setTimeInMillis(ms - (1000*60*60*2) );
		
		int min = c.get(Calendar.MINUTE);
		String t;
		
		// Calendar months are zero-based, hence +1; minutes under 10 get a leading zero, so 5
		// March 14:07 becomes "5.3. 14:07", while hours are not padded.
		if(min < 10)
			t = c.get(Calendar.DATE) + "." + (c.get(Calendar.MONTH)+1) + ". " + c.get(Calendar.HOUR_OF_DAY) + ":0" + min;
		else
			t = c.get(Calendar.DATE) + "." + (c.get(Calendar.MONTH)+1) + ". " + c.get(Calendar.HOUR_OF_DAY) + ":" + min;
		
		return t;
	}
}
