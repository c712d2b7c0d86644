/*
 * Stand-in for the messaging REST server that the app talks to (a server of its own that cannot be
 * had here). It keeps the staff and groups of stubs/staff.json and every message, each recipient's
 * state (1 unread, 2 read, 5 in the trash), the sent folder and the trash in memory, and answers only
 * the paths that the app calls, each computed from that memory. It listens on 127.0.0.1 only.
 * Run it alone: java standin.MessagingServer PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingServer {

	private static class Message {
		int id;
		String mandant;
		JSONObject msg;
		Map<Integer, Integer> states = new LinkedHashMap<>();
		boolean senderTrash;
		Set<Integer> deleted = new HashSet<>();
	}

	private final JSONObject data;
	private final List<Message> messages = new ArrayList<>();
	private final Set<String> devices = new HashSet<>();
	private HttpServer server;

	public MessagingServer() throws Exception {
		data = new JSONObject(read(MessagingServer.class.getResourceAsStream("/staff.json")));
	}

	/** Starts listening on 127.0.0.1 at the port (0 for any free one) and returns the port. */
	public int start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) {
		int code = 200;
		String answer;
		try {
			String[] p = ex.getRequestURI().getPath().substring(1).split("/");
			if (ex.getRequestMethod().equals("POST")) {
				answer = post(p, form(read(ex.getRequestBody())));
			} else {
				answer = get(p);
			}
			if (answer == null) {
				code = 404;
				answer = "unbekannter Pfad";
			}
		} catch (Exception e) {
			code = 500;
			answer = String.valueOf(e);
		}
		try {
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, b.length);
			OutputStream os = ex.getResponseBody();
			os.write(b);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String get(String[] p) throws Exception {
		String path = String.join("/", p);
		JSONArray out = new JSONArray();
		if (path.equals("connection/test")) {
			return "bereit, " + messages.size() + " Nachrichten";
		} else if (p.length == 5 && path.startsWith("register/app/")) {
			devices.add(p[2] + "/" + p[3] + "/" + p[4]);
			return "registriert: " + devices.size();
		} else if (p.length == 9 && p[0].equals("messages") && p[1].equals("userid")) {
			int person = Integer.parseInt(p[2]);
			long from = Long.parseLong(p[4]);
			Set<String> wanted = new HashSet<>(List.of(p[6].split(",")));
			for (Message m : of(p[8])) {
				Integer state = m.states.get(person);
				if (state != null && m.msg.getLong("JavaDate") >= from && wanted.contains(String.valueOf(state)))
					out.put(row(m, state));
			}
		} else if (p.length == 5 && p[1].equals("sentmessages")) {
			for (Message m : of(p[4]))
				if (m.msg.getInt("Absender") == Integer.parseInt(p[2]) && !m.senderTrash)
					out.put(row(m, 2));
		} else if (p.length == 4 && p[1].equals("trashcanmessages")) {
			int person = Integer.parseInt(p[2]);
			for (Message m : of(p[3])) {
				if (m.deleted.contains(person))
					continue;
				if (Integer.valueOf(5).equals(m.states.get(person)))
					out.put(row(m, 5));
				else if (m.senderTrash && m.msg.getInt("Absender") == person)
					out.put(row(m, 2));
			}
		} else if (p.length == 4 && p[0].equals("status") && p[1].equals("messageid")) {
			Message m = find(Integer.parseInt(p[2]), p[3]);
			for (Map.Entry<Integer, Integer> e : m.states.entrySet()) {
				JSONObject person = person(e.getKey());
				out.put(new JSONObject().put("PersonalID", e.getKey()).put("NachrichtenStatusID", e.getValue())
						.put("Nachname", person.getString("Nachname")).put("Vorname", person.getString("Vorname")));
			}
		} else if (p.length == 3 && path.startsWith("gruppen/get/")) {
			JSONArray groups = data.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++)
				out.put(new JSONObject().put("ID", groups.getJSONObject(i).getInt("ID"))
						.put("Bezeichnung", groups.getJSONObject(i).getString("Bezeichnung")));
		} else if (p.length == 4 && path.startsWith("gruppen/zuordnung/get/")) {
			JSONArray groups = data.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONArray members = groups.getJSONObject(i).getJSONArray("members");
				for (int j = 0; j < members.length(); j++)
					out.put(new JSONObject().put("Gruppen_ID", groups.getJSONObject(i).getInt("ID")).put("Person_ID", members.getInt(j)));
			}
		} else {
			return null;
		}
		return out.toString();
	}

	private String post(String[] p, Map<String, String> form) throws Exception {
		if (p.length != 2 || !p[0].equals("messages"))
			return null;
		if (p[1].equals("postmessage")) {
			Message m = new Message();
			m.id = messages.size() + 1;
			m.mandant = form.get("mandant");
			m.msg = new JSONObject(form.get("msg"));
			JSONArray recipients = m.msg.getJSONArray("Recipients");
			for (int i = 0; i < recipients.length(); i++)
				m.states.put(person(recipients.getInt(i)).getInt("ID"), 1);
			messages.add(m);
			return String.valueOf(m.id);
		}
		String mandant = form.get("mandant");
		JSONArray list = new JSONArray(form.get("messagelist"));
		for (int i = 0; i < list.length(); i++) {
			JSONObject jo = list.getJSONObject(i);
			Message m = find(jo.getInt("NachrichtID"), mandant);
			if (p[1].equals("setstatus")) {
				int person = jo.getInt("PersonalID");
				if (!m.states.containsKey(person))
					throw new IllegalArgumentException("kein Empfänger: " + person);
				m.states.put(person, Integer.parseInt(jo.getString("Status")));
			} else if (p[1].equals("messagestotrashcan") && m.msg.getInt("Absender") == jo.getInt("Absender")) {
				m.senderTrash = true;
			} else if (p[1].equals("deletemessages")) {
				m.deleted.add(jo.getInt("PersonalID"));
			} else {
				return null;
			}
		}
		return "OK";
	}

	private JSONObject row(Message m, int state) throws Exception {
		return new JSONObject().put("NachrichtID", m.id).put("Betreff", m.msg.getString("Betreff"))
				.put("Nachricht", m.msg.getString("Nachricht")).put("Absender", m.msg.getInt("Absender"))
				.put("Datum_Von", m.msg.getString("Datum_Von")).put("JavaDate", m.msg.getLong("JavaDate")).put("Status", state);
	}

	private List<Message> of(String mandant) {
		List<Message> list = new ArrayList<>();
		for (Message m : messages)
			if (m.mandant.equals(mandant))
				list.add(m);
		return list;
	}

	private Message find(int id, String mandant) {
		for (Message m : of(mandant))
			if (m.id == id)
				return m;
		throw new IllegalArgumentException("keine Nachricht " + id + " bei " + mandant);
	}

	private JSONObject person(int id) throws Exception {
		JSONArray staff = data.getJSONArray("staff");
		for (int i = 0; i < staff.length(); i++)
			if (staff.getJSONObject(i).getInt("ID") == id)
				return staff.getJSONObject(i);
		throw new IllegalArgumentException("kein Mitarbeiter " + id);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nv = pair.split("=", 2);
			if (nv.length == 2)
				form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	static String read(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		is.transferTo(bos);
		is.close();
		return bos.toString(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		int port = new MessagingServer().start(Integer.parseInt(args[0]));
		System.out.println("Nachrichten-Server (Stand-in) auf http://127.0.0.1:" + port);
	}
}
