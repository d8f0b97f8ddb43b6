package stub.server;

import static stub.server.StubServer.obj;

import stub.server.StubServer.Fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in backend's in-memory state, its seed and the JSON views the app reads. */
final class State {

	static final String FILE_BASE = "http://cdn.alarmsvc.example/";
	static final String DEFAULT_AVATAR_KEY = "avatar/default.png";

	static final class User {
		int id;
		String phone;
		String password;
		String nickname;
		String sex;
		String city;
		String avatar = FILE_BASE + DEFAULT_AVATAR_KEY;
		String birthday = "";
		String highschool = "";
		String college = "";
		String description = "";
		double created;
		Setting setting = new Setting();
		Clock clock;
		Map<String, String> push = new HashMap<>();
		Map<String, Contact> contacts = new LinkedHashMap<>();
		double friendsRead;
	}

	/** Serialised as the app's Setting. */
	static final class Setting {
		int follow_type = 1;
		int pri_type = 1;
		int review_type = 1;
	}

	/** Serialised as the app's Alarm. */
	static final class Clock {
		int id;
		int hour;
		int minute;
		String weekday;
		boolean is_on;
		int type;
		int clock_inter;
		String sign = "";
	}

	static final class Contact {
		String name;
		double time;
	}

	static final class Sound {
		int id;
		int owner;
		String url;
		double duration;
		double time;
		int privated;
		int activity;
		boolean lib;
		Set<Integer> to = new LinkedHashSet<>();
		Set<Integer> praised = new LinkedHashSet<>();
	}

	static final class Wake {
		int id;
		int sound;
		int user;
		double time;
	}

	static final class Reply {
		int id;
		int sound;
		int from;
		int to;
		String text;
		double time;
	}

	/** A follow (type 2) or reply (type 5) notice. */
	static final class Notice {
		int id;
		int type;
		int from;
		int to;
		int sound;
		String text;
		double time;
		double readTime;
	}

	/** A private message. */
	static final class Chat {
		int id;
		int from;
		int to;
		int type;
		String text;
		String sound;
		double duration;
		double time;
	}

	static final class Follow {
		int from;
		int to;
		double time;
	}

	static final class Event {
		int activity;
		int type;
		int toUser;
		String tag;
		String outerPic;
		String innerPic;
		int outerWidth;
		int outerHeight;
		int innerWidth;
		int innerHeight;
	}

	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final List<Follow> follows = new ArrayList<>();
	final Map<Integer, Sound> sounds = new LinkedHashMap<>();
	final List<Wake> wakes = new ArrayList<>();
	final List<Reply> replies = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	final List<Chat> chats = new ArrayList<>();
	/** "reader:partner" to the time reader last opened the thread with partner. */
	final Map<String, Double> chatRead = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	/** Upload token to the one key it may store. */
	final Map<String, String> uploadTokens = new HashMap<>();
	final List<Map<String, String>> reports = new ArrayList<>();
	final List<Map<String, String>> crashes = new ArrayList<>();
	final List<String> sentences = new ArrayList<>();
	final List<Sound> clips = new ArrayList<>();
	final List<Event> events = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1;
	private double lastTime;

	// ---- seed --------------------------------------------------------------------------------

	private static final class Seed {
		List<SeedVoice> voices;
		List<String> sentences;
		List<SeedClip> clips;
		List<SeedEvent> events;
	}

	private static final class SeedVoice {
		String nickname;
		String sex;
		String city;
		String description;
	}

	private static final class SeedClip {
		int voice;
		double seconds;
		double hz;
	}

	private static final class SeedEvent {
		int type;
		int voice;
		String tag;
		String outer_color;
		String inner_color;
		int outer_width;
		int outer_height;
		int inner_width;
		int inner_height;
	}

	private static Seed seed;
	/** Seeded file bytes by key, made once; never changed. */
	private static final Map<String, byte[]> SEED_FILES = new HashMap<>();

