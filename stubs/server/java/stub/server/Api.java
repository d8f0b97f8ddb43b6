/*
 * Api answers each request with a JSON map or an HTML page, working directly on the shared State.
 * It builds a route key from the verb and the first path segment, with "/{id}" standing for any
 * second segment, and switches on it twice. The first switch covers login, registration, the
 * agreement, a shared sound page and the download page, which need no session. Every other route
 * first resolves the session id through s.sessions to the caller. Handlers change State's lists
 * and maps in place and report errors by throwing Fail with a status and a message. Lists go
 * through newest and then one of two pagers: before, which pages by a time cursor, or page, which
 * pages by index.
 */
package stub.server;

import static stub.server.StubServer.obj;
import static stub.server.StubServer.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stub.server.State.Chat;
import stub.server.State.Clock;
import stub.server.State.Contact;
import stub.server.State.Follow;
import stub.server.State.Reply;
import stub.server.State.Sound;
import stub.server.State.User;
import stub.server.State.Wake;
import stub.server.StubServer.Fail;
import stub.server.StubServer.Req;
import stub.server.StubServer.Resp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

/** The API host api.alarmsvc.example:7777: one handler per verb and path (see StubServer). */
final class Api {

	/**
	 * Items per page for both before and page. For example, page index 2 covers items 40 to 59.
	 */
	private static final int PAGE = 20;

	private Api() {
	}

