/*
 * Renders each Ordner as an ordner_item row showing its Bezeichnung and, for OrdnerID 1 to 3, a
 * fixed mail_new, mail_forward or garbage icon.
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
import com.Belnerel.MailBox.Objects.Ordner;

import java.util.ArrayList;

public class OrdnerAdapter extends ArrayAdapter<Ordner>
{
	private Context context;
	private ArrayList<Ordner> items;
	
	public OrdnerAdapter(Context context, int textViewResourceId, ArrayList<Ordner> objects){
		
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		// A view is inflated only when none is recycled, and a recycled row keeps its old icon and
		// text until they are set again below.
		if (v == null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.ordner_item, null);
		}
		
		Ordner o = items.get(position);
		
		// The tag is the OrdnerID autoboxed to an Integer, not the Ordner itself, so code reading
		// the tag back gets the ID.
		v.setTag(o.OrdnerID);
		
		TextView tvBezeichnung = (TextView)v.findViewById(R.id.tvOrdner);
		ImageView imgOrdner = (ImageView)v.findViewById(R.id.imgOrdner);
		
		// IDs 1, 2 and 3 get the new-mail, forwarded and garbage icons. Any other ID hides the
		// icon, so a recycled row shows it again first.
		imgOrdner.setVisibility(View.VISIBLE);
		switch(o.OrdnerID)
		{
			case 1 :	imgOrdner.setImageResource(R.drawable.mail_new);
						break;
			case 2 : 	imgOrdner.setImageResource(R.drawable.mail_forward);
						break;
			case 3 :	imgOrdner.setImageResource(R.drawable.garbage);
						break;
			default : 	imgOrdner.setVisibility(View.GONE);
		}
	
		tvBezeichnung.setText(o.Bezeichnung);
		
		return v;
	}
}
