/*
 * Shows each Personal as a checkbox row labelled with its Name, checked when its ID is in the
 * caller's list of checked IDs.
 */
package com.Belnerel.BossMailbox.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.Belnerel.BossMailbox.R;
import com.Belnerel.MailBox.Objects.Personal;

import java.util.ArrayList;

public class PersonalAdapter extends ArrayAdapter<Personal>
{
	private ArrayList<Personal> items;
	private Context context;
	private ArrayList<Integer> checkList;
	
	public PersonalAdapter(Context context, int textViewResourceId, ArrayList<Personal> objects, ArrayList<Integer> checkIDs){
		
		super(context, textViewResourceId, objects);
		
		items = objects;
		this.context = context;
		checkList = checkIDs;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		View v = convertView;
		
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.checkboxitem, null);
		}
		
		boolean found = false;
		
		Personal p = items.get(position);
		
		CheckBox c = (CheckBox)v.findViewById(R.id.myBox);
		
		// Keeps the checkbox from taking focus away from the list row.
		c.setFocusable(false);
		
		c.setText(p.Name);
		
		// The ID goes on the checkbox itself, not on the row view.
		c.setTag(p.ID);
		
		// Scans the whole list with no early exit, so found is true if any entry matches, and it
		// is reset on each call.
		for(int i=0;i<checkList.size();i++){
		
			if(checkList.get(i) == p.ID)
			{
				found = true;
			}
		}
		
		// Set both ways so a recycled row does not keep a check from another person.
		c.setChecked(found);
		
		return v;
	}
}
