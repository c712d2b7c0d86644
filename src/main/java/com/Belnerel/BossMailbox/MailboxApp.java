package com.Belnerel.BossMailbox;

import android.app.Application;

/**
 * The application object. ConnectionFail is set when a request could not be sent and is kept in
 * RESTCache; SoapService replays the cache and clears it. Read and written from several threads.
 */
public class MailboxApp extends Application {
	public volatile boolean ConnectionFail = false;
}
