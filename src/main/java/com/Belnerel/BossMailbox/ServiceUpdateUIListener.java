/*
 * Callbacks for refreshing the UI, plain dismissal, and error reporting with a count.
 */
package com.Belnerel.BossMailbox;

public interface ServiceUpdateUIListener {
	public abstract void updateUI();
	public abstract void JustDismiss();
	public abstract void OnError(String ErrMsg, int Count);	
}