	/** A JSON object (Map) or a Resp (HTML page) for the request. */
	static Object handle(State s, Req q) {
		// For example, DELETE with seg ["sound","17"] gives "DELETE /sound/{id}". Segments past
		// the second never reach the key.
		String route = q.verb + " /" + q.seg[0] + (q.seg.length > 1 ? "/{id}" : "");
		switch (route) {
		case "POST /session":
			User u = s.byPhone(q.str("phone"));
			// An unknown phone and a wrong password give the same 400. register stores the
			// password lowercased, so comparing without case lets the password match however its
			// letters were typed.
			if (u == null || !q.str("password").equalsIgnoreCase(u.password)) {
				throw new Fail(400, "手机号或密码错误");
			}
			return session(s, u);
		case "POST /user":
			return register(s, q);
		case "GET /protocal":
			return Resp.html("用户协议", "<p>欢迎使用本闹钟。你录制并发布的声音会被你选择的好友或所有用户听到，请勿上传违法或侵犯他人的内容。</p>"
					+ "<p>我们只保存为提供服务所需的资料，不会向第三方出售。</p>");
		case "GET /share_sound":
			Sound x = s.sound(q.num("sound_id"));
			return Resp.html(s.users.get(x.owner).nickname + " 的叫醒声音", "<audio controls src=\"" + x.url + "\"></audio>");
		case "GET /download":
			return Resp.html("下载闹钟", "<p>用朋友的声音叫你起床。</p>");
		}
		// Every case in the first switch returns, so only session routes get this far. An unknown
		// route without a valid session therefore answers 401, not 404.
		Integer sid = q.session == null ? null : s.sessions.get(q.session);
		if (sid == null) {
			throw new Fail(401, "请先登录");
		}
		User me = s.users.get(sid);
		// Routes without a second segment keep id 0. A second segment that is not a number answers
		// the same 404 as an unknown route.
		int id = 0;
		if (q.seg.length > 1) {
			try {
				id = Integer.parseInt(q.seg[1]);
			} catch (NumberFormatException e) {
				throw new Fail(404, "接口不存在");
			}
		}
		switch (route) {
		case "GET /user":
			return obj("user", s.user(me, me), "setting", me.setting);
		case "PUT /user":
			return updateUser(me, q);
		case "GET /user/{id}":
			return obj("user", s.user(s.user(id), me));
		case "POST /follower":
			return follow(s, me, s.user(q.num("to_user_id")));
		case "DELETE /follower/{id}":
			// id is assigned twice, so it is not effectively final and the lambda cannot capture
			// it; the same reason holds for replied, owner and activity below. Unfollowing someone
			// not followed still answers ok.
			final int unfollowed = id;
			s.follows.removeIf(f -> f.from == me.id && f.to == unfollowed);
			return ok();
		case "POST /clock":
			return clock(me, q);
		case "GET /qiniu":
			// One fresh upload key and auth pair per file type.
			return obj("token", obj("mp3", token(s, "mp3"), "amr", token(s, "amr"), "jpg", token(s, "jpg")));
		case "POST /sound":
			return postSound(s, me, q);
		case "GET /sound":
			Sound pick = pickSound(s, me);
			return obj("sound", pick == null ? null : s.sound(pick, me));
		case "PUT /sound/{id}":
			return woke(s, me, s.sound(id));
		case "DELETE /sound/{id}":
			return deleteSound(s, me, s.sound(id));
		case "POST /sound_praise":
			s.sound(q.num("sound_id")).praised.add(me.id);
			return ok();
		case "DELETE /sound_praise/{id}":
			s.sound(id).praised.remove(me.id);
			return ok();
		case "POST /report":
			s.reports.add(Map.of("reporter", String.valueOf(me.id), "from_user_id", q.str("from_user_id"), "item_id",
					q.str("item_id"), "category", q.str("category"), "time", String.valueOf(s.now())));
			return ok();
		case "POST /sound_reply":
			return reply(s, me, q);
		case "GET /sound_reply/{id}":
			final int replied = s.sound(id).id;
			return before(q, "sound_reply", newest(s.replies, r -> r.sound == replied, r -> r.time), r -> r.time,
					r -> s.reply(r, me));
		case "GET /soundcallwho/{id}":
			return wokenBy(s, me, q, s.sound(id));
		case "GET /icallwho":
			// The users I can send a wake-up voice to: the ones I follow, newest follow first.
			return obj("search_user_list", newest(s.follows, f -> f.from == me.id, f -> f.time).stream()
					.map(f -> s.user(s.users.get(f.to), me)).collect(Collectors.toList()));
		case "GET /icallwho/{id}":
			final User owner = s.user(id);
			// The owner sees all of their sounds; anyone else sees the public ones and the private
			// ones addressed to them.
			return page(q, "clock_push_list", newest(s.sounds.values(), x -> x.owner == owner.id
					&& (owner == me || x.privated == 0 || x.to.contains(me.id)), x -> x.time), x -> s.sound(x, me));
		case "GET /whocallme/{id}":
			if (id != me.id) {
				throw new Fail(403, "只能查看自己被谁叫醒");
			}
			return page(q, "sound_list", newest(s.wakes, w -> w.user == me.id, w -> w.time), w -> {
				Map<String, Object> m = s.sound(s.sounds.get(w.sound), me);
				// Both times are the wake's time, which woke moves on every repeat.
				m.put("receive_time", w.time);
				m.put("play_time", w.time);
				return m;
			});
		case "GET /search_user":
			return searchUser(s, me, q);
		case "GET /message":
			return messages(s, me, q);
		case "GET /message_count":
		case "GET /new_message":
			return counts(s, me);
		case "GET /person_message/{id}":
			return thread(s, me, q, s.user(id));
		case "POST /person_message":
			return sendChat(s, me, q);
		case "POST /setting":
			me.setting.follow_type = q.num("follow_type");
			me.setting.pri_type = q.num("pri_type");
			me.setting.review_type = q.num("review_type");
			return ok();
		case "GET /saywhat":
			List<Object> lines = new ArrayList<>();
			// Resource ids are 1-based positions in s.sentences.
			for (int i = 0; i < s.sentences.size(); i++) {
				lines.add(obj("id", i + 1, "sentence", s.sentences.get(i)));
			}
			return obj("resources", lines);
		case "GET /soundlib":
			return obj("soundlibs", s.clips.stream().map(c -> s.sound(c, me)).collect(Collectors.toList()));
		case "GET /activity":
			final int activity = q.num("activity_id");
			// The activity must exist as a type-1 event, else 404.
			if (s.events.stream().noneMatch(e -> e.type == 1 && e.activity == activity)) {
				throw new Fail(404, "活动不存在");
			}
			return page(q, "soundslist", popular(s, x -> x.activity == activity), x -> s.sound(x, me));
		case "GET /hotlist":
			List<Sound> hot = popular(s, x -> true);
			// Only the top 50 are paged, so with PAGE 20 pages 0 to 2 hold 20, 20 and 10 items at
			// most.
			return page(q, "hotlist", hot.subList(0, Math.min(50, hot.size())), x -> s.sound(x, me));
		case "GET /redlist":
			return redList(s, me, q);
		case "GET /banner":
			return obj("banner", s.events.stream().map(e -> s.banner(e, me)).collect(Collectors.toList()));
		case "POST /phone":
			return contacts(s, me, q);
		case "GET /phone_friend":
			// The mark is read before paging because phoneFriend raises me.friendsRead while rows
			// are built; every row of this answer thus shows the same read_time.
			final double seen = me.friendsRead;
			return page(q, "msg_list", s.phoneFriends(me), f -> phoneFriend(s, me, f, seen));
		case "POST /pushinfo":
			// Later keys overwrite earlier ones of the same name.
			me.push.putAll(q.params);
			return ok();
		}
		throw new Fail(404, "接口不存在");
	}

