/*
 * Stores two requests in a fresh RESTCache and checks the queue. The first entry read must be the
 * first one stored, with its parameters unchanged. Removing that entry by its ID then leaves the
 * second at the head and the length at 1.
 */
package com.Belnerel.BossMailbox;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/** The request cache gives back exactly what it stored, oldest first. */
public class RESTCacheTest extends AppTestBase {

	@Test
	public void entriesComeBackUnchangedInOrder() {
		RESTCache cache = new RESTCache();
		// The message value mixes &, =, a non-ASCII letter and quotes, and the second pair has an
		// empty value, so any escaping or splitting of stored parameters would change the result.
		List<NameValuePair> first = Arrays.asList(new BasicNameValuePair("msg", "a=b&c ü 'x'"), new BasicNameValuePair("mandant", ""));
		cache.PutToCache("/messages/postmessage", first);
		cache.PutToCache("/messages/setstatus", Arrays.asList(new BasicNameValuePair("messagelist", "[]")));
		assertEquals(2, cache.GetCacheLength());

		CacheEntry entry = cache.GetFirstCacheEntry();
		assertEquals("/messages/postmessage", entry.Resource);
		// Each BasicNameValuePair prints as name=value, so comparing the printed lists checks
		// every name and value in order.
		assertEquals(first.toString(), entry.Params.toString());
		cache.RemoveFromCache(entry.ID);
		assertEquals("/messages/setstatus", cache.GetFirstCacheEntry().Resource);
		assertEquals(1, cache.GetCacheLength());
	}
}
