package com.Belnerel.BossMailbox.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Belnerel.BossMailbox.R;
import com.Belnerel.BossMailbox.Utils;
import com.Belnerel.MailBox.Objects.MessageState;

import java.util.ArrayList;

/**
 * Adapter for the read states of a sent message: each row shows the recipient's name and whether
 * the recipient has read it (status 1 unread, any other read).
 */
public class StatusAdapter extends ArrayAdapter<MessageState>
{
	private Context context;
	private ArrayList<MessageState> items;
	
	public StatusAdapter(Context context, int textViewResourceId, ArrayList<MessageState> objects){
		
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if (v == null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.status_row, null);
		}
		
		MessageState ms = items.get(position);
		
		((TextView)v.findViewById(R.id.txtName)).setText(ms.PersonalName);
		((ImageView)v.findViewById(R.id.imgState)).setImageResource(ms.StatusID == Utils.MSG_UNGELESEN ? R.drawable.ball_blue : R.drawable.ok);
		
		return v;
	}
}
