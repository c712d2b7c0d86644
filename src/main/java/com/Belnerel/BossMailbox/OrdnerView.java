/*
 * Shows a fixed list of three folders, Eingang, Gesendet and Papierkorb, which onCreate builds and
 * hands to OrdnerAdapter for the list view; nothing is read from storage.
 */
package com.Belnerel.BossMailbox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.Belnerel.BossMailbox.Adapters.OrdnerAdapter;
import com.Belnerel.MailBox.Objects.Ordner;

import java.util.ArrayList;

public class OrdnerView extends Activity
{
	private ArrayList<Ordner> ordnerList;
	private ListView lvOrdner;
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.ordner );
		
		ordnerList = new ArrayList<Ordner>();
		Ordner ordnerEingang = new Ordner();
		ordnerEingang.Bezeichnung = "Eingang";
		Ordner ordnerGesendet = new Ordner();
		ordnerGesendet.Bezeichnung = "Gesendet";
		Ordner ordnerPapierkorb = new Ordner();
		ordnerPapierkorb.Bezeichnung = "Papierkorb";
		// The order of these add calls sets the order shown in the list.
		ordnerList.add(ordnerEingang);
		ordnerList.add(ordnerGesendet);
		ordnerList.add(ordnerPapierkorb);
		lvOrdner = (ListView)findViewById(R.id.lvOrdner);
		lvOrdner.setAdapter(new OrdnerAdapter(this, R.layout.ordner_item, ordnerList));
		
		
	}
}
