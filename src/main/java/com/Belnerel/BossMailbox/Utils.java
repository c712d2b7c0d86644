/*
 * Holds constants shared across the app: settings database, table and key names, ready-made SQL,
 * message status codes, service modes, handler message codes and layout values, plus one date
 * helper.
 */
package com.Belnerel.BossMailbox;

import java.util.Calendar;

public class Utils {

	
	/**
	 * File paths of databases in other app packages; CONN_STR below uses its own literal in place
	 * of CONN_STR1.
	 */
	public static final String CONN_STR1 = "data/data/com.androBossTab/databases/BossMobilDB.db";
	public static final String CONN_STR2 = "data/data/com.androBossNav/databases/BossMobilDB.db";
	public static final String CONN_STR3 = "data/data/com.androBoss/databases/BossMobilDB.db";
	public static final String LOCAL_SETTINGS_DB = "BossMailboxSettings.db";
	public static final String LOCAL_SETTINGS_TABLE = "TMailboxSettings";
	public static final String SETTING_IDENT_ENDPOINT = "Endpoint";
	public static final String SETTING_IDENT_INTERVALL = "Intervall";
	public static final String SETTING_IDENT_REFRESHMODE = "Refreshmode";
	public static final String SETTING_IDENT_MANDANT = "Mandant";
	public static final String FIELD_KEY = "SettingsKey";
	public static final String FIELD_VALUE = "SettingsValue";
	public static final String FIELD_GROUP_ID = "GruppenID";
	public static final String FIELD_BEZEICHNUNG= "Bezeichnung";
	public static final String LOCAL_GRUPPEN_TABLE = "Gruppen";
	public static final String LOCAL_GROUPDEPENDENCY_TABLE = "Gruppenzuordnung";
	public static final String FIELD_GD_PERSON_ID ="PersonID";
	public static final String FIELD_GD_GROUP_ID = "GruppenID";
	public static final String LOCAL_SETTINGS_DB_PATH = "data/data/com.Belnerel.BossMailbox/databases/BossMailboxSettings.db";
	/**
	 * These queries hard-code the same table, column and key names as the constants above, so
	 * renaming any of those means changing them here as well.
	 */
	public static final String GET_ENDPOINT_SQL = "SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Endpoint'";
	public static final String GET_MANDANT_SQL = "SELECT SettingsValue FROM TMailboxSettings WHERE SettingsKey = 'Mandant'";
	
	public static final String[] CONN_STR = {"data/data/com.androBossPDL/databases/BossMobilDB.db",CONN_STR2, CONN_STR3};
	
	/**
	 * Compared with Nachrichten.Status; SoapService treats 1 as unread when counting and when
	 * choosing which statuses to request.
	 */
	public static final int MSG_UNGELESEN=1;
	public static final int MSG_GESENDET=2;
	public static final int MSG_PAPIERKORB=3;
	
	/**
	 * Service modes checked by SoapService; initialize always picks SERVICE_POLL.
	 */
	public static final int SERVICE_PUSH=1;
	public static final int SERVICE_POLL=2;
	
	public static final long DOTNET_HOUR = 3600000;
	
	/**
	 * Handler message codes of MailView, StatusList and ConfigScreen.
	 */
	public static final int HANDLER_DISMISS_DIALOG=0;
	public static final int HANDLER_UPDATE_LIST=1;
	public static final int HANDLER_MSG_ERROR=2;
	public static final int HANDLER_UPDATE_DELETED_MESSAGES=3;
	
	public static final int O_PORTRAIT=1;
	public static final int O_LANDSCAPE=2;
	
	public static final int LAYOUT_PHONE=0;
	public static final int LAYOUT_TABLET=1;
		
	/**
	 * Not final, so these values can be reassigned at runtime.
	 */
	public static int APP_EINSATZLEITUNG = 0;
	public static int APP_DOCS = 1;
	
	/**
	 * Returns the start of the same day in the device's default time zone; a time of 14:35:10.250
	 * becomes 00:00:00.000 on that date.
	 */
	public static long setTimeToMidnight(long date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
   }
}
