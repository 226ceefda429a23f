/*
 * Every handler of the entry port, the long connections and the media sockets runs under the lock
 * of the one server object, so the maps of accounts, channels, sessions and codes change one
 * request at a time; writes to a client's socket also take that client's own lock. Each accepted
 * entry connection gets a thread that reads one frame, answers it if there was one, and closes.
 * Each long connection gets a Client thread that must log in or reconnect before any other code is
 * handled; when its stream ends, it takes its account out of its session and marks it offline,
 * unless another connection has since taken the account over. Sessions are keyed by compact(type,
 * id), with the type in the top byte and the id in the low 24 bits; a local or channel session is
 * made on the first call or join and closed when its last present member leaves.
 */
package pocstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's PoC platform server, written from the SDK's own calls, on loopback only.
 * An entry port answers one request per TCP connection (registration, pre-login, password reset,
 * SMS check) with a redirect to the long-connection port, where accounts log in, signal and get
 * pushes. Each session has its own UDP port for media: floor control and the relay of the
 * speaker's AMR frames to the other members present. The SMS gateway, the dispatcher of call
 * meetings and the hardware-aux licence check are stand-ins too: SMS codes are printed and kept
 * for tests, meetings are started and stopped by a method, and hardware-aux is always refused.
 * Frames are a 4-byte big-endian length, then the deflated JSON text.
 */
public class PocServer {

	private static final String HOST = "127.0.0.1";
	/** The SDK logs a visitor in with this fixed password. */
	private static final String VISITOR_PASSWORD = "888888";
	private static final int TYPE_LOCAL = 1, TYPE_CHANNEL = 2, TYPE_DIALOG = 5;
	private static final int MAX_OWNED_CHANNELS = 5;

	private final ServerSocket entry;
	private final ServerSocket longLink;
	private final Random random = new Random();
	private volatile boolean running = true;

	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	private final Map<Integer, MediaSession> sessions = new HashMap<Integer, MediaSession>();
	private final Set<String> activationCodes = new LinkedHashSet<String>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private int nextUserId = 1000, nextChannelId = 1, nextRoomId = 1, nextTag = 1;

	static class Account {
		int id;
		String name, nick, password, phone = "none";
		boolean visitor;
		String cookie;
		String status = "offline";
		String registered = LocalDate.now().toString();
		int defaultChannel;
		Client client;
	}

	static class Channel {
		int id, type = TYPE_CHANNEL, owner;
		String name, password = "";
		boolean open = true;
		Set<Integer> members = new LinkedHashSet<Integer>();
	}

	public PocServer(int entryPort, int longPort) throws IOException {
		entry = new ServerSocket(entryPort, 50, InetAddress.getByName(HOST));
		longLink = new ServerSocket(longPort, 50, InetAddress.getByName(HOST));
		Channel lobby = new Channel();
		lobby.id = nextChannelId++;
		lobby.name = "Lobby";
		channels.put(lobby.id, lobby);
		accept(entry, false);
		accept(longLink, true);
	}

	public int entryPort() {
		return entry.getLocalPort();
	}

	public int longPort() {
		return longLink.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		PocServer server = new PocServer(port, 0);
		System.out.println("entry port " + server.entryPort() + ", long connection port " + server.longPort()
				+ " on " + HOST + "; activation code " + server.issueActivationCode());
		Thread.currentThread().join();
	}

	public void close() {
		running = false;
		try {
			entry.close();
			longLink.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (Account a : accounts.values())
				if (a.client != null)
					a.client.close();
			for (MediaSession s : sessions.values())
				s.socket.close();
		}
	}

	/** A new activation code for register_registered, as the operator hands one out. */
	public synchronized String issueActivationCode() {
		String code = "AC" + (100000 + random.nextInt(900000));
		activationCodes.add(code);
		return code;
	}

	/** The last code the SMS gateway stand-in sent to this phone. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	private String sendSms(String phone) {
		String code = Integer.toString(1000 + random.nextInt(9000));
		smsCodes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return code;
	}

	/** Drops the long connection of a logged-in user, as a network loss would. */
	public synchronized void dropConnection(int userId) {
		Account a = accounts.get(userId);
		if (a != null && a.client != null)
			a.client.close();
	}

	// ------------------------------------------------------------------ framing

	static byte[] frame(JSONObject json) {
		byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
		Deflater deflater = new Deflater();
		deflater.setInput(text);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		byte[] buf = new byte[512];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		byte[] data = out.toByteArray();
		int len = data.length - 4;
		data[0] = (byte) (len >> 24);
		data[1] = (byte) (len >> 16);
		data[2] = (byte) (len >> 8);
		data[3] = (byte) len;
		return data;
	}

