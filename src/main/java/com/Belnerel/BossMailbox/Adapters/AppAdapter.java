/*
 * Supplies one row view per AppItem, reusing a recycled row when the list passes one in and
 * filling its icon and caption from the item at that position.
 */
package com.Belnerel.BossMailbox.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belnerel.BossMailbox.R;
import com.Belnerel.MailBox.Objects.AppItem;

import java.util.ArrayList;

/**
 * Adapter for the app tiles: each row shows the app's icon and caption.
 */
public class AppAdapter extends ArrayAdapter<AppItem>
{
	/**
	 * Kept only to reach the layout inflater when a row has to be built.
	 */
	private Context context;
	/**
	 * The same list handed to the superclass, read here by position.
	 */
	private ArrayList<AppItem> items;
	
	public AppAdapter(Context context, int textViewResourceId, ArrayList<AppItem> objects){
		
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		// Inflates only when no recycled row is passed in; a reused row already has the app_item
		// layout and only gets new content below.
		if (v == null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.app_item, null);
		}
		
		// The position comes from the list view and must be below items.size(), or get throws
		// IndexOutOfBoundsException.
		AppItem ai = items.get(position);
		
		((ImageView)v.findViewById(R.id.imgIcon)).setImageDrawable(ai.Icon);
		((TextView)v.findViewById(R.id.tvCaption)).setText(ai.Caption);
		
		return v;
	}
}
