/*
 * Plain record; BossMessageAdapter reads its NachrichtID, Status, Absender, Datum_von and
 * Nachricht.
 */
package com.Belnerel.MailBox.Objects;

public class BossMessage
{
	public int NachrichtID;
	public String Datum;
	public String Betreff;
	public String Nachricht;
	public boolean Deleted;
	public int Status;
	public int Absender;
	public long Datum_von;
	public boolean Trashcan;
	public int ResponseState;
}