	/** A fresh state holding only the seed: official voices, their clips, sentences, events. */
	static synchronized State seeded() {
		if (seed == null) {
			try (InputStream in = State.class.getResourceAsStream("/seed.json")) {
				seed = StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			SEED_FILES.put(DEFAULT_AVATAR_KEY, Media.png(120, 120, 0x8FA3B8));
		}
		State s = new State();
		List<User> voices = new ArrayList<>();
		for (SeedVoice v : seed.voices) {
			User u = s.addUser(v.nickname, v.sex, v.city);
			u.description = v.description;
			voices.add(u);
		}
		for (SeedClip c : seed.clips) {
			Sound x = new Sound();
			x.id = s.id();
			String key = "lib/" + x.id + ".mp3";
			SEED_FILES.computeIfAbsent(key, k -> Media.toneMp3(c.seconds, c.hz));
			x.owner = voices.get(c.voice).id;
			x.url = FILE_BASE + key;
			x.duration = c.seconds;
			x.time = s.now();
			x.privated = 1;
			x.lib = true;
			s.sounds.put(x.id, x);
			s.clips.add(x);
		}
		s.sentences.addAll(seed.sentences);
		for (SeedEvent e : seed.events) {
			Event ev = new Event();
			ev.activity = s.id();
			ev.type = e.type;
			ev.toUser = e.type == 1 ? 0 : voices.get(e.voice).id;
			ev.tag = e.tag;
			ev.outerPic = FILE_BASE + "banner/" + ev.activity + "_outer.png";
			ev.innerPic = FILE_BASE + "banner/" + ev.activity + "_inner.png";
			SEED_FILES.computeIfAbsent("banner/" + ev.activity + "_outer.png",
					k -> Media.png(e.outer_width, e.outer_height, Integer.parseInt(e.outer_color, 16)));
			SEED_FILES.computeIfAbsent("banner/" + ev.activity + "_inner.png",
					k -> Media.png(e.inner_width, e.inner_height, Integer.parseInt(e.inner_color, 16)));
			ev.outerWidth = e.outer_width;
			ev.outerHeight = e.outer_height;
			ev.innerWidth = e.inner_width;
			ev.innerHeight = e.inner_height;
			s.events.add(ev);
		}
		s.files.putAll(SEED_FILES);
		return s;
	}

	// ---- helpers -----------------------------------------------------------------------------

	int id() {
		return nextId++;
	}

	/** Now in epoch seconds, strictly increasing so time cursors never tie. */
	double now() {
		lastTime = Math.max(System.currentTimeMillis() / 1000.0, lastTime + 0.001);
		return lastTime;
	}

	String hex() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	User addUser(String nickname, String sex, String city) {
		User u = new User();
		u.id = id();
		u.nickname = nickname;
		u.sex = sex;
		u.city = city;
		u.created = now();
		users.put(u.id, u);
		return u;
	}

	User user(int id) {
		User u = users.get(id);
		if (u == null) {
			throw new Fail(404, "用户不存在");
		}
		return u;
	}

	Sound sound(int id) {
		Sound x = sounds.get(id);
		if (x == null) {
			throw new Fail(404, "声音不存在");
		}
		return x;
	}

	User byPhone(String phone) {
		for (User u : users.values()) {
			if (phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	boolean following(int from, int to) {
		return follows.stream().anyMatch(f -> f.from == from && f.to == to);
	}

	Wake wake(int sound, int user) {
		return wakes.stream().filter(w -> w.sound == sound && w.user == user).findFirst().orElse(null);
	}

	/** Wakes on the sounds user owns: how many times the user's voices woke someone. */
	int wakeCount(int user) {
		return (int) wakes.stream().filter(w -> sounds.get(w.sound).owner == user).count();
	}

	void notice(int type, int from, int to, int sound, String text) {
		Notice n = new Notice();
		n.id = id();
		n.type = type;
		n.from = from;
		n.to = to;
		n.sound = sound;
		n.text = text;
		n.time = now();
		notices.add(n);
	}

	double chatRead(int reader, int partner) {
		return chatRead.getOrDefault(reader + ":" + partner, 0.0);
	}

	/** Users in me's uploaded contacts who have an account, with when they became a match. */
	List<Object[]> phoneFriends(User me) {
		List<Object[]> out = new ArrayList<>();
		for (User u : users.values()) {
			Contact c = u.phone == null || u == me ? null : me.contacts.get(u.phone);
			if (c != null) {
				out.add(new Object[] { u, c.name, Math.max(c.time, u.created) });
			}
		}
		out.sort((a, b) -> Double.compare((double) b[2], (double) a[2]));
		return out;
	}

	// ---- JSON views (field names as in the app's models) --------------------------------------

	Map<String, Object> user(User u, User viewer) {
		return obj("id", u.id, "nickname", u.nickname, "avatar", u.avatar, "sex", u.sex, "birthday", u.birthday,
				"city", u.city, "highschool", u.highschool, "college", u.college, "description", u.description,
				"wake_count", wakeCount(u.id), "fans_count", follows.stream().filter(f -> f.to == u.id).count(),
				"is_followed", following(viewer.id, u.id), "clock", u.clock);
	}

	Map<String, Object> sound(Sound x, User viewer) {
		List<Object> woken = new ArrayList<>();
		List<Wake> ws = new ArrayList<>();
		for (Wake w : wakes) {
			if (w.sound == x.id) {
				ws.add(w);
			}
		}
		ws.sort((a, b) -> Double.compare(b.time, a.time));
		for (Wake w : ws.subList(0, Math.min(3, ws.size()))) {
			woken.add(user(users.get(w.user), viewer));
		}
		return obj("id", x.id, "sound_id", x.id, "user_id", x.owner, "from_user_id", x.owner, "from_user",
				user(users.get(x.owner), viewer), "to_user_id", 0, "sound_address_mp3", x.url, "sound_duration",
				x.duration, "sound_time", x.time, "praise_count", x.praised.size(), "reply_count",
				replies.stream().filter(r -> r.sound == x.id).count(), "is_praised", x.praised.contains(viewer.id),
				"is_privated", x.privated, "to_user_list", woken, "to_user_count", ws.size());
	}

	Map<String, Object> reply(Reply r, User viewer) {
		return obj("id", r.id, "sound_id", r.sound, "type", 0, "from_user_id", r.from, "from_user",
				user(users.get(r.from), viewer), "to_user_id", r.to, "to_user",
				r.to == 0 ? null : user(users.get(r.to), viewer), "text", r.text, "send_time", r.time);
	}

	Map<String, Object> notice(Notice n, User viewer) {
		return obj("id", n.id, "type", n.type, "status", 0, "from_user_id", n.from, "from_user",
				user(users.get(n.from), viewer), "to_user_id", n.to, "to_user", user(users.get(n.to), viewer), "text",
				n.text, "send_time", n.time, "create_time", n.time, "read_time", n.readTime, "from_user_read_time",
				n.time, "to_user_read_time", n.readTime, "sound", n.sound == 0 ? null : sound(sounds.get(n.sound), viewer));
	}

	/** A conversation row: the latest message between its two users. */
	Map<String, Object> thread(Chat c, User viewer) {
		return obj("id", c.id, "type", 1, "status", 0, "from_user_id", c.from, "from_user",
				user(users.get(c.from), viewer), "to_user_id", c.to, "to_user", user(users.get(c.to), viewer), "text",
				c.type == 1 ? "[语音]" : c.text, "send_time", c.time, "create_time", c.time, "read_time",
				chatRead(viewer.id, viewer.id == c.from ? c.to : c.from), "from_user_read_time",
				chatRead(c.from, c.to), "to_user_read_time", chatRead(c.to, c.from), "sound", null);
	}

	Map<String, Object> chat(Chat c) {
		return obj("id", c.id, "from_user_id", c.from, "to_user_id", c.to, "type", c.type, "text", c.text,
				"sound_address", c.sound, "sound_duration", c.duration, "send_time", c.time);
	}

	Map<String, Object> banner(Event e, User viewer) {
		return obj("type", e.type, "activity_id", e.type == 1 ? e.activity : 0, "tag", e.tag, "outer_pic", e.outerPic,
				"outer_width", e.outerWidth, "outer_height", e.outerHeight, "inner_pic", e.innerPic, "inner_width",
				e.innerWidth, "inner_height", e.innerHeight, "to_user",
				e.toUser == 0 ? null : user(users.get(e.toUser), viewer));
	}
}
