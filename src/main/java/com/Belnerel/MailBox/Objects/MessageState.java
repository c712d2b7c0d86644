/*
 * Plain holder of PersonalID, PersonalName and StatusID.
 */
package com.Belnerel.MailBox.Objects;

public class MessageState
{
	public int PersonalID;
	public String PersonalName;
	public int StatusID;
}
