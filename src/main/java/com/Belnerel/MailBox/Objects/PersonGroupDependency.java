/*
 * Plain holder pairing one PersonID with one GroupID.
 */
package com.Belnerel.MailBox.Objects;

public class PersonGroupDependency
{
	public int PersonID;
	public int GroupID;
}
