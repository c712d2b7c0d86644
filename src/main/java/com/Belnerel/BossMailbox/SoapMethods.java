/*
 * Holds string constants that name remote operations, in pairs. Each MT_ constant is a bare method
 * name, and the AC_ constant beside it is NAMESPACE followed by that name; for example,
 * AC_GET_HELLO is NAMESPACE plus MT_GET_HELLO. No code runs here. Renaming an operation means
 * editing both strings of its pair, since neither is built from the other.
 */
package com.Belnerel.BossMailbox;

public class SoapMethods {
	// AC_Konstanten sind die kompletten URLs
	public final static String NAMESPACE = "messaging.example/";
	public final static String AC_GET_WEBMESSAGE = "messaging.example/GetWebMessages";
	public final static String MT_GET_WEBMESSAGE = "GetWebMessages";
	public final static String AC_GET_BOSSMESSAGE = "messaging.example/GetBossMessages";
	public final static String MT_GET_BOSSMESSAGE = "GetBossMessages";
	public final static String AC_GET_BOSSMESSAGE_POLL = "messaging.example/GetBossMessagesPoll";	
	public final static String MT_GET_BOSSMESSAGE_POLL = "GetBossMessagesPoll";
	public final static String AC_SET_RESPONSESTATE = "messaging.example/SetResponseState";
	public final static String MT_SET_RESPONSESTATE = "SetResponseState";
	public final static String AC_GET_GRUPPENZUORDNUNG = "messaging.example/GetGruppenZuordnung";	
	public final static String MT_GET_GRUPPENZUORDNUNG = "GetGruppenZuordnung";
	public final static String AC_GET_HELLO = "messaging.example/GetHelloString";
	public final static String MT_GET_HELLO = "GetHelloString";
	public final static String AC_GET_MESSAGES = "messaging.example/GetMessages";
	public final static String MT_GET_MESSAGES = "GetMessages";		
	public final static String AC_GET_TRASHCAN_MESSAGES = "messaging.example/GetTrashcanMessages";
	public final static String MT_GET_TRASHCAN_MESSAGES = "GetTrashcanMessages";	
	public final static String AC_WRITE_MESSAGE = "messaging.example/WriteMessage";
	public final static String MT_WRITE_MESSAGE = "WriteMessage";
	public final static String AC_GET_GRUPPEN = "messaging.example/GetGruppen";
	public final static String MT_GET_GRUPPEN = "GetGruppen";
	public final static String AC_SEND_BOSSMESSAGE = "messaging.example/SendBossMessage";
	public final static String MT_SEND_BOSSMESSAGE = "SendBossMessage";
	public final static String AC_SEND_BOSSMESSAGE_JAVA = "messaging.example/SendBossMessageJavaVersion";
	public final static String MT_SEND_BOSSMESSAGE_JAVA = "SendBossMessageJavaVersion";
	/**
	 * This and the following pairs use lowercase-first names, unlike the pairs above, so copying
	 * the capitalisation of the earlier pairs would give a different string.
	 */
	public final static String AC_GET_SENT_MESSAGES = "messaging.example/getSentMessages";
	public final static String MT_GET_SENT_MESSAGES = "getSentMessages";
	public final static String AC_SET_MESSAGES_DELETED = "messaging.example/setMessagesDeleted";
	public final static String MT_SET_MESSAGES_DELETED = "setMessagesDeleted";
	public final static String AC_SET_MESSAGES_TRASHCAN = "messaging.example/setMessagesTrashcan";
	public final static String MT_SET_MESSAGES_TRASHCAN = "setMessagesTrashcan";
	/**
	 * These are the same action and method strings as the AC_SET_MESSAGES_TRASHCAN pair, so both
	 * pairs name one remote operation.
	 */
	public final static String AC_SET_SENT_MESSAGES_TRASHCAN = "messaging.example/setMessagesTrashcan";
	public final static String MT_SET_SENT_MESSAGES_TRASHCAN = "setMessagesTrashcan";
	public final static String AC_SET_STATUS = "messaging.example/setMessageStatus";
	public final static String MT_SET_STATUS = "setMessageStatus";
	public final static String AC_GET_STATES = "messaging.example/getMessageStates";
	public final static String MT_GET_STATES = "getMessageStates";
}