	// ---- account ------------------------------------------------------------------------------

	private static Object session(State s, User u) {
		// Each login adds a new session id. Older ones of the same user stay in s.sessions.
		String sid = s.hex();
		s.sessions.put(sid, u.id);
		return obj("session", obj("session_id", sid, "user", s.user(u, u), "setting", u.setting));
	}

	private static Object register(State s, Req q) {
		String phone = q.str("phone");
		String password = q.str("password");
		String nickname = q.str("nickname");
		if (s.byPhone(phone) != null) {
			throw new Fail(409, "该手机号已注册");
		}
		// If sex and city are not sent, sex defaults to FEMALE and city to empty.
		User u = s.addUser(nickname, q.opt("sex", "FEMALE"), q.opt("city", ""));
		u.phone = phone;
		u.password = password.toLowerCase();
		return session(s, u);
	}

	private static Object updateUser(User me, Req q) {
		if (q.num("id") != me.id) {
			throw new Fail(403, "只能修改自己的资料");
		}
		// Each opt falls back to the current value, so a field left out of the request keeps its
		// value.
		me.nickname = q.opt("nickname", me.nickname);
		me.avatar = q.opt("avatar", me.avatar);
		me.birthday = q.opt("birthday", me.birthday);
		me.city = q.opt("city", me.city);
		me.highschool = q.opt("highschool", me.highschool);
		me.college = q.opt("college", me.college);
		me.sex = q.opt("sex", me.sex);
		me.description = q.opt("description", me.description);
		return ok();
	}

	private static Object follow(State s, User me, User to) {
		if (to == me) {
			throw new Fail(400, "不能关注自己");
		}
		// A repeated follow adds no row and no second notice but still answers ok.
		if (!s.following(me.id, to.id)) {
			Follow f = new Follow();
			f.from = me.id;
			f.to = to.id;
			f.time = s.now();
			s.follows.add(f);
			s.notice(2, me.id, to.id, 0, "关注了你");
		}
		return ok();
	}

	private static Object clock(User me, Req q) {
		Clock c = new Clock();
		// The clock takes the user's id, and each call replaces the user's single clock.
		c.id = me.id;
		c.hour = q.num("hour");
		c.minute = q.num("minute");
		// Left-pads the weekday mask with zeros to seven characters: "101" becomes "    101" and
		// then "0000101". Longer text is kept whole.
		c.weekday = String.format("%7s", q.str("weekday")).replace(' ', '0');
		// Any text other than "true", in any case, gives false.
		c.is_on = Boolean.parseBoolean(q.str("is_on"));
		c.type = q.num("type");
		me.clock = c;
		return ok();
	}

