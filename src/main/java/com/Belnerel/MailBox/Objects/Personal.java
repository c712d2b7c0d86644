/*
 * Plain holder; PersonalAdapter shows Name and matches ID against checked IDs.
 */
package com.Belnerel.MailBox.Objects;

public class Personal
{
	public String Name;
	public int ID;
}
