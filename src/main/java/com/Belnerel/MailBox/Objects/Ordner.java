/*
 * Plain holder; OrdnerAdapter uses OrdnerID for icon and tag, and shows Bezeichnung.
 */
package com.Belnerel.MailBox.Objects;

public class Ordner 
{
	public int OrdnerID;
	public String Bezeichnung;
	public int OrdnerType;
}
