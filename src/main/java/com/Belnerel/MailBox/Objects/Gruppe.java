/*
 * Plain holder of GruppenID, Bezeichnung and an int Typ.
 */
package com.Belnerel.MailBox.Objects;

public class Gruppe
	{
		public int GruppenID;
		public String Bezeichnung;
		public int Typ;
	}
