/*
 * Part of the API server stand-in: the actions the app posts to /apis/user/wemeet, by `action`
 * (login, register, profile, dates, friends, messages and bookings, albums, invite codes, users).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import stubserver.Store.Album;
import stubserver.Store.Message;
import stubserver.Store.User;

final class Actions {
	private static final long SMS_VALID_MILLIS = 10 * 60 * 1000;
	private static final int ALBUMS_PER_PAGE = 5;
	private static final int MESSAGES_PER_PAGE = 10;

	private static Map<String, Object> code(Object code) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		return m;
	}

	static Object user(Store s, Map<String, String> q, Map<String, Multipart.Part> form) {
		String action = q.getOrDefault("action", "");
		String send = q.get("senduuid");
		String receive = q.get("receiveuuid");
		String phone = q.get("phonenumber");
		User me = s.users.get(send != null ? send : q.get("uuid"));
		switch (action) {
		case "uLLWOA": {
			if (me == null) {
				return code("500");
			}
			me.lastLogin = System.currentTimeMillis();
			if (q.containsKey("latitude")) {
				me.latitude = Double.parseDouble(q.get("latitude"));
				me.longitude = Double.parseDouble(q.get("longitude"));
			}
			return code("200");
		}
		case "login": {
			User u = s.byPhone(q.get("username"));
			if (u == null) {
				return code("-1");
			}
			if (!u.password.equals(q.get("password"))) {
				return code("-2");
			}
			return loggedIn(s, u);
		}
		case "getRedeem": {
			User u = s.byPhone(phone);
			Map<String, Object> m = new LinkedHashMap<>();
			if ("register".equals(q.get("handle")) && u != null) {
				m.put("status", 500);
			} else if ("repwd".equals(q.get("handle")) && u == null) {
				m.put("status", 503);
			} else {
				m.put("status", 200);
				m.put("redeem_code", s.sendSms(phone));
			}
			return m;
		}
		case "checkRedeem":
			return code(q.getOrDefault("code_number", "").equals(s.smsCodes.get(phone)) ? 1 : 0);
		case "create": {
			String password = q.getOrDefault("password", "");
			if (s.byPhone(q.get("username")) != null) {
				return code(-1);
			}
			if (password.length() < 6) {
				return code(-3);
			}
			if (s.byNickname(q.get("nickname")) != null) {
				return code(-4);
			}
			User u = s.newUser(q.get("username"), password, q.get("nickname"), q.get("gender"), q.get("birthday"));
			u.lastLogin = System.currentTimeMillis();
			Map<String, Object> m = code(1);
			m.put("User", new Gson().toJson(s.userJson(u, false)));
			return m;
		}
		case "editByUsername": {
			User u = s.byPhone(q.get("username"));
			if (q.getOrDefault("password", "").length() < 6) {
				return code(501);
			}
			if (u == null) {
				return code(502);
			}
			u.password = q.get("password");
			return code(200);
		}
		case "getIdentityCode": {
			if (phone == null || phone.isEmpty()) {
				return code(501);
			}
			if (s.byPhone(phone) == null) {
				return code(502);
			}
			s.sendSms(phone);
			return code(200);
		}
		case "loginWithIdentity": {
			User u = s.byPhone(phone);
			if (u == null) {
				return code("-1");
			}
			String sent = s.smsCodes.get(phone);
			if (sent == null || !sent.equals(q.get("code_number"))) {
				return code("502");
			}
			if (System.currentTimeMillis() - s.smsTimes.get(phone) > SMS_VALID_MILLIS) {
				return code("501");
			}
			s.smsCodes.remove(phone);
			return loggedIn(s, u);
		}
		case "checkInviteCode": {
			String[] invite = s.inviteCodes.get(q.getOrDefault("invitecode", "").trim());
			if (invite == null) {
				return code("502");
			}
			if ("1".equals(invite[1])) {
				return code("501");
			}
			invite[1] = "1";
			return code("200");
		}
		case "getInviteModel": {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("module_key", s.inviteOpen ? "open" : "close");
			List<Map<String, String>> redeem = new ArrayList<>();
			for (Map.Entry<String, String[]> e : s.inviteCodes.entrySet()) {
				if (phone != null && !phone.isEmpty() && phone.equals(e.getValue()[0])) {
					redeem.add(Map.of("code", e.getKey(), "used", e.getValue()[1]));
				}
			}
			if (s.inviteOpen && !redeem.isEmpty()) {
				m.put("redeem", redeem);
			}
			return m;
		}
		case "getInviteCode": {
			int owned = 0;
			for (String[] invite : s.inviteCodes.values()) {
				if (phone != null && phone.equals(invite[0])) {
					owned++;
				}
			}
			Map<String, Object> m = code(owned >= 2 || s.byPhone(phone) == null ? "500" : "200");
			String invite = "";
			if ("200".equals(m.get("code"))) {
				invite = String.format("%08d", s.inviteCodes.size() + 10000000);
				s.inviteCodes.put(invite, new String[] { phone, "0" });
			}
			m.put("invite_code", invite);
			return m;
		}
		case "getDates": {
			Map<String, Object> m = code("200");
			m.put("dateTotal", String.valueOf(me == null ? 0 : s.dateTotal(me.uuid)));
			return m;
		}
		case "edit":
			return edit(s, me, q, form);
		case "getLast4Albums": {
			List<String> urls = new ArrayList<>();
			List<String> minis = s.lastFourMinis(receive);
			for (Album a : s.albums.getOrDefault(receive, Collections.emptyList())) {
				for (Map<String, String> p : a.urls) {
					if (minis.contains(p.get("miniPhoto"))) {
						urls.add(p.get("url"));
					}
				}
			}
			Collections.reverse(urls);
			Map<String, Object> m = code("200");
			m.put("Albums", new Gson().toJson(urls));
			m.put("MiniAlbums", new Gson().toJson(minis));
			return m;
		}
		case "disappear":
			if (!s.users.containsKey(receive)) {
				return code("5001");
			}
			s.hidden.add(send + ">" + receive);
			return code("200");
		case "wedate":
			return wedate(s, send, receive);
		case "message":
			return "list".equals(q.get("handle")) ? messageList(s, send, receive, Store.intOr(q.get("page"), 1))
					: messageAdd(s, send, receive, q.get("content"), q.get("shopid"));
		case "listFriends":
			return listFriends(s, send);
		case "deleteFriend": {
			if (!s.friends.remove(Store.pair(send, receive))) {
				Map<String, Object> m = code("500");
				m.put("message", "你们还不是好友");
				return m;
			}
			s.dateRequests.remove(send + ">" + receive);
			s.dateRequests.remove(receive + ">" + send);
			Map<String, Object> m = code("200");
			m.put("message", "删除成功");
			return m;
		}
		case "getAllAlbum":
			return allAlbums(s, receive, Store.intOr(q.get("albumx"), 1));
		case "editAlbum":
			return editAlbum(s, me, q, form);
		case "getUsers":
			return users(s, send, Store.intOr(q.get("type"), 0), q.get("constellation"), q.get("tag"));
		case "getHelpDocument": {
			if (s.helpDocument == null) {
				Map<String, Object> m = code("500");
				m.put("content", "");
				return m;
			}
			Map<String, Object> m = code("200");
			m.put("content", s.helpDocument);
			return m;
		}
		default:
			return code("404");
		}
	}

	private static Map<String, Object> loggedIn(Store s, User u) {
		u.lastLogin = System.currentTimeMillis();
		Map<String, Object> m = code("1");
		m.put("User", s.userJson(u, true));
		return m;
	}

	private static Object edit(Store s, User me, Map<String, String> q, Map<String, Multipart.Part> form) {
		if (me == null) {
			return code("-1");
		}
		Map<String, Object> m = code("1");
		if (q.containsKey("nickname")) {
			User other = s.byNickname(q.get("nickname"));
			if (other != null && other != me) {
				return code("-4");
			}
			me.nickname = q.get("nickname");
		}
		if (q.containsKey("mood")) {
			me.moods = q.get("mood");
		}
		if (q.containsKey("birthday")) {
			me.birthday = q.get("birthday");
		}
		if (q.containsKey("tags")) {
			me.tags = q.get("tags");
		}
		if (form.containsKey("photo")) {
			me.photo = s.addImage(form.get("photo").data);
			me.miniPhoto = me.photo;
			m.put("photoUrl", me.photo);
			m.put("miniPhoto", me.miniPhoto);
		}
		return m;
	}

	private static Object wedate(Store s, String send, String receive) {
		String code;
		if (s.friends.contains(Store.pair(send, receive))) {
			code = "0";
		} else if (s.dateRequests.contains(send + ">" + receive)) {
			code = "3";
		} else {
			s.dateRequests.add(send + ">" + receive);
			if (s.dateRequests.contains(receive + ">" + send)) {
				s.friends.add(Store.pair(send, receive));
				code = "1";
			} else {
				code = "2";
			}
		}
		Map<String, Object> m = code(code);
		m.put("dateTotal", String.valueOf(s.dateTotal(receive)));
		return m;
	}

	private static Object messageAdd(Store s, String send, String receive, String content, String shopid) {
		if (shopid != null && !shopid.isEmpty()) {
			Map<String, Object> shop = s.shop(shopid);
			int stock = ((Number) shop.get("inventory_number")).intValue();
			int limit = ((Number) shop.get("limit")).intValue();
			if (stock <= 0) {
				return code("501");
			}
			if (limit <= 0) {
				return code("502");
			}
			shop.put("inventory_number", stock - 1);
			shop.put("limit", limit - 1);
		}
		Message msg = new Message();
		msg.id = s.messages.size() + 1;
		msg.from = send;
		msg.to = receive;
		msg.content = content;
		msg.shopid = shopid == null ? "" : shopid;
		msg.time = System.currentTimeMillis();
		s.messages.add(msg);
		return Map.of("id", String.valueOf(msg.id));
	}

	private static List<Message> conversation(Store s, String a, String b) {
		List<Message> list = new ArrayList<>();
		for (Message m : s.messages) {
			if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) {
				list.add(m);
			}
		}
		Collections.reverse(list);
		return list;
	}

	private static Object messageList(Store s, String send, String receive, int page) {
		User other = s.users.get(receive);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("mood", other.moods);
		m.put("nickname", other.nickname);
		m.put("photo", other.photo);
		m.put("tags", other.tags);
		m.put("age", Store.age(other.birthday));
		m.put("album", new Gson().toJson(s.lastFourMinis(receive)));
		m.put("gender", other.sex);
		m.put("constellation", Store.constellation(other.birthday));
		m.put("status", other.status);
		m.put("report", s.reports.contains(send + ">" + receive) ? "1" : "0");
		List<Message> all = conversation(s, send, receive);
		List<Map<String, String>> items = new ArrayList<>();
		for (int i = (page - 1) * MESSAGES_PER_PAGE; i < Math.min(all.size(), page * MESSAGES_PER_PAGE); i++) {
			Message msg = all.get(i);
			if (msg.to.equals(send)) {
				msg.read = true;
			}
			items.add(Map.of("action", msg.from.equals(send) ? "send" : "receive", "content", msg.content,
					"send_date", Store.time(msg.time), "shopid", msg.shopid));
		}
		m.put("message", items);
		return m;
	}

	private static Object listFriends(Store s, String me) {
		List<Map<String, String>> list = new ArrayList<>();
		for (String pair : s.friends) {
			String[] two = pair.split("\\|");
			if (!two[0].equals(me) && !two[1].equals(me)) {
				continue;
			}
			User friend = s.users.get(two[0].equals(me) ? two[1] : two[0]);
			List<Message> talk = conversation(s, me, friend.uuid);
			int unread = 0;
			for (Message msg : talk) {
				if (msg.to.equals(me) && !msg.read) {
					unread++;
				}
			}
			Message last = talk.isEmpty() ? null : talk.get(0);
			Map<String, String> f = new LinkedHashMap<>();
			f.put("uuid", friend.uuid);
			f.put("nickname", friend.nickname);
			f.put("photo", friend.photo);
			f.put("miniPhoto", friend.miniPhoto);
			f.put("content", last == null ? "" : last.content);
			f.put("send_date", last == null ? "" : Store.time(last.time));
			f.put("action", last == null ? "" : last.from.equals(me) ? "send" : "receive");
			f.put("status", last != null && last.to.equals(me) && !last.read ? "0" : "1");
			f.put("messageTotal", String.valueOf(unread));
			f.put("userStatus", friend.status);
			f.put("sender_uuid", last == null ? me : last.from);
			f.put("receiver_uuid", last == null ? friend.uuid : last.to);
			list.add(f);
		}
		return list;
	}

	private static Object allAlbums(Store s, String owner, int page) {
		List<Album> list = new ArrayList<>(s.albums.getOrDefault(owner, Collections.emptyList()));
		Collections.reverse(list);
		int pages = Math.max(1, (list.size() + ALBUMS_PER_PAGE - 1) / ALBUMS_PER_PAGE);
		List<Map<String, Object>> items = new ArrayList<>();
		for (int i = (page - 1) * ALBUMS_PER_PAGE; i < Math.min(list.size(), page * ALBUMS_PER_PAGE); i++) {
			Album a = list.get(i);
			items.add(Map.of("albumid", a.albumid, "date", Store.time(a.time), "content", a.content, "urls", a.urls));
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("albumAllPages", String.valueOf(pages));
		m.put("albumThisPages", String.valueOf(page));
		m.put("albums", items);
		m.put("lastFourAlbums", new Gson().toJson(s.lastFourMinis(owner)));
		return m;
	}

	private static Object editAlbum(Store s, User me, Map<String, String> q, Map<String, Multipart.Part> form) {
		List<Album> list = s.albums.computeIfAbsent(me.uuid, k -> new ArrayList<>());
		if (q.containsKey("albumid")) {
			list.removeIf(a -> a.albumid.equals(q.get("albumid")));
			Map<String, Object> m = code("101");
			m.put("lastFourPic", new Gson().toJson(s.lastFourMinis(me.uuid)));
			return m;
		}
		Album album = new Album();
		album.albumid = String.valueOf(System.nanoTime());
		album.content = q.getOrDefault("albumcontent", "");
		album.time = System.currentTimeMillis();
		for (int i = 1; i <= 4; i++) {
			Multipart.Part part = form.get("album" + i);
			if (part != null) {
				String url = s.addImage(part.data);
				album.urls.add(Map.of("picid", album.albumid + "_" + i, "url", url, "miniPhoto", url));
			}
		}
		list.add(album);
		return code("100");
	}

	private static Object users(Store s, String viewer, int type, String constellation, String tag) {
		List<User> list = new ArrayList<>();
		for (User u : s.users.values()) {
			if (u.uuid.equals(viewer) || s.hidden.contains(viewer + ">" + u.uuid)
					|| (constellation != null && !constellation.equals(Store.constellation(u.birthday)))
					|| (tag != null && !u.tags.contains("\"" + tag + "\""))) {
				continue;
			}
			list.add(u);
		}
		User me = s.users.get(viewer);
		switch (type) {
		case 1:
			list.sort(Comparator.comparingDouble(u -> me == null || u.latitude == 0 ? Double.MAX_VALUE : Store.km(me, u)));
			break;
		case 2:
			list.sort(Comparator.comparingLong((User u) -> u.lastLogin).reversed());
			break;
		case 3:
			list.sort(Comparator.comparingInt((User u) -> s.dateTotal(u.uuid)).reversed());
			break;
		case 4:
			list.sort(Comparator.comparingLong((User u) -> u.created).reversed());
			break;
		default:
			Collections.shuffle(list);
		}
		List<Map<String, Object>> people = new ArrayList<>();
		for (User u : list) {
			people.add(s.person(u, viewer));
		}
		Map<String, Object> m = code("200");
		m.put("users", people);
		m.put("homeImage", s.homeImage);
		return m;
	}
}
