/*
 * Two integer status constants: N_NEU equal to 0 and N_GELESEN equal to 1.
 */
package com.Belnerel.BossMailbox;

public class NachrichtenStatus {
	public static final int N_NEU = 0;
	public static final int N_GELESEN = 1;
}
