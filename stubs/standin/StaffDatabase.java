/*
 * Stand-in for the BoS&S Mobil app's database, which that other app keeps on the device: tables
 * Personal(ID, Name, PIN), TPOptions(pinoptions) and LastChoice(PersonalID), made anew at the first
 * Utils.CONN_STR path from the staff in stubs/staff.json (Name as "Nachname,Vorname").
 */
package standin;

import android.database.sqlite.SQLiteDatabase;

import com.Belnerel.BossMailbox.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaffDatabase {

	/** lastChoice 0 leaves LastChoice empty: nobody is logged in to BoS&S Mobil. */
	public static void create(int pinoptions, int lastChoice) throws Exception {
		File file = new File(Utils.CONN_STR[0]);
		file.getParentFile().mkdirs();
		file.delete();
		JSONArray staff = new JSONObject(MessagingServer.read(StaffDatabase.class.getResourceAsStream("/staff.json"))).getJSONArray("staff");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE Personal (ID INTEGER, Name VARCHAR(255), PIN VARCHAR(20))");
		db.execSQL("CREATE TABLE TPOptions (pinoptions INTEGER)");
		db.execSQL("CREATE TABLE LastChoice (PersonalID INTEGER)");
		for (int i = 0; i < staff.length(); i++) {
			JSONObject p = staff.getJSONObject(i);
			db.execSQL("INSERT INTO Personal (ID, Name, PIN) VALUES (?, ?, ?)",
					new Object[] { p.getInt("ID"), p.getString("Nachname") + "," + p.getString("Vorname"), p.getString("PIN") });
		}
		db.execSQL("INSERT INTO TPOptions (pinoptions) VALUES (?)", new Object[] { pinoptions });
		if (lastChoice > 0)
			db.execSQL("INSERT INTO LastChoice (PersonalID) VALUES (?)", new Object[] { lastChoice });
		db.close();
	}
}