	private static Object token(State s, String ext) {
		// The key has the form ext/hex.ext, and uploadTokens maps the auth value back to it.
		String key = ext + "/" + s.hex() + "." + ext;
		String auth = s.hex();
		s.uploadTokens.put(auth, key);
		return obj("auth", auth, "filename", key);
	}

	// ---- sounds -------------------------------------------------------------------------------

	private static Object postSound(State s, User me, Req q) {
		Sound x = new Sound();
		x.owner = me.id;
		x.url = q.str("sound_address_mp3");
		x.duration = q.dbl("sound_duration");
		x.privated = q.num("is_privated");
		x.activity = q.num("activity", 0);
		List<Integer> to = new ArrayList<>();
		try {
			// With no list the default is "[]". Text that is not a JSON array of integers answers
			// 400.
			for (JsonElement e : JsonParser.parseString(q.opt("to_user_id_list", "[]")).getAsJsonArray()) {
				to.add(e.getAsInt());
			}
		} catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
			throw new Fail(400, "参数格式不对: to_user_id_list");
		}
		for (int id : to) {
			x.to.add(s.user(id).id);
		}
		// A single to_user_id is added on top of the list.
		if (q.opt("to_user_id") != null) {
			x.to.add(s.user(q.num("to_user_id")).id);
		}
		x.id = s.id();
		x.time = s.now();
		s.sounds.put(x.id, x);
		return ok();
	}

	/**
	 * The sound that wakes me, by my clock's type (no clock: 2). 10/11/12: a seeded clip by a
	 * female/male/any official voice, the one I heard least recently. 0/1/2: from a female/male/any
	 * sender, one I was not woken by yet: the oldest private one sent to me, else the newest public
	 * one by someone I follow, else the newest public one.
	 */
	private static Sound pickSound(State s, User me) {
		// Example: type 11 gives 11 % 10 = 1, so MALE, and since 11 >= 10 it takes the clip
		// branch. Type 2 leaves sex null, which means any sender.
		int type = me.clock == null ? 2 : me.clock.type;
		String sex = type % 10 == 0 ? "FEMALE" : type % 10 == 1 ? "MALE" : null;
		if (type >= 10) {
			// A clip never heard counts as time 0, so it wins over any heard clip. On ties, min
			// keeps the first in s.clips order.
			return s.clips.stream().filter(c -> sex == null || sex.equals(s.users.get(c.owner).sex))
					.min(Comparator.comparingDouble(c -> s.wake(c.id, me.id) == null ? 0 : s.wake(c.id, me.id).time))
					.orElse(null);
		}
		// Seeded clips, my own sounds and sounds that already woke me are excluded before any
		// choice.
		List<Sound> fresh = s.sounds.values().stream()
				.filter(x -> !x.lib && x.owner != me.id && s.wake(x.id, me.id) == null
						&& (sex == null || sex.equals(s.users.get(x.owner).sex)))
				.collect(Collectors.toList());
		// The negated time makes min return the newest.
		Comparator<Sound> byNewest = Comparator.comparingDouble(x -> -x.time);
		// The private choice is the first match in s.sounds iteration order. The fallback streams
		// passed to orElse are computed even when a private sound is found.
		return fresh.stream().filter(x -> x.privated == 1 && x.to.contains(me.id)).findFirst()
				.orElse(fresh.stream().filter(x -> x.privated == 0 && s.following(me.id, x.owner)).min(byNewest)
						.orElse(fresh.stream().filter(x -> x.privated == 0).min(byNewest).orElse(null)));
	}

	/** Records that x woke me (once per sound and user; a repeat moves the time). */
	private static Object woke(State s, User me, Sound x) {
		// There is at most one wake per sound and user, found through s.wake.
		Wake w = s.wake(x.id, me.id);
		if (w == null) {
			w = new Wake();
			w.id = s.id();
			w.sound = x.id;
			w.user = me.id;
			s.wakes.add(w);
		}
		w.time = s.now();
		return ok();
	}

	private static Object deleteSound(State s, User me, Sound x) {
		if (x.owner != me.id) {
			throw new Fail(403, "只能删除自己的声音");
		}
		s.sounds.remove(x.id);
		// Wakes, replies and notices tied to the sound are removed with it; chats are left as they
		// are.
		s.clips.remove(x);
		s.wakes.removeIf(w -> w.sound == x.id);
		s.replies.removeIf(r -> r.sound == x.id);
		s.notices.removeIf(n -> n.sound == x.id);
		return ok();
	}

	private static Object reply(State s, User me, Req q) {
		Sound x = s.sound(q.num("sound_id"));
		Reply r = new Reply();
		r.text = q.str("text");
		r.to = q.num("to_user_id", 0);
		if (r.to != 0) {
			s.user(r.to);
		}
		r.id = s.id();
		r.sound = x.id;
		r.from = me.id;
		r.time = s.now();
		s.replies.add(r);
		// The owner is notified unless the owner replied. The addressee is notified only when they
		// are neither the replier nor the owner, so no one gets two notices for one reply.
		if (x.owner != me.id) {
			s.notice(5, me.id, x.owner, x.id, r.text);
		}
		if (r.to != 0 && r.to != me.id && r.to != x.owner) {
			s.notice(5, me.id, r.to, x.id, r.text);
		}
		return obj("reply", s.reply(r, me));
	}

	/** The users a sound woke, as Msg rows with to_user. */
	private static Object wokenBy(State s, User me, Req q, Sound x) {
		// Wakes are shaped like message rows, with the sound's owner as sender and the woken user
		// as receiver.
		return page(q, "clock_push_list", newest(s.wakes, w -> w.sound == x.id, w -> w.time),
				w -> obj("id", w.id, "type", 0, "from_user_id", x.owner, "from_user", s.user(s.users.get(x.owner), me),
						"to_user_id", w.user, "to_user", s.user(s.users.get(w.user), me), "send_time", w.time,
						"create_time", w.time));
	}

	/** Public sounds (no seeded clips), most praised first, then newest. */
	private static List<Sound> popular(State s, Predicate<Sound> which) {
		// Example: a sound with 3 praises comes before one with 1. Sounds with equal praises come
		// newest first.
		return s.sounds.values().stream().filter(x -> x.privated == 0 && !x.lib && which.test(x))
				.sorted(Comparator.<Sound>comparingInt(x -> -x.praised.size()).thenComparingDouble(x -> -x.time))
				.collect(Collectors.toList());
	}

	/** Users whose voices woke the most, each shown by their public sound that woke the most. */
	private static Object redList(State s, User me, Req q) {
		List<Sound> best = new ArrayList<>();
		for (User u : s.users.values()) {
			// For each user, the public sound with the most wakes. Users without public sounds add
			// nothing.
			s.sounds.values().stream().filter(x -> x.owner == u.id && x.privated == 0)
					.max(Comparator.comparingLong(x -> s.wakes.stream().filter(w -> w.sound == x.id).count()))
					.ifPresent(best::add);
		}
		// Users are ordered by s.wakeCount of the owner, not by the wakes of the sound shown for
		// them.
		best.removeIf(x -> s.wakeCount(x.owner) == 0);
		best.sort(Comparator.comparingInt(x -> -s.wakeCount(x.owner)));
		return page(q, "redlist", best, x -> s.sound(x, me));
	}

	// ---- people and messages ------------------------------------------------------------------

	private static Object searchUser(State s, User me, Req q) {
		String text = q.opt("search_info", "");
		List<Object> found = new ArrayList<>();
		for (User u : s.users.values()) {
			// Empty text finds nobody, and results stop at 50. A phone must match exactly; a
			// nickname matches as a substring, ignoring case.
			if (!text.isEmpty() && found.size() < 50 && (text.equals(u.phone)
					|| u.nickname.toLowerCase().contains(text.toLowerCase()))) {
				found.add(s.user(u, me));
			}
		}
		return obj("search_user_list", found);
	}

	/** type 1: one row per chat partner; 2: follow notices; 5: reply notices. */
	private static Object messages(State s, User me, Req q) {
		int type = q.num("type");
		if (type == 1) {
			List<Chat> latest = new ArrayList<>();
			List<Integer> partners = new ArrayList<>();
			// Chats are walked newest first, so the first chat seen for each partner is the latest
			// one.
			for (Chat c : newest(s.chats, c -> c.from == me.id || c.to == me.id, c -> c.time)) {
				Integer partner = c.from == me.id ? c.to : c.from;
				if (!partners.contains(partner)) {
					partners.add(partner);
					latest.add(c);
				}
			}
			return page(q, "msg_list", latest, c -> s.thread(c, me));
		}
		if (type != 2 && type != 5) {
			throw new Fail(400, "不支持的消息类型");
		}
		// One timestamp for the whole answer. page calls the view only for rows on the requested
		// page, so only those notices are marked read.
		double now = s.now();
		// Each row is built before its notice is stamped read, so this answer still shows it new.
		return page(q, "msg_list", newest(s.notices, n -> n.type == type && n.to == me.id, n -> n.time), n -> {
			Map<String, Object> m = s.notice(n, me);
			n.readTime = now;
			return m;
		});
	}

	private static Object counts(State s, User me) {
		// A notice is unread while its readTime is earlier than its time. A chat is unread when it
		// is newer than the chatRead mark for its sender.
		long follows = s.notices.stream().filter(n -> n.type == 2 && n.to == me.id && n.readTime < n.time).count();
		long replies = s.notices.stream().filter(n -> n.type == 5 && n.to == me.id && n.readTime < n.time).count();
		long chats = s.chats.stream().filter(c -> c.to == me.id && c.time > s.chatRead(me.id, c.from)).count();
		long friends = s.phoneFriends(me).stream().filter(f -> (double) f[2] > me.friendsRead).count();
		return obj("follow_count", follows, "review_count", replies, "new_message",
				obj("new_msg_count", chats, "user_id", me.id, "new_phone_friend_count", friends));
	}

	/**
	 * The chat with other, paged by time (see before). reverse=true: all after send_time page,
	 * oldest first, with "page" 0. Marks the thread read.
	 */
	private static Object thread(State s, User me, Req q, User other) {
		double cursor = q.dbl("page");
		List<Chat> all = s.chats.stream().filter(c -> c.from == me.id && c.to == other.id
				|| c.from == other.id && c.to == me.id).collect(Collectors.toList());
		// The thread is marked read, under the key "me:other", before the answer is built.
		s.chatRead.put(me.id + ":" + other.id, s.now());
		if ("true".equals(q.opt("reverse"))) {
			// This branch returns every chat strictly after the cursor, oldest first, with no page
			// limit.
			return obj("page", 0, "person_msg",
					all.stream().filter(c -> c.time > cursor).map(s::chat).collect(Collectors.toList()));
		}
		// before expects newest first. sendChat appends each chat with s.now(), so reversing gives
		// that order.
		Collections.reverse(all);
		return before(q, "person_msg", all, c -> c.time, s::chat);
	}

	private static Object sendChat(State s, User me, Req q) {
		Chat c = new Chat();
		c.to = s.user(q.num("to_user_id")).id;
		c.type = q.num("type");
		// Type 0 is text and type 1 is a voice clip; any other type answers 400.
		if (c.type == 0) {
			c.text = q.str("message");
		} else if (c.type == 1) {
			c.sound = q.str("sound_address");
			c.duration = q.dbl("sound_duration");
		} else {
			throw new Fail(400, "不支持的消息类型");
		}
		c.id = s.id();
		c.from = me.id;
		c.time = s.now();
		s.chats.add(c);
		return ok();
	}

	/** phone_list: JSON-array text of {"phone":..,"name":..}; new numbers are stamped now. */
	private static Object contacts(State s, User me, Req q) {
		try {
			for (JsonElement e : JsonParser.parseString(q.str("phone_list")).getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				// Example: "+86 138-0000-0000" loses its spaces and hyphens to become
				// "+8613800000000", then its leading +86 to become "13800000000".
				String phone = o.get("phone").getAsString().replaceAll("[\\s-]", "").replaceFirst("^\\+86", "");
				// A known number keeps its first stamp but takes the newly sent name. Without a
				// name, the phone number is used.
				Contact c = me.contacts.computeIfAbsent(phone, k -> new Contact());
				c.name = o.has("name") ? o.get("name").getAsString() : phone;
				if (c.time == 0) {
					c.time = s.now();
				}
			}
		} catch (IllegalStateException | NullPointerException | UnsupportedOperationException
				| JsonParseException e) {
			throw new Fail(400, "参数格式不对: phone_list");
		}
		return ok();
	}

	/** A contact who has an account, as a type-1 Msg row (read_time: seen); listing it marks it seen. */
	private static Object phoneFriend(State s, User me, Object[] f, double seen) {
		// f holds the user, the contact's name and its stamp, in that order.
		User u = (User) f[0];
		Map<String, Object> friend = s.user(u, me);
		friend.put("phone_name", f[1]);
		Map<String, Object> m = obj("id", u.id, "type", 1, "from_user_id", me.id, "from_user", s.user(me, me),
				"to_user_id", u.id, "to_user", friend, "send_time", f[2], "create_time", f[2], "read_time", seen);
		me.friendsRead = Math.max(me.friendsRead, (double) f[2]);
		return m;
	}

	// ---- lists --------------------------------------------------------------------------------

	/** The items matching which, newest first by time. */
	private static <T> List<T> newest(Iterable<T> all, Predicate<T> which,
			ToDoubleFunction<T> time) {
		List<T> out = new ArrayList<>();
		for (T t : all) {
			if (which.test(t)) {
				out.add(t);
			}
		}
		// List.sort is stable, so items with equal times keep their input order.
		out.sort(Comparator.comparingDouble(time).reversed());
		return out;
	}

	/**
	 * Paged by time: "page" 0 gives the newest PAGE of newestFirst, else the PAGE older than that
	 * time; the answer's "page" is the oldest one's time (0 when none).
	 */
	private static <T> Map<String, Object> before(Req q, String key, List<T> newestFirst, ToDoubleFunction<T> time,
			Function<T, Object> view) {
		double cursor = q.dbl("page");
		// Cursor 0 gives the first page. Example: times 50, 40, 30 with cursor 40 give only the
		// item at 30.
		List<T> out = newestFirst.stream().filter(t -> cursor == 0 || time.applyAsDouble(t) < cursor).limit(PAGE)
				.collect(Collectors.toList());
		// The time of the last row returned is the cursor for the next request.
		return obj("page", out.isEmpty() ? 0 : time.applyAsDouble(out.get(out.size() - 1)), key,
				out.stream().map(view).collect(Collectors.toList()));
	}

	/** Page "page" (a 0-based index sent as text like "2.0") of all, with "page": index+1. */
	private static <T> Map<String, Object> page(Req q, String key, List<T> all, Function<T, Object> view) {
		// "2.0" gives 2, and a negative value gives 0.
		int index = Math.max(0, (int) q.dbl("page"));
		List<Object> items = new ArrayList<>();
		// Both bounds are clamped: index 3 over 45 items gives subList(45, 45), which is empty.
		for (T t : all.subList(Math.min(index * PAGE, all.size()), Math.min(index * PAGE + PAGE, all.size()))) {
			items.add(view.apply(t));
		}
		// Example with 45 items: page 2 returns 5 items and "page" 3, and page 3 returns none and
		// "page" 3 again.
		return obj("page", items.isEmpty() ? index : index + 1, key, items);
	}
}