	/** Reads one frame; null at the end of the stream. */
	static JSONObject readFrame(DataInputStream in) throws IOException {
		int len;
		try {
			len = in.readInt();
		} catch (IOException e) {
			return null;
		}
		byte[] body = new byte[len];
		in.readFully(body);
		Inflater inflater = new Inflater();
		inflater.setInput(body);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && inflater.needsInput())
					break;
				out.write(buf, 0, n);
			}
			return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (DataFormatException | JSONException e) {
			return new JSONObject();
		} finally {
			inflater.end();
		}
	}

	private void accept(final ServerSocket server, final boolean longConnection) {
		Thread t = new Thread(() -> {
			while (running) {
				try {
					Socket s = server.accept();
					if (longConnection)
						new Client(s).start();
					else
						serveEntry(s);
				} catch (IOException e) {
					return;
				}
			}
		}, "poc-accept");
		t.setDaemon(true);
		t.start();
	}

	private void serveEntry(final Socket s) {
		Thread t = new Thread(() -> {
			try (Socket socket = s) {
				JSONObject req = readFrame(new DataInputStream(socket.getInputStream()));
				if (req != null)
					socket.getOutputStream().write(frame(handleEntry(req)));
			} catch (IOException | JSONException e) {
			}
		}, "poc-entry");
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------ entry port

	private synchronized JSONObject handleEntry(JSONObject req) throws JSONException {
		String code = req.optString("code");
		switch (code) {
		case "register_visitor": {
			Account a = newAccount(req.optString("nick_name"), VISITOR_PASSWORD);
			a.visitor = true;
			a.name = "v" + a.id;
			return redirect(a);
		}
		case "register_registered": {
			String activation = req.optString("active_code");
			if (!activationCodes.contains(activation))
				return fail("register_user_failed", "invalid_format");
			if (findByName(req.optString("nick_name")) != null)
				return fail("register_user_failed", "user_already_exists");
			activationCodes.remove(activation);
			Account a = newAccount(req.optString("nick_name"), req.optString("password"));
			a.name = a.nick;
			return redirect(a);
		}
		case "pre_login": {
			Account a = findByName(req.optString("user_name"));
			if (a == null || !a.password.equals(req.optString("password")))
				return fail("login_failed", "wrong_username_or_password");
			return redirect(a);
		}
		case "pre_login_phone": {
			Account a = findByPhone(req.optString("phoneNo"));
			if (a == null)
				return fail("login_failed", "wrong_username_or_password");
			return redirect(a);
		}
		case "auth_request":
			if (req.optString("action").equals("check")) {
				String phone = req.optString("phoneNo");
				if (!phone.matches("[0-9]{11}"))
					return fail("check_req_rejected", "error_phone");
				sendSms(phone);
				return new JSONObject().put("code", "check_req_accepted");
			}
			if (req.optString("action").equals("reset_pass")) {
				Account a = findByPhone(req.optString("phoneNo"));
				if (a == null)
					return fail("reset_pass_req_rejected", "phone_not_bound");
				sendSms(a.phone);
				return new JSONObject().put("code", "reset_pass_req_accepted").put("user_name", a.name)
						.put("user_id", Integer.toString(a.id));
			}
			return fail("format_error", "unknown_action");
		case "reset_password": {
			Account a = accounts.get(parse(req.optString("user_id")));
			if (a == null)
				return fail("reset_pass_failed", "error_phone");
			String sent = smsCodes.get(a.phone);
			if (sent == null || !sent.equals(req.optString("auth_code")))
				return fail("reset_pass_failed", "error_code");
			smsCodes.remove(a.phone);
			a.password = req.optString("new_password");
			a.cookie = null;
			return new JSONObject().put("code", "reset_pass_ok").put("user_name", a.name)
					.put("user_id", Integer.toString(a.id)).put("ip_port", ipPort(longPort()));
		}
		default:
			return fail("format_error", "unknown_code");
		}
	}

	private Account newAccount(String nick, String password) {
		Account a = new Account();
		a.id = nextUserId++;
		a.nick = nick;
		a.password = password;
		Channel lobby = channels.get(1);
		if (lobby != null) {
			lobby.members.add(a.id);
			a.defaultChannel = lobby.id;
		}
		accounts.put(a.id, a);
		return a;
	}

	private JSONObject redirect(Account a) throws JSONException {
		return new JSONObject().put("code", "redirect").put("action", "login").put("ip_port", ipPort(longPort()))
				.put("params", new JSONObject().put("user_id", Integer.toString(a.id)).put("user_name", a.name));
	}

	private static JSONObject ipPort(int port) throws JSONException {
		return new JSONObject().put("ip", HOST).put("port", Integer.toString(port));
	}

	private static JSONObject fail(String code, String reason) throws JSONException {
		return new JSONObject().put("code", code).put("reason", reason);
	}

	private Account findByName(String name) {
		for (Account a : accounts.values())
			if (name.equals(a.name))
				return a;
		return null;
	}

	private Account findByPhone(String phone) {
		for (Account a : accounts.values())
			if (phone.equals(a.phone))
				return a;
		return null;
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------ long connection

	class Client extends Thread {
		final Socket socket;
		Account account;

		Client(Socket socket) {
			super("poc-client");
			this.socket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				JSONObject req;
				while ((req = readFrame(in)) != null) {
					synchronized (PocServer.this) {
						handle(this, req);
					}
				}
			} catch (IOException | JSONException e) {
			}
			synchronized (PocServer.this) {
				if (account != null && account.client == this) {
					account.client = null;
					try {
						leaveSession(account);
						setStatus(account, "offline");
					} catch (JSONException e) {
					}
				}
			}
			close();
		}

		void send(JSONObject json) {
			try {
				OutputStream out = socket.getOutputStream();
				synchronized (this) {
					out.write(frame(json));
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private void push(int userId, JSONObject json) {
		Account a = accounts.get(userId);
		if (a != null && a.client != null)
			a.client.send(json);
	}

	private void handle(Client c, JSONObject req) throws JSONException {
		String code = req.optString("code");
		if (code.equals("login") || code.equals("reconnect")) {
			logIn(c, req, code.equals("reconnect"));
			return;
		}
		Account me = c.account;
		if (me == null) {
			c.send(fail("format_error", "not_logged_in"));
			return;
		}
		JSONObject reply = handleRequest(me, code, req);
		if (code.equals("logout"))
			c.account = null;
		if (reply != null)
			c.send(reply);
	}

	private void logIn(Client c, JSONObject req, boolean resume) throws JSONException {
		Account a = accounts.get(parse(req.optString("user_id")));
		if (!resume && a == null)
			a = findByName(req.optString("user_name"));
		if (resume) {
			if (a == null || a.cookie == null || !a.cookie.equals(req.optString("cookie"))) {
				c.send(fail("reconnect_failed", "cookie_expired"));
				return;
			}
		} else if (a == null || !a.password.equals(req.optString("password"))) {
			c.send(fail("login_failed", a == null ? "wrong_username_or_password" : "wrong_password"));
			return;
		} else {
			a.cookie = Long.toHexString(random.nextLong());
		}
		if (a.client != null && a.client != c)
			a.client.close();
		a.client = c;
		c.account = a;
		if (resume) {
			c.send(new JSONObject().put("code", "reconnect_ok").put("user_id", Integer.toString(a.id)));
		} else {
			JSONObject profile = new JSONObject().put("type", a.visitor ? "visitor" : "registered")
					.put("user_name", a.nick).put("phoneNo", a.phone).put("active_time", a.registered)
					.put("valid_days", "infinity");
			c.send(new JSONObject().put("code", "login_ok").put("user_id", Integer.toString(a.id))
					.put("cookie", a.cookie).put("profile", profile).put("services", new JSONArray()));
		}
		setStatus(a, "online");
	}

	/** Friends are the users who share a channel with this one. */
	private Set<Integer> friendsOf(int userId) {
		Set<Integer> friends = new LinkedHashSet<Integer>();
		for (Channel ch : channels.values())
			if (ch.members.contains(userId))
				friends.addAll(ch.members);
		friends.remove(userId);
		return friends;
	}

	private void setStatus(Account a, String status) throws JSONException {
		if (status.equals(a.status))
			return;
		a.status = status;
		JSONObject update = new JSONObject().put("code", "peer_status_update").put("peer_status",
				new JSONArray().put(new JSONObject().put("user_id", Integer.toString(a.id)).put("status", status)));
		for (int f : friendsOf(a.id))
			push(f, update);
	}

	private JSONObject handleRequest(Account me, String code, JSONObject req) throws JSONException {
		switch (code) {
		case "heartbeat_ping":
			String status = req.optString("status");
			setStatus(me, status.equals("busy") || status.equals("backmute") ? "busy" : "online");
			return new JSONObject().put("code", "heartbeat_pong").put("user_id", Integer.toString(me.id));
		case "heartbeat_pong":
			return null;
		case "logout":
			me.cookie = null;
			leaveSession(me);
			setStatus(me, "offline");
			me.client = null;
			return new JSONObject().put("code", "log_out_ok");
		case "set_user_status":
			setStatus(me, req.optString("status").equals("busy") ? "busy" : "online");
			return new JSONObject().put("code", "set_user_status_ok").put("status", req.optString("status"));
		case "change_nickname":
			me.nick = req.optString("new");
			return new JSONObject().put("code", "change_nickname_ok");
		case "change_password":
			if (!me.password.equals(req.optString("old")))
				return fail("change_password_faild", "wrong_password");
			me.password = req.optString("new");
			return new JSONObject().put("code", "change_password_ok");
		case "get_all_friends":
			return friends(me, parse(req.optString("begin_index")), parse(req.optString("end_index")));
		case "shake_screen": {
			Account to = accounts.get(parse(req.optString("send_to")));
			if (to != null)
				push(to.id, new JSONObject().put("code", "shake_screen").put("user_id", Integer.toString(me.id))
						.put("user_name", me.nick).put("tag", req.optString("tag"))
						.put("short_message", req.optString("short_message")));
			return null;
		}
		case "shake_screen_ok":
			push(parse(req.optString("reply_to")), new JSONObject().put("code", "shake_screen_ok")
					.put("user_id", Integer.toString(me.id)).put("tag", req.optString("tag")));
			return null;
		case "auth_request": {
			String phone = req.optString("phoneNo");
			Account owner = findByPhone(phone);
			if (owner != null && owner != me)
				return fail("binding_req_rejected", "phone_used");
			sendSms(phone);
			return new JSONObject().put("code", "binding_req_accepted").put("phoneNo", phone);
		}
		case "auth_command": {
			String phone = req.optString("phoneNo");
			String sent = smsCodes.get(phone);
			if (sent == null || !sent.equals(req.optString("pass")))
				return fail("binding_phone_failed", "error_code");
			smsCodes.remove(phone);
			me.phone = phone;
			return new JSONObject().put("code", "binding_phone_ok").put("phoneNo", phone);
		}
		case "hwaux_install":
			return new JSONObject().put("code", "hwaux_install_ack").put("status", "refused");
		case "hwaux_report":
			return new JSONObject().put("code", "hwaux_report_ack").put("status", "refused");
		case "report_gps":
			return reportGps(me, req);
		default:
			JSONObject reply = handleChannelRequest(me, code, req);
			return reply != null ? reply : handleSessionRequest(me, code, req);
		}
	}

	private JSONObject friends(Account me, int begin, int end) throws JSONException {
		List<Integer> all = new ArrayList<Integer>(friendsOf(me.id));
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, begin); i < all.size() && i <= end; i++) {
			Account f = accounts.get(all.get(i));
			list.put(new JSONObject().put("id", Integer.toString(f.id)).put("name", f.nick).put("status", f.status));
		}
		return new JSONObject().put("code", "all_friends").put("total", Integer.toString(all.size()))
				.put("begin_index", Integer.toString(begin)).put("end_index", Integer.toString(end))
				.put("member_list", list);
	}

	// ------------------------------------------------------------------ channels

	private JSONObject handleChannelRequest(Account me, String code, JSONObject req) throws JSONException {
		Channel ch = channels.get(parse(req.optString("channel_id")));
		switch (code) {
		case "get_channel_list":
		case "get_public_channels": {
			boolean mine = code.equals("get_channel_list");
			JSONArray list = new JSONArray();
			for (Channel c : channels.values()) {
				if (mine ? !c.members.contains(me.id) : !c.open)
					continue;
				JSONObject o = describe(c).put("p_num", Integer.toString(presentCount(c)));
				if (mine)
					o.put("visibility", c.open ? "public" : "private").put("protected", c.password.isEmpty() ? "no" : "yes")
							.put("m_num", Integer.toString(c.members.size()));
				list.put(o);
			}
			Object def = channels.containsKey(me.defaultChannel)
					? new JSONObject().put("type", "channel").put("id", me.defaultChannel) : "none";
			return new JSONObject().put("code", mine ? "channel_list" : "public_channels").put("default", def)
					.put("channel_list", list);
		}
		case "set_default_channel":
			if (ch == null || !ch.members.contains(me.id))
				return fail("set_default_channel_failed", "not_member");
			me.defaultChannel = ch.id;
			return new JSONObject().put("code", "set_default_channel_ok").put("channel_id", Integer.toString(ch.id));
		case "get_channel_members": {
			JSONArray list = new JSONArray();
			if (ch != null)
				for (int id : ch.members) {
					Account m = accounts.get(id);
					MediaSession s = sessions.get(compact(TYPE_CHANNEL, ch.id));
					list.put(new JSONObject().put("id", Integer.toString(id)).put("name", m.nick).put("status", m.status)
							.put("presence", s != null && s.presence.contains(id) ? "yes" : "no"));
				}
			return new JSONObject().put("code", "member_list").put("type", "channel")
					.put("channel_id", req.optString("channel_id")).put("member_list", list);
		}
		case "create_channel": {
			int owned = 0;
			for (Channel c : channels.values())
				if (c.owner == me.id)
					owned++;
			if (owned >= MAX_OWNED_CHANNELS)
				return fail("create_channel_failed", "channels_over_size");
			Channel c = new Channel();
			c.id = nextChannelId++;
			c.name = req.optString("channel_name");
			c.owner = me.id;
			c.password = req.optString("protected").equals("yes") ? req.optString("password") : "";
			c.members.add(me.id);
			channels.put(c.id, c);
			return new JSONObject().put("code", "create_channel_ok").put("channel_id", Integer.toString(c.id));
		}
		case "delete_channel":
			if (ch == null || ch.owner != me.id)
				return fail("delete_channel_failed", "not_owner");
			channels.remove(ch.id);
			for (int m : ch.members)
				if (m != me.id)
					push(m, new JSONObject().put("code", "channel_removed").put("type", "channel")
							.put("channel_id", Integer.toString(ch.id)));
			return new JSONObject().put("code", "delete_channel_ok");
		case "search_channel": {
			JSONArray matches = new JSONArray();
			for (Channel c : channels.values())
				if (c.open && c.name.contains(req.optString("channel_name")))
					matches.put(new JSONObject().put("type", "channel").put("id", Integer.toString(c.id)).put("name", c.name)
							.put("owner_id", Integer.toString(c.owner)).put("owner_nickname", ownerName(c))
							.put("protected", c.password.isEmpty() ? "no" : "yes"));
			return new JSONObject().put("code", "search_channel_result").put("channel_matches", matches);
		}
		case "change_channel_name":
			if (ch == null || ch.owner != me.id)
				return fail("change_channel_name_failed", "not_owner");
			ch.name = req.optString("channel_name");
			for (int m : ch.members)
				if (m != me.id)
					push(m, new JSONObject().put("code", "channel_name_changed").put("type", "channel")
							.put("channel_id", Integer.toString(ch.id)).put("channel_name", ch.name));
			return new JSONObject().put("code", "change_channel_name_ok");
		case "focus_channel": {
			if (ch == null || !ch.open)
				return fail("focus_channel_failed", "chan_not_found");
			if (!ch.password.equals(req.optString("password")))
				return fail("focus_channel_failed", "wrong_password");
			if (ch.members.add(me.id)) {
				JSONObject added = new JSONObject().put("code", "member_add").put("type", "channel")
						.put("channel_id", Integer.toString(ch.id)).put("members", new JSONArray()
								.put(member(me)));
				for (int m : ch.members)
					if (m != me.id)
						push(m, added);
				push(me.id, new JSONObject().put("code", "channel_added").put("type", "channel")
						.put("channel_id", Integer.toString(ch.id)).put("channel_name", ch.name));
			}
			return new JSONObject().put("code", "focus_channel_ok");
		}
		case "unfocus_channel":
			if (ch == null || !ch.members.contains(me.id))
				return fail("unfocus_channel_failed", "not_focused");
			if (ch.owner == me.id)
				return fail("unfocus_channel_failed", "owner_no_unfocus");
			ch.members.remove(me.id);
			for (int m : ch.members)
				push(m, new JSONObject().put("code", "member_del").put("type", "channel")
						.put("channel_id", Integer.toString(ch.id))
						.put("member_ids", new JSONArray().put(Integer.toString(me.id))));
			return new JSONObject().put("code", "unfocus_channel_ok");
		default:
			return null;
		}
	}

	/** A user as member and presence lists name one. */
	private static JSONObject member(Account a) throws JSONException {
		return new JSONObject().put("user_id", Integer.toString(a.id)).put("user_name", a.nick);
	}

	private JSONObject describe(Channel c) throws JSONException {
		return new JSONObject().put("id", Integer.toString(c.id)).put("type", "channel").put("name", c.name)
				.put("owner_id", c.owner == 0 ? "manager" : Integer.toString(c.owner)).put("owner_name", ownerName(c));
	}

	private String ownerName(Channel c) {
		Account o = accounts.get(c.owner);
		return o == null ? "manager" : o.nick;
	}

	private int presentCount(Channel c) {
		MediaSession s = sessions.get(compact(c.type, c.id));
		return s == null ? 0 : s.presence.size();
	}

	// ------------------------------------------------------------------ sessions

	static int compact(int type, int id) {
		return ((type & 0xff) << 24) | (id & 0xffffff);
	}

	static int typeOf(String name) {
		switch (name) {
		case "local":
			return TYPE_LOCAL;
		case "channel":
			return TYPE_CHANNEL;
		case "dialog":
			return TYPE_DIALOG;
		default:
			return -1;
		}
	}

	static String typeName(int type) {
		return type == TYPE_LOCAL ? "local" : type == TYPE_DIALOG ? "dialog" : "channel";
	}

	private MediaSession sessionOf(int userId) {
		for (MediaSession s : sessions.values())
			if (s.presence.contains(userId))
				return s;
		return null;
	}

	private JSONObject handleSessionRequest(Account me, String code, JSONObject req) throws JSONException {
		int type = typeOf(req.optString("type"));
		int chId = parse(req.optString("channel_id"));
		switch (code) {
		case "get_current_session": {
			MediaSession s = sessionOf(me.id);
			if (s == null)
				return new JSONObject().put("code", "current_session").put("session", "none");
			JSONArray presences = new JSONArray();
			for (int id : s.presence)
				if (id != me.id)
					presences.put(member(accounts.get(id)));
			Room room = s.roomOf(me.id);
			return new JSONObject().put("code", "current_session")
					.put("session", new JSONObject().put("type", typeName(s.type)).put("id", Integer.toString(s.id))
							.put("ip_port", ipPort(s.port())))
					.put("presences", presences).put("room_id", room == null ? "none" : Integer.toString(room.id))
					.put("initiator", Integer.toString(room != null ? room.initiator : s.initiator));
		}
		case "session_call":
		case "session_join": {
			boolean join = code.equals("session_join");
			String failed = join ? "session_join_failed" : "session_call_failed";
			MediaSession s = sessions.get(compact(type, chId));
			if (type == TYPE_DIALOG) {
				if (s == null || !s.invited.contains(me.id))
					return fail(failed, "chan_not_found");
			} else {
				Channel ch = channels.get(chId);
				if (ch == null || type < 0 || !ch.members.contains(me.id))
					return fail(failed, "chan_not_found");
				if (s == null) {
					try {
						s = new MediaSession(type, chId);
					} catch (IOException e) {
						return fail(failed, "inner_error");
					}
					sessions.put(compact(type, chId), s);
				}
			}
			MediaSession old = sessionOf(me.id);
			if (old != null && old != s)
				leaveSession(me);
			JSONArray others = new JSONArray();
			for (int id : s.presence)
				others.put(member(accounts.get(id)));
			if (s.presence.add(me.id)) {
				JSONObject added = new JSONObject().put("code", "presence_add").put("type", typeName(s.type))
						.put("channel_id", Integer.toString(s.id)).put("members", new JSONArray()
								.put(member(me)));
				for (int id : s.presence)
					if (id != me.id)
						push(id, added);
			}
			push(me.id, new JSONObject().put("code", join ? "session_join_ok" : "session_established")
					.put("session_id", Integer.toString(s.id)).put("type", typeName(s.type)).put("ip_port", ipPort(s.port())));
			if (others.length() > 0)
				push(me.id, new JSONObject().put("code", "presence_add").put("type", typeName(s.type))
						.put("channel_id", Integer.toString(s.id)).put("members", others));
			return null;
		}
		case "session_bye": {
			int sid = parse(req.optString("session_id"));
			MediaSession s = sessions.get(compact(type, sid));
			if (s != null && s.presence.contains(me.id))
				leaveSession(me);
			return new JSONObject().put("code", "session_released").put("type", req.optString("type"))
					.put("session_id", Integer.toString(sid));
		}
		case "session_reject": {
			MediaSession s = sessions.get(compact(type, chId));
			if (s != null)
				s.invited.remove(me.id);
			return new JSONObject().put("code", "session_reject_ok");
		}
		case "create_room": {
			MediaSession s = sessions.get(compact(type, chId));
			if (s == null || !s.presence.contains(me.id))
				return fail("create_room_failed", "wrong_member_ship");
			JSONArray ids = req.optJSONArray("members");
			Room room = new Room(nextRoomId++, me.id);
			room.members.put(me.id, true);
			for (int i = 0; ids != null && i < ids.length(); i++) {
				int id = parse(ids.optString(i));
				if (!s.presence.contains(id))
					return fail("create_room_failed", "wrong_member_ship");
				room.members.put(id, id == me.id);
			}
			s.rooms.put(room.id, room);
			JSONObject invite = new JSONObject().put("code", "join_room_req").put("type", typeName(s.type))
					.put("channel_id", Integer.toString(s.id)).put("room_id", Integer.toString(room.id))
					.put("initiator", Integer.toString(me.id)).put("room_member", room.describe());
			for (int id : room.members.keySet())
				if (id != me.id)
					push(id, invite);
			return new JSONObject().put("code", "create_room_ok").put("room_id", Integer.toString(room.id));
		}
		case "renew_room": {
			MediaSession s = sessions.get(compact(type, chId));
			int roomId = parse(req.optString("room_id"));
			Room room = s == null ? null : s.rooms.get(roomId);
			if (room == null || !room.members.containsKey(me.id))
				return fail("renew_room_failed", "no_room").put("room_id", Integer.toString(roomId));
			if (!room.members.put(me.id, true))
				room.notify(s, me.id, new JSONObject().put("code", "presence_room_add").put("room_id", Integer.toString(roomId))
						.put("members", new JSONArray().put(new JSONObject().put("user_id", Integer.toString(me.id)))));
			return new JSONObject().put("code", "renew_room_ack").put("room_id", Integer.toString(roomId))
					.put("initiator", Integer.toString(room.initiator)).put("room_member", room.describe());
		}
		case "leave_room": {
			MediaSession s = sessions.get(compact(type, chId));
			int roomId = parse(req.optString("room_id"));
			if (s != null)
				leaveRoom(s, s.rooms.get(roomId), me.id);
			return new JSONObject().put("code", "leave_room_ok").put("room_id", Integer.toString(roomId));
		}
		default:
			return fail("format_error", "unknown_code");
		}
	}

	private void leaveRoom(MediaSession s, Room room, int userId) throws JSONException {
		if (room == null || room.members.remove(userId) == null)
			return;
		room.notify(s, userId, new JSONObject().put("code", "presence_room_del").put("room_id", Integer.toString(room.id))
				.put("member_ids", new JSONArray().put(Integer.toString(userId))));
		// A room ends when its initiator leaves or only one member is left in it.
		if (userId == room.initiator || room.members.size() < 2) {
			s.rooms.remove(room.id);
			room.notify(s, userId, new JSONObject().put("code", "room_talk_over").put("room_id", Integer.toString(room.id)));
		}
	}

	private void leaveSession(Account me) throws JSONException {
		MediaSession s = sessionOf(me.id);
		if (s == null)
			return;
		for (Room room : new ArrayList<Room>(s.rooms.values()))
			leaveRoom(s, room, me.id);
		s.presence.remove(me.id);
		s.addresses.remove(me.id);
		if (s.floor == me.id)
			s.releaseFloor();
		JSONObject removed = new JSONObject().put("code", "presence_del").put("type", typeName(s.type))
				.put("channel_id", Integer.toString(s.id)).put("member_ids", new JSONArray().put(Integer.toString(me.id)));
		for (int id : s.presence)
			push(id, removed);
		if (s.presence.isEmpty() && s.type != TYPE_DIALOG) {
			sessions.remove(compact(s.type, s.id));
			s.socket.close();
		}
	}

	private JSONObject reportGps(Account me, JSONObject req) throws JSONException {
		MediaSession s = sessionOf(me.id);
		if (s != null && s.type == TYPE_LOCAL) {
			JSONObject notify = new JSONObject().put("code", "notify_speaker_gps").put("user_id", Integer.toString(me.id))
					.put("user_name", me.nick).put("gps", req.optString("gps"));
			for (int id : s.presence)
				if (id != me.id)
					push(id, notify);
		}
		return new JSONObject().put("code", "report_gps_ok");
	}

	// ------------------------------------------------------------------ call meetings (dispatcher)

	/** The dispatcher starts a call meeting: a dialog session its members are asked to join. */
	public synchronized int startCallMeeting(int initiator, int... members) throws IOException, JSONException {
		MediaSession s = new MediaSession(TYPE_DIALOG, nextChannelId++);
		s.initiator = initiator;
		sessions.put(compact(TYPE_DIALOG, s.id), s);
		JSONArray list = new JSONArray();
		for (int id : members) {
			s.invited.add(id);
			Account a = accounts.get(id);
			list.put(new JSONObject().put("id", Integer.toString(id)).put("name", a == null ? "" : a.nick)
					.put("status", id == initiator ? "acked" : "pending"));
		}
		JSONObject request = new JSONObject().put("code", "join_dialog_req").put("initiator", Integer.toString(initiator))
				.put("type", "dialog").put("channel_id", Integer.toString(s.id)).put("dialog_members", list);
		for (int id : members)
			push(id, request);
		return s.id;
	}

	/** The dispatcher ends a call meeting; its members answer with a bye. */
	public synchronized void stopCallMeeting(int id) throws JSONException {
		MediaSession s = sessions.remove(compact(TYPE_DIALOG, id));
		if (s == null)
			return;
		JSONObject over = new JSONObject().put("code", "dialog_talk_over").put("type", "dialog")
				.put("channel_id", Integer.toString(id));
		for (int m : s.invited)
			push(m, over);
		s.socket.close();
	}

	// ------------------------------------------------------------------ rooms and media

	class Room {
		final int id, initiator;
		/** member id to acked */
		final Map<Integer, Boolean> members = new LinkedHashMap<Integer, Boolean>();

		Room(int id, int initiator) {
			this.id = id;
			this.initiator = initiator;
		}

		JSONArray describe() throws JSONException {
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, Boolean> m : members.entrySet())
				list.put(new JSONObject().put("id", Integer.toString(m.getKey())).put("status", m.getValue() ? "acked" : "pending"));
			return list;
		}

		void notify(MediaSession s, int except, JSONObject json) {
			for (int id : members.keySet())
				if (id != except && s.presence.contains(id))
					push(id, json);
		}
	}

	/**
	 * One UDP port per session. SDES registers a member's media address and is answered so its
	 * sender initialises; a sender report while the floor is free takes the floor (answered with a
	 * receiver report carrying a fresh tag), while another member holds it the request is denied;
	 * the holder's RTP frames go to the other members present, opened by a sender report and
	 * closed by a BYE. The holder's reports are answered with receiver reports on what the relay
	 * got from it (RFC 3550, A.3 and A.8).
	 */
	class MediaSession implements Runnable {
		final int type, id;
		int initiator;
		final DatagramSocket socket;
		final Set<Integer> presence = new LinkedHashSet<Integer>();
		final Set<Integer> invited = new LinkedHashSet<Integer>();
		final Map<Integer, SocketAddress> addresses = new HashMap<Integer, SocketAddress>();
		final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
		int floor, tag, sequence, timestamp, denied;
		/** From the holder: sequence numbers (extended), jitter times 16, the last report's NTP middle. */
		int baseSeq, maxSeq, received, expectedPrior, receivedPrior, transit, jitter, lsr;
		long srArrival;

		MediaSession(int type, int id) throws IOException {
			this.type = type;
			this.id = id;
			socket = new DatagramSocket(0, InetAddress.getByName(HOST));
			Thread t = new Thread(this, "poc-media");
			t.setDaemon(true);
			t.start();
		}

		int port() {
			return socket.getLocalPort();
		}

		Room roomOf(int userId) {
			for (Room r : rooms.values())
				if (r.members.containsKey(userId))
					return r;
			return null;
		}

		@Override
		public void run() {
			byte[] buf = new byte[2048];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			while (!socket.isClosed()) {
				try {
					p.setLength(buf.length);
					socket.receive(p);
					synchronized (PocServer.this) {
						onPacket(buf, p.getLength(), p.getSocketAddress());
					}
				} catch (IOException | JSONException e) {
					if (socket.isClosed())
						return;
				}
			}
		}

		private void onPacket(byte[] b, int len, SocketAddress from) throws IOException, JSONException {
			if (len < 12)
				return;
			int pt = b[1] & 0x7f;
			int user = readInt(b, 4);
			switch (b[1] & 0xff) {
			case 202: // SDES: the member's media address
				if (!presence.contains(user))
					return;
				addresses.put(user, from);
				send(from, header(202, 12, compact(type, id), 0));
				if (floor != 0 && floor != user)
					send(from, speechReport());
				return;
			case 200: // sender report: a talk request, or the holder's report while talking
				if (!presence.contains(user))
					return;
				addresses.put(user, from);
				if (floor == 0) {
					floor = user;
					tag = nextTag++;
					sequence = 0;
					timestamp = 0;
					denied = 0;
					baseSeq = 1;
					maxSeq = received = expectedPrior = receivedPrior = jitter = 0;
					JSONObject listen = new JSONObject().put("code", "talk_listen").put("speaker_id", Integer.toString(user))
							.put("session_id", Integer.toString(compact(type, id))).put("timestamp", Integer.toString(tag));
					for (int m : presence)
						if (m != user) {
							push(m, listen);
							toListener(m, speechReport());
						}
				}
				if (floor == user) {
					lsr = readInt(b, 14);
					srArrival = System.currentTimeMillis();
					send(from, receiverReport());
				} else if (denied != user) {
					denied = user;
					push(user, new JSONObject().put("code", "talk_request_deny")
							.put("session_id", Integer.toString(compact(type, id))));
				}
				return;
			case 203: // BYE
				if (user == floor)
					releaseFloor();
				else if (user == denied)
					denied = 0;
				return;
			default:
				if ((pt == 114 || pt == 115) && len >= 16) {
					relay(b, len, pt);
				}
			}
		}

		/** The holder's frames, 16-byte header then 12 bytes a frame, go out with a 12-byte header. */
		private void relay(byte[] b, int len, int pt) throws IOException {
			int speaker = readInt(b, 8);
			if (speaker != floor || floor == 0)
				return;
			int seq = (b[2] & 0xff) << 8 | b[3] & 0xff, ext = maxSeq & ~0xffff | seq;
			if (ext < maxSeq - 0x8000)
				ext += 0x10000;
			if (received++ == 0)
				baseSeq = maxSeq = seq;
			else if (ext > maxSeq)
				maxSeq = ext;
			// The talker stamps 160 a 40 ms tick, 4 a millisecond; arrival is counted in the same units.
			int arrival = (int) (System.currentTimeMillis() * 4) - readInt(b, 4);
			if (received > 1)
				jitter += Math.abs(arrival - transit) - ((jitter + 8) >> 4);
			transit = arrival;
			int offset = 16, frames = (len - 16) / 12;
			if (pt == 115) {
				offset = 18;
				frames = (b[17] & 0xff) / 12;
			}
			byte[] out = header(114, 12 + frames * 12, compact(type, id), timestamp);
			writeInt(out, 2, ++sequence, 2);
			System.arraycopy(b, offset, out, 12, frames * 12);
			timestamp += frames * 160;
			for (int m : presence)
				if (m != floor)
					toListener(m, out);
		}

		byte[] speechReport() {
			return header(200, 28, compact(type, id), tag, floor, 0, 0, 0);
		}

		/** Lost as a fraction since the last report and in all, highest sequence, jitter, LSR, DLSR. */
		byte[] receiverReport() {
			int expected = maxSeq - baseSeq + 1, lost = expected - received;
			int expectedInterval = expected - expectedPrior, lostInterval = expectedInterval - (received - receivedPrior);
			expectedPrior = expected;
			receivedPrior = received;
			int fraction = lostInterval <= 0 ? 0 : (lostInterval << 8) / expectedInterval;
			int dlsr = (int) ((System.currentTimeMillis() - srArrival) * 65536 / 1000);
			return header(201, 32, tag, floor, fraction << 24 | lost & 0xffffff, maxSeq, jitter >> 4, lsr, dlsr);
		}

		void releaseFloor() {
			int speaker = floor;
			floor = 0;
			for (int m : presence)
				if (m != speaker)
					toListener(m, header(203, 12, tag, speaker));
		}

		private void toListener(int member, byte[] data) {
			SocketAddress to = addresses.get(member);
			if (to != null)
				send(to, data);
		}

		private void send(SocketAddress to, byte[] data) {
			try {
				socket.send(new DatagramPacket(data, data.length, to));
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Version 2, the type, the length field (words less one, for RTCP) and the 32-bit fields from
	 * byte 4 on.
	 */
	static byte[] header(int type, int length, int... fields) {
		byte[] b = new byte[length];
		b[0] = (byte) 0x80;
		b[1] = (byte) type;
		writeInt(b, 2, length / 4 - 1, 2);
		for (int i = 0; i < fields.length; i++)
			writeInt(b, 4 + i * 4, fields[i], 4);
		return b;
	}

	static void writeInt(byte[] b, int off, int value, int size) {
		for (int i = size - 1; i >= 0; i--) {
			b[off + i] = (byte) value;
			value >>= 8;
		}
	}

	static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}
}
