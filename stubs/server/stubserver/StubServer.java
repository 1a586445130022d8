/*
 * A small working replacement for the app's HTTP server, which can't be had here (JDK only).
 * Every call is one URL with a MSGID parameter (query and/or form body); the app reaches this
 * server through the JVM proxy setting (-Dhttp.proxyHost/-Dhttp.proxyPort), so request lines come
 * in absolute form for any of the app's host names. State lives in memory and every answer is
 * computed from what the app sent before: accounts and SMS codes (a code is "sent" by printing it),
 * sessions, bound targets (only devices from the device table exist), profile, DND times/areas,
 * step/position uploads, weights and app-update info (system properties stub.update.versionCode
 * and stub.update.url). Passwords arrive RSA-encrypted and are decrypted with the private key.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Cipher;

public class StubServer {
	/** DevTypeIDs the app knows: the plain anti-loss tag and the sport band (Constants). */
	public static final String TAG_TYPE = "2031122b-2897-4783-b83f-d7bec56639f5";
	public static final String BAND_TYPE = "a754b95e-7096-4262-ba02-1dd25fa0b8b5";
	/** Targets per account: the main screen has six page colours. */
	static final int MAX_TARGETS = 6;
	static final double METRES_PER_STEP = 0.7, KCAL_PER_STEP = 0.04;
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd"),
			GTIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
			MINUTE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"), HM = DateTimeFormatter.ofPattern("HH:mm");

	static class User {
		String id, mobile, password, code, name = "", birthday, image = "";
		int sex, height, targetStep = 10000, alarm = 1, alarmTime = 24, track;
		double weight, targetWeight;
		String session; // the newest session; older ones are superseded
		final List<Weight> weights = new ArrayList<>();
	}

	static class Target {
		String id, devno, type, name, image = "", alarm = "1", alarmTime = "24";
		User owner;
		int disconnect, lastStep;
		LocalDate signed;
		LocalDateTime lastTime;
		final List<Map<String, Object>> times = new ArrayList<>(), areas = new ArrayList<>();
	}

	/** One HBLE_GPSPOSSTEP; inc = steps walked since the target's previous upload, start = that upload's time. */
	record Upload(User user, String target, LocalDateTime time, LocalDateTime start, int inc, int sport,
			Map<String, Object> pos) {
	}

	record Weight(String id, double kg, LocalDateTime time) {
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private final PrivateKey key;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> devices = new HashMap<>(), lastCodes = new HashMap<>(),
			regCodes = new HashMap<>(), fotCodes = new HashMap<>(), regSeqs = new HashMap<>(), fotSeqs = new HashMap<>();
	private final Map<String, User> users = new HashMap<>(), sessions = new HashMap<>();
	private final Map<String, Target> targets = new LinkedHashMap<>();
	private final List<Upload> uploads = new ArrayList<>();
	private final List<String> advice = new ArrayList<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int nextId = 1000;

	private StubServer(int port) throws Exception {
		InputStream in = StubServer.class.getResourceAsStream("/privatekeystore");
		String b64 = in != null ? new String(in.readAllBytes(), StandardCharsets.US_ASCII)
				: Files.readString(Path.of("stubs/server/privatekeystore"));
		key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(b64.trim())));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port) with an empty device table. */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Adds a device that exists (MAC with or without ':'), so it can be bound. */
	public synchronized void addDevice(String mac, String devTypeId) {
		devices.put(mac.replace(":", "").toUpperCase(), devTypeId);
	}

	/** The last SMS code "sent" to this number, or null. */
	public synchronized String lastCode(String mobile) {
		return lastCodes.get(mobile);
	}

	/** Args: [port] [MAC=DevTypeID|tag|band ...]; default port stub.port or 18033, default a tag and a band. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 18033);
		StubServer s = start(port);
		if (args.length < 2) {
			s.addDevice("C0:00:00:00:00:01", TAG_TYPE);
			s.addDevice("C0:00:00:00:00:02", BAND_TYPE);
		}
		for (int i = 1; i < args.length; i++) {
			String[] d = args[i].split("=", 2);
			s.addDevice(d[0], "tag".equals(d[1]) ? TAG_TYPE : "band".equals(d[1]) ? BAND_TYPE : d[1]);
		}
		System.out.println("stub server on " + s.port());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String msgId = p.get("MSGID");
			if (msgId == null) {
				String path = ex.getRequestURI().getPath();
				byte[] img;
				synchronized (this) {
					img = path != null && path.startsWith("/image/") ? images.get(path.substring(7)) : null;
				}
				if (img == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
					ex.sendResponseHeaders(200, img.length);
					ex.getResponseBody().write(img);
				}
				return;
			}
			Map<String, Object> answer;
			synchronized (this) {
				try {
					answer = dispatch(msgId, p);
				} catch (IllegalStateException e) {
					answer = map("Status", e.getMessage());
				} catch (RuntimeException e) {
					answer = map("Status", "ParamError");
				}
			}
			if (msgId.equals("HBLE_UPDATEALARMSETTING"))
				answer.put("StatusCode", Map.of("Success", 10000, "Session_Invalid", 10001, "Session_MultiLogin", 10002)
						.getOrDefault((String) answer.get("Status"), 10009));
			System.out.println(msgId + " -> " + answer.get("Status"));
			byte[] out = json(answer).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} finally {
			ex.close();
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private Map<String, Object> dispatch(String msgId, Map<String, String> p) {
		switch (msgId) {
		case "MOBILECODEREGISTER":
			if (users.containsKey(p.get("ACCOUNT")))
				return ok("Failture", null);
			sendCode(regCodes, p.get("ACCOUNT"));
			return ok("Success", null);
		case "MOBILECODEFOTPWD":
			if (!users.containsKey(p.get("ACCOUNT")))
				return ok("Account_Invalid", null);
			sendCode(fotCodes, p.get("ACCOUNT"));
			return ok("Success", null);
		case "HREGSEQUENCE":
			return ok("Success", map("SequenceID", checkCode(regCodes, regSeqs, p, "Mobilecode_Error")));
		case "HFOTSEQUENCE":
			return ok("Success", map("SequenceID", checkCode(fotCodes, fotSeqs, p, "Mobilecode_Erro")));
		case "HREG": {
			String pwd = decrypt(p.get("PASSWORD")), mobile = regSeqs.remove(p.get("SEQUENCEID"));
			if (mobile == null)
				return ok("Mobilecode_Invalid", null);
			if (users.containsKey(mobile))
				return ok("Failture", null);
			User u = new User();
			u.id = id();
			u.code = String.format("%06d", random.nextInt(1000000));
			u.mobile = mobile;
			u.password = pwd;
			users.put(mobile, u);
			return ok("Success", map("SessionID", newSession(u)));
		}
		case "HFOTPWD": {
			String pwd = decrypt(p.get("PASSWORD")), mobile = fotSeqs.remove(p.get("SEQUENCEID"));
			if (mobile == null)
				return ok("Mobilecode_Invalid", null);
			users.get(mobile).password = pwd;
			return ok("Success", null);
		}
		case "HACCOUNTSTATE":
			return ok(users.containsKey(p.get("ACCOUNT")) ? "1" : "0", null);
		case "HLOGIN": {
			User u = users.get(p.get("ACCOUNT"));
			if (u == null)
				return ok("Account_Invalid", null);
			String pwd;
			try {
				pwd = decrypt(p.get("PASSWORD"));
			} catch (RuntimeException e) {
				pwd = null;
			}
			if (!u.password.equals(pwd))
				return ok("Pwd_Error", null);
			return ok("Success", map("SessionID", newSession(u)));
		}
		case "HGETAPPUPDATE":
			return ok("Success", map("Update", map("VersionCode", Integer.getInteger("stub.update.versionCode", 1),
					"Url", System.getProperty("stub.update.url", "http://127.0.0.1:" + port() + "/app.apk"))));
		}
		String sid = p.get("SESSIONID");
		User u = sessions.get(sid);
		if (u == null)
			return ok("Session_Invalid", null);
		if (!sid.equals(u.session))
			return ok("Session_MultiLogin", null);
		switch (msgId) {
		case "HHEARTBEAT":
			return ok("Success", null);
		case "HGETBLE_SESSIONINFO": {
			List<Object> list = new ArrayList<>();
			for (Target t : targets.values())
				if (t.owner == u)
					list.add(target(t, "Alarm", t.alarm, "AlarmTime", t.alarmTime,
							"Sign", LocalDate.now().equals(t.signed) ? 1 : 0, "Disconnect", t.disconnect));
			Map<String, Object> user = profile(u);
			user.putAll(map("Alarm", u.alarm, "Track", u.track, "UserID", u.id, "Code", u.code, "Image", u.image,
					"Simno", u.mobile, "AlarmTime", u.alarmTime));
			return ok("Success", map("Session", map("TargetList", list, "User", user)));
		}
		case "HGETBLE_USERINFO": {
			TreeMap<LocalDate, Integer> days = daily(x -> x.user() == u);
			int total = days.values().stream().mapToInt(Integer::intValue).sum();
			int active = (int) days.values().stream().filter(s -> s > 0).count();
			return ok("Success", map("Session", map("User", profile(u), "Step", active == 0 ? 0 : total / active,
					"Distance", metres(total), "Days", goalDays(u)[0])));
		}
		case "HBLE_USERNAME":
			u.name = p.get("NAME");
			return ok("Success", null);
		case "HBLE_USERSEX":
			u.sex = num(p, "SEX");
			return ok("Success", null);
		case "HBLE_USERBIRTHDAY": {
			String[] d = p.get("BIRTHDAY").split("/");
			u.birthday = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])).format(DAY);
			return ok("Success", null);
		}
		case "HBLE_USERHEIGHT":
			u.height = num(p, "HEIGHT");
			return ok("Success", null);
		case "HBLE_UPDATEWEIGHT":
			u.weight = Double.parseDouble(p.get("WEIGHT"));
			u.weights.add(new Weight(id(), u.weight, LocalDateTime.now()));
			return ok("Success", null);
		case "HBLE_UPDATETARGETWEIGHT":
			u.targetWeight = Double.parseDouble(p.get("WEIGHT"));
			return ok("Success", null);
		case "HBLE_UPDATETARGETSTEP":
			u.targetStep = num(p, "STEP");
			return ok("Success", null);
		case "HBLE_USERIMAGE":
			u.image = image(p);
			return ok("Success", map("Image", u.image));
		case "HBLE_UPDATEALARMSETTING":
			u.alarm = num(p, "ISOPEN");
			return ok("Success", null);
		case "HBLE_UPDATEALARMTIME":
			u.alarmTime = num(p, "TIME");
			return ok("Success", null);
		case "HBLE_UPDATETRACKSETTING":
			u.track = num(p, "TRACK");
			return ok("Success", null);
		case "HUSERADVICE":
			advice.add(u.mobile + ": " + p.get("TEXT"));
			return ok("Success", null);
		case "HBLE_BINDTARGET": {
			String devno = p.get("BLEMAC").replace(":", "").toUpperCase();
			if (!devices.containsKey(devno))
				return ok("Target_Invalid", null);
			if (targets.values().stream().anyMatch(t -> t.devno.equals(devno)))
				return ok("Target_Repeat", null);
			if (targets.values().stream().filter(t -> t.owner == u).count() >= MAX_TARGETS)
				return ok("Overflow", null);
			Target t = new Target();
			t.id = id();
			t.owner = u;
			t.devno = devno;
			t.type = devices.get(devno);
			t.name = "设备" + devno.substring(Math.max(0, devno.length() - 4));
			targets.put(t.id, t);
			return ok("Success", map("Target", target(t)));
		}
		case "HBLE_TARGETSIGN":
			for (String id : p.get("TARGETIDS").split(","))
				own(u, id);
			for (String id : p.get("TARGETIDS").split(","))
				targets.get(id).signed = LocalDate.now();
			return ok("Success", null);
		case "HPOSS": // a position alone (LocationRemoteService.commitLocation)
			return ok("Success", upload(u, p));
		case "HGETBLE_POSS": {
			List<Object> list = new ArrayList<>();
			for (String id : p.get("TARGETIDS").split(",")) {
				Target t = own(u, id);
				Upload last = null;
				for (Upload x : uploads)
					if (x.target().equals(t.id))
						last = x;
				if (last != null) {
					Map<String, Object> pos = new LinkedHashMap<>(last.pos());
					int steps = daily(x -> x.target().equals(t.id)).getOrDefault(LocalDate.now(), 0);
					pos.putAll(map("TargetID", t.id, "GTime", last.time().format(GTIME), "Step", steps, "Distance", metres(steps)));
					list.add(pos);
				}
			}
			return ok("Success", map("PosList", list));
		}
		case "HGETBLE_STEPHISTORY": {
			Object[] g = goalDays(u);
			return ok("Success", map("Days", g[0], "Time", g[1]));
		}
		case "HGETBLE_WEIGHTHISTORY": {
			if (u.height <= 0 || u.weights.isEmpty())
				return ok("Info_Imperfect", null);
			double h2 = Math.pow(u.height / 100.0, 2);
			List<Object> bands = new ArrayList<>(), list = new ArrayList<>();
			for (Object[] b : BANDS) // Item2 = the band's lower bound in kg (MyView draws it at the bar's left edge)
				bands.add(map("Item1", b[0], "Item2", round1((double) b[1] * h2)));
			for (int i = u.weights.size() - 1; i >= 0; i--) {
				Weight w = u.weights.get(i);
				double bmi = round1(w.kg() / h2);
				list.add(map("WeightID", w.id(), "Weight", w.kg(), "Time", w.time().format(MINUTE), "BMI", bmi, "Desc", band(bmi)));
			}
			return ok("Success", map("BMIList", bands, "WeightList", list));
		}
		case "HBLE_DELWEIGHTHISTORY": {
			int i = 0;
			while (i < u.weights.size() && !u.weights.get(i).id().equals(p.get("WEIGHTID")))
				i++;
			if (i == u.weights.size())
				return ok("Weight_Invaild", null);
			if (i == 0) // the first (initial) weight stays: "初始体重不可删除"
				return ok("Weight_Last", null);
			u.weights.remove(i);
			u.weight = u.weights.get(u.weights.size() - 1).kg();
			return ok("Success", null);
		}
		}
		if (!msgId.startsWith("HBLE_") && !msgId.startsWith("HGETBLE_"))
			return ok("Unknown_MsgID", null);
		Target t = own(u, p.get("TARGETID"));
		switch (msgId) {
		case "HBLE_UNBINDTARGET":
			targets.remove(t.id);
			return ok("Success", null);
		case "HBLE_UPDATETARGETNAME":
			t.name = p.get("NAME");
			return ok("Success", null);
		case "HBLE_UPDATETARGETALARM":
			t.alarm = String.valueOf(num(p, "ALARM"));
			return ok("Success", null);
		case "HBLE_UPDATETARGETALARMTIME":
			t.alarmTime = String.valueOf(num(p, "TIME"));
			return ok("Success", null);
		case "HBLE_TARGETDISCONNECT":
			t.disconnect = num(p, "DISCONNECT");
			return ok("Success", null);
		case "HBLE_UPDATETARGETIMAGE":
			t.image = image(p);
			return ok("Success", map("Image", t.image));
		case "HBLE_GPSPOSSTEP":
			upload(u, p);
			return ok("Success", null);
		case "HGETBLE_TODAY": {
			TreeMap<LocalDate, Integer> days = daily(x -> x.target().equals(t.id));
			LocalDate today = LocalDate.now();
			int week = 0;
			for (int i = 0; i < 7; i++)
				week += days.getOrDefault(today.minusDays(i), 0);
			List<Object> list = new ArrayList<>();
			Map<String, Object> day = day(t.id, today, list);
			return ok("Success", map("MaxStep", days.values().stream().mapToInt(Integer::intValue).max().orElse(0),
					"CurrentStep", day.get("Step"), "Step", week, "Distance", metres(week), "TodayList", list, "Today", day));
		}
		case "HGETBLE_WEEK": {
			List<Object> list = new ArrayList<>();
			for (int i = 6; i >= 0; i--) {
				LocalDate d = LocalDate.now().minusDays(i);
				Map<String, Object> day = map("Time", d.format(DAY));
				day.putAll(day(t.id, d, null));
				list.add(day);
			}
			return ok("Success", map("WeekList", list));
		}
		case "HGETBLE_FREETIMELIST":
			return ok("Success", map("TimeList", t.times));
		case "HBLE_ADDFREETIME": {
			Map<String, Object> time = map("TimeID", id(), "Start", p.get("START"), "Valid", p.get("VALID"),
					"Offset", num(p, "OFFSET"), "Open", 1);
			t.times.add(time);
			return ok("Success", map("TimeID", time.get("TimeID")));
		}
		case "HBLE_UPDATEFREETIME":
			item(t.times, "TimeID", p.get("TIMEID"), "FreeTime_Invalid")
					.putAll(map("Start", p.get("START"), "Valid", p.get("VALID"), "Offset", num(p, "OFFSET")));
			return ok("Success", null);
		case "HBLE_DELFREETIME":
			t.times.remove(item(t.times, "TimeID", p.get("TIMEID"), "FreeTime_Invalid"));
			return ok("Success", null);
		case "HBLE_UPDATEFREETIMESETTING":
			item(t.times, "TimeID", p.get("TIMEID"), "FreeTime_Invalid").put("Open", num(p, "ISOPEN"));
			return ok("Success", null);
		case "HGETBLE_FREEAREALIST":
			return ok("Success", map("AreaList", t.areas));
		case "HBLE_ADDFREEAREA": {
			Map<String, Object> area = map("AreaID", id(), "Name", p.get("NAME"), "Macs", p.get("MACS"), "Open", 1);
			t.areas.add(area);
			return ok("Success", map("AreaID", area.get("AreaID")));
		}
		case "HBLE_UPDATEFREEAREANAME":
			item(t.areas, "AreaID", p.get("AREAID"), "FreeArea_Invalid").put("Name", p.get("NAME"));
			return ok("Success", null);
		case "HBLE_UPDATEFREEAREAMAC":
			item(t.areas, "AreaID", p.get("AREAID"), "FreeArea_Invalid").put("Macs", p.get("MACS"));
			return ok("Success", null);
		case "HBLE_DELFREEAREA":
			t.areas.remove(item(t.areas, "AreaID", p.get("AREAID"), "FreeArea_Invalid"));
			return ok("Success", null);
		case "HBLE_UPDATEFREEAREASETTING":
			item(t.areas, "AreaID", p.get("AREAID"), "FreeArea_Invalid").put("Open", num(p, "ISOPEN"));
			return ok("Success", null);
		}
		return ok("Unknown_MsgID", null);
	}

	// ---- accounts

	private void sendCode(Map<String, String> codes, String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		lastCodes.put(mobile, code);
		System.out.println("SMS to " + mobile + ": " + code);
	}

	/** A right code is used up and gives a new sequence id; a wrong one keeps it. */
	private String checkCode(Map<String, String> codes, Map<String, String> seqs, Map<String, String> p, String wrong) {
		String mobile = p.get("MOBILE"), code = codes.get(mobile);
		if (code == null)
			throw new IllegalStateException("Mobilecode_Invalid");
		if (!code.equals(p.get("MOBILECODE")))
			throw new IllegalStateException(wrong);
		codes.remove(mobile);
		String seq = UUID.randomUUID().toString().replace("-", "");
		seqs.put(seq, mobile);
		return seq;
	}

	private String newSession(User u) {
		u.session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(u.session, u);
		return u.session;
	}

	private String decrypt(String b64) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			return new String(c.doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private Map<String, Object> profile(User u) {
		// the app cuts Birthday at its last '/' unless it is "未设置", its own "not set" text
		return map("UserName", u.name, "Sex", u.sex, "Birthday", u.birthday == null ? "未设置" : u.birthday,
				"Height", u.height, "Weight", u.weight, "TargetStep", u.targetStep, "TargetWeight", u.targetWeight);
	}

	private String image(Map<String, String> p) {
		int type = num(p, "IMAGETYPE");
		if (type != 1 && type != 2)
			throw new IllegalStateException("ImageType_Invalid");
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(p.get("IMAGE"));
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException("Image_Error");
		}
		if (data.length == 0)
			throw new IllegalStateException("Image_Error");
		String name = id() + (type == 2 ? ".png" : ".jpg");
		images.put(name, data);
		return "http://127.0.0.1:" + port() + "/image/" + name;
	}

	// ---- targets

	private Target own(User u, String id) {
		Target t = id == null ? null : targets.get(id);
		if (t == null || t.owner != u)
			throw new IllegalStateException("Target_Invalid");
		return t;
	}

	private static Map<String, Object> target(Target t, Object... more) {
		Map<String, Object> m = map("TargetID", t.id, "TargetName", t.name, "Devno", t.devno, "DevTypeID", t.type,
				"HeartBeat", "60", "Image", t.image);
		m.putAll(map(more));
		return m;
	}

	private static Map<String, Object> item(List<Map<String, Object>> list, String key, String id, String missing) {
		for (Map<String, Object> m : list)
			if (m.get(key).equals(id))
				return m;
		throw new IllegalStateException(missing);
	}

	// ---- steps and positions

	/** Stores an upload; STEP is the tag's running count, so a drop means the tag was cleared. */
	private Map<String, Object> upload(User u, Map<String, String> p) {
		Target t = own(u, p.get("TARGETID"));
		LocalDateTime time;
		try {
			time = LocalDateTime.parse(p.get("GTIME"), GTIME);
		} catch (RuntimeException e) {
			time = LocalDateTime.now().withNano(0);
		}
		int step = p.containsKey("STEP") ? num(p, "STEP") : 0, inc = 0;
		if (step < 0)
			step += 65536; // the app decodes the tag's 16-bit count as signed
		if (step > 0) { // 0 = no count from the tag yet
			inc = step >= t.lastStep ? step - t.lastStep : step;
			t.lastStep = step;
		}
		LocalDateTime start = t.lastTime != null && t.lastTime.toLocalDate().equals(time.toLocalDate()) ? t.lastTime : time;
		t.lastTime = time;
		Map<String, Object> pos = map("Latitude", p.getOrDefault("LATITUDE", ""), "Longitude", p.getOrDefault("LONGITUDE", ""),
				"PosDescribe", p.getOrDefault("POSDESC", ""), "StarNum", p.getOrDefault("STARNUM", "0"),
				"ChannelFlag", p.getOrDefault("CHANNELFLAG", ""), "Status", p.containsKey("DISCONNECT") ? num(p, "DISCONNECT") : 0,
				"Battery", p.containsKey("BATTERY") ? num(p, "BATTERY") : 0);
		uploads.add(new Upload(u, t.id, time, start, inc, "2".equals(p.get("SPORTTYPE")) ? 2 : 1, pos));
		return null;
	}

	private TreeMap<LocalDate, Integer> daily(Predicate<Upload> which) {
		TreeMap<LocalDate, Integer> days = new TreeMap<>();
		for (Upload x : uploads)
			if (which.test(x))
				days.merge(x.time().toLocalDate(), x.inc(), Integer::sum);
		return days;
	}

	/** One day of a target: totals (minutes of walking/running) and, if items != null, its activity periods. */
	private Map<String, Object> day(String target, LocalDate date, List<Object> items) {
		List<Object[]> periods = new ArrayList<>(); // sport, start, end, steps
		Object[] last = null;
		int steps = 0, walk = 0, run = 0;
		for (Upload x : uploads) {
			if (!x.target().equals(target) || x.inc() <= 0 || !x.time().toLocalDate().equals(date))
				continue;
			steps += x.inc();
			if (last != null && (int) last[0] == x.sport() && last[2].equals(x.start())) {
				last[2] = x.time();
				last[3] = (int) last[3] + x.inc();
			} else
				periods.add(last = new Object[] { x.sport(), x.start(), x.time(), x.inc() });
		}
		for (Object[] s : periods) {
			LocalDateTime from = (LocalDateTime) s[1], to = (LocalDateTime) s[2];
			int minutes = (int) Duration.between(from.withSecond(0), to.withSecond(0)).toMinutes();
			if ((int) s[0] == 2)
				run += minutes;
			else
				walk += minutes;
			if (items != null)
				items.add(map("Time", from.format(HM) + "-" + to.format(HM), "SportType", s[0],
						"Pos", map("Step", s[3], "Distance", metres((int) s[3]), "Calorific", kcal((int) s[3]))));
		}
		return map("Step", steps, "Distance", metres(steps), "Calorific", kcal(steps), "Total", walk + run, "Walk", walk, "Run", run);
	}

	/** The latest run of consecutive days on which the account's steps reached its goal: {days, last day or ""}. */
	private Object[] goalDays(User u) {
		TreeMap<LocalDate, Integer> days = daily(x -> x.user() == u);
		for (LocalDate d : days.descendingKeySet()) {
			if (days.get(d) < u.targetStep || days.get(d) == 0)
				continue;
			int n = 0;
			for (LocalDate x = d; days.getOrDefault(x, 0) >= Math.max(1, u.targetStep); x = x.minusDays(1))
				n++;
			return new Object[] { n, d.format(DAY) };
		}
		return new Object[] { 0, "" };
	}

	private static int metres(int steps) {
		return (int) Math.round(steps * METRES_PER_STEP);
	}

	private static int kcal(int steps) {
		return (int) Math.round(steps * KCAL_PER_STEP);
	}

	// ---- weights: BMI bands, lower bounds

	static final Object[][] BANDS = { { "偏瘦", 0.0 }, { "正常", 18.5 }, { "偏胖", 24.0 }, { "肥胖", 28.0 } };

	private static String band(double bmi) {
		String label = (String) BANDS[0][0];
		for (Object[] b : BANDS)
			if (bmi >= (double) b[1])
				label = (String) b[0];
		return label;
	}

	private static double round1(double v) {
		return Math.round(v * 10) / 10.0;
	}

	// ---- small helpers

	private String id() {
		return String.valueOf(nextId++);
	}

	private static int num(Map<String, String> p, String name) {
		return (int) Math.round(Double.parseDouble(p.get(name).trim()));
	}

	private static Map<String, Object> ok(String status, Map<String, Object> content) {
		Map<String, Object> m = map("Status", status);
		if (content != null)
			m.put("Content", content);
		return m;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map<?, ?> m) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : m.entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List<?> l) {
			sb.append('[');
			for (int i = 0; i < l.size(); i++)
				write(sb.append(i == 0 ? "" : ","), l.get(i));
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o == null) {
			sb.append("null");
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}
}
