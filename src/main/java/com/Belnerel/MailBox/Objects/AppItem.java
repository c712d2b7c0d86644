/*
 * Plain holder of a Drawable Icon, Caption, ComponentName and an int App.
 */
package com.Belnerel.MailBox.Objects;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class AppItem {

	public Drawable Icon;
	public String Caption;
	public ComponentName Component;
	public int App;
}
