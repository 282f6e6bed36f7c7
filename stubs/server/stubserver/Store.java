/*
 * Part of the API server stand-in: its in-memory data (users, codes, dates, friends, messages,
 * albums, images, reports, invite codes, deals) and the server's rules over them, as the app's
 * requests and the answers it reads expect.
 */
package stubserver;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class Store {
	public static final String IMAGE_HOST = "http://server.example";
	static final String UPDATE_PATH = "/download/wemeet.apk";
	private static final String[] SIGNS = { "摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座",
			"处女座", "天秤座", "天蝎座", "射手座" };
	private static final int[] SIGN_STARTS = { 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22 };

	public static class User {
		public String uuid, phone, password, nickname, sex, birthday, moods = "", tags = "[]";
		public String photo = "", miniPhoto = "", status = "1";
		public double longitude, latitude;
		public long lastLogin, created;
	}

	public static class Message {
		public String from, to, content, shopid = "";
		public long id, time;
		public boolean read;
	}

	public static class Album {
		public String albumid, content;
		public long time;
		public List<Map<String, String>> urls = new ArrayList<>();
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, String> smsCodes = new LinkedHashMap<>();
	public final Map<String, Long> smsTimes = new LinkedHashMap<>();
	public final Set<String> dateRequests = new HashSet<>();
	public final Set<String> friends = new HashSet<>();
	public final List<Message> messages = new ArrayList<>();
	public final Map<String, List<Album>> albums = new LinkedHashMap<>();
	final Map<String, byte[]> images = new LinkedHashMap<>();
	public final Set<String> reports = new HashSet<>();
	public final Set<String> hidden = new HashSet<>();
	public final List<Map<String, String>> suggestions = new ArrayList<>();
	/** invite code -> [owner phone, used "0"/"1"]; codes without owner can be robbed */
	public final Map<String, String[]> inviteCodes = new LinkedHashMap<>();
	public boolean inviteOpen = true;
	public boolean robOpen = true;
	public String publishedVersion = "1.1.1";
	byte[] updatePackage = "WeMeet update package".getBytes(StandardCharsets.UTF_8);
	public String helpDocument = "<h3>帮助</h3><p>左右滑动浏览，点约TA发出约会请求。</p>";
	public final List<Map<String, Object>> shops;
	final Map<String, String> shopCategory = new LinkedHashMap<>();
	public final Set<String> recommended = new HashSet<>();
	String homeImage;
	private long nextId = 1;
	private final Random random = new Random();

	Store() {
		homeImage = addImage(0xF06292);
		seedUser("13800000001", "小美", "female", "1995-03-08", "今天天气真好", "[\"瑜伽\",\"热情\",\"小清新\"]", 0xF48FB1);
		seedUser("13800000002", "阿杰", "male", "1992-07-15", "周末去爬山", "[\"足球\",\"阳光\"]", 0x64B5F6);
		seedUser("13800000003", "晓雪", "female", "1998-12-01", "", "[\"宅女\",\"萌\",\"单身\",\"90后\"]", 0xCE93D8);
		seedUser("13800000004", "大伟", "male", "1988-05-20", "求推荐好电影", "[\"技术宅\"]", 0x81C784);
		seedUser("13800000005", "琳琳", "female", "1993-09-30", "喜欢旅行", "[]", 0xFFB74D);
		for (int i = 1; i <= 5; i++) {
			inviteCodes.put("ROB0000" + i, new String[] { null, "0" });
		}
		shops = new Gson().fromJson(new InputStreamReader(Store.class.getResourceAsStream("shops.json"),
				StandardCharsets.UTF_8), new TypeToken<List<Map<String, Object>>>() {
				}.getType());
		for (Map<String, Object> shop : shops) {
			shopCategory.put((String) shop.get("id"), (String) shop.remove("cat"));
			if (Boolean.TRUE.equals(shop.remove("rec"))) {
				recommended.add((String) shop.get("id"));
			}
			shop.put("image", addImage(0xFFCC80 + shops.indexOf(shop) * 0x0101));
			shop.put("images", new String[] { (String) shop.get("image"), addImage(0xA5D6A7), addImage(0x90CAF9) });
		}
	}

	private void seedUser(String phone, String nickname, String sex, String birthday, String moods, String tags,
			int color) {
		User u = newUser(phone, "123456", nickname, sex, birthday);
		u.moods = moods;
		u.tags = tags;
		u.photo = addImage(color);
		u.miniPhoto = u.photo;
		u.lastLogin = u.created;
		u.longitude = 118.78 + users.size() * 0.01;
		u.latitude = 32.04;
	}

	public User newUser(String phone, String password, String nickname, String sex, String birthday) {
		User u = new User();
		u.uuid = UUID.randomUUID().toString().replace("-", "");
		u.phone = phone;
		u.password = password;
		u.nickname = nickname;
		u.sex = sex;
		u.birthday = birthday;
		u.created = System.currentTimeMillis() + nextId++;
		users.put(u.uuid, u);
		return u;
	}

	public User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	public User byNickname(String nickname) {
		for (User u : users.values()) {
			if (u.nickname.equals(nickname)) {
				return u;
			}
		}
		return null;
	}

	/** Stores a plain one-colour PNG and returns its url. */
	public synchronized String addImage(int rgb) {
		return addImage(Png.solid(rgb));
	}

	public synchronized String addImage(byte[] data) {
		String path = "/images/" + (nextId++) + ".png";
		images.put(path, data);
		return IMAGE_HOST + path;
	}

	public byte[] image(String url) {
		return images.get(url.substring(IMAGE_HOST.length()));
	}

	/** The SMS code the stand-in would have sent, printed since no gateway can be had. */
	String sendSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		smsTimes.put(phone, System.currentTimeMillis());
		System.out.println("stub server: SMS to " + phone + ": 验证码 " + code);
		return code;
	}

	static int intOr(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static String age(String birthday) {
		try {
			return String.valueOf(Period.between(LocalDate.parse(normalDate(birthday)), LocalDate.now()).getYears());
		} catch (RuntimeException e) {
			return "";
		}
	}

	static String constellation(String birthday) {
		try {
			LocalDate d = LocalDate.parse(normalDate(birthday));
			int m = d.getMonthValue() - 1;
			return d.getDayOfMonth() < SIGN_STARTS[m] ? SIGNS[m] : SIGNS[(m + 1) % 12];
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** "1990-1-5" -> "1990-01-05" */
	static String normalDate(String date) {
		String[] p = date.split("-");
		return String.format("%s-%02d-%02d", p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	int dateTotal(String uuid) {
		int n = 0;
		for (String r : dateRequests) {
			if (r.endsWith(">" + uuid)) {
				n++;
			}
		}
		return n;
	}

	static String pair(String a, String b) {
		return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
	}

	List<String> lastFourMinis(String uuid) {
		List<String> minis = new ArrayList<>();
		List<Album> list = albums.getOrDefault(uuid, Collections.emptyList());
		for (int i = list.size() - 1; i >= 0 && minis.size() < 4; i--) {
			List<Map<String, String>> urls = list.get(i).urls;
			for (int j = urls.size() - 1; j >= 0 && minis.size() < 4; j--) {
				minis.add(urls.get(j).get("miniPhoto"));
			}
		}
		return minis;
	}

	Map<String, Object> userJson(User u, boolean withAlbum) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("uuid", u.uuid);
		m.put("nickname", u.nickname);
		m.put("moods", u.moods);
		m.put("birthday", u.birthday);
		m.put("tags", u.tags);
		m.put("sex", u.sex);
		m.put("photo", u.photo);
		m.put("miniPhoto", u.miniPhoto);
		if (withAlbum) {
			m.put("album", new Gson().toJson(lastFourMinis(u.uuid)));
		}
		return m;
	}

	Map<String, Object> person(User u, String viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("uuid", u.uuid);
		m.put("nickname", u.nickname);
		m.put("photo", u.photo);
		m.put("age", age(u.birthday));
		m.put("constellation", constellation(u.birthday));
		m.put("mood", u.moods);
		m.put("sex", u.sex);
		m.put("tags", u.tags);
		m.put("dateTotal", String.valueOf(dateTotal(u.uuid)));
		m.put("isDated", dateRequests.contains(viewer + ">" + u.uuid) ? "1" : "0");
		User me = users.get(viewer);
		m.put("distance", me == null || me.latitude == 0 || u.latitude == 0 ? "" : String.format("%.1fkm", km(me, u)));
		m.put("lastLogin", u.lastLogin == 0 ? "" : time(u.lastLogin));
		m.put("report", reports.contains(viewer + ">" + u.uuid) ? "1" : "0");
		m.put("status", u.status);
		m.put("album", new Gson().toJson(lastFourMinis(u.uuid)));
		return m;
	}

	static double km(User a, User b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLon = Math.toRadians(b.longitude - a.longitude) * Math.cos(Math.toRadians(a.latitude));
		return 6371 * Math.sqrt(dLat * dLat + dLon * dLon);
	}

	Map<String, Object> version() {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("app_name", "微觅");
		v.put("app_version", publishedVersion);
		v.put("app_update_url", "http://server.example" + UPDATE_PATH);
		return Map.of("version", List.of(v));
	}

	Map<String, Object> report(String sender, String receiver) {
		reports.add(sender + ">" + receiver);
		return Map.of("code", "200");
	}

	Map<String, Object> robInviteCode() {
		if (!robOpen) {
			return Map.of("returncode", "E01", "data", "");
		}
		for (Map.Entry<String, String[]> e : inviteCodes.entrySet()) {
			if (e.getValue()[0] == null) {
				e.getValue()[0] = "robbed";
				return Map.of("returncode", "R00", "data", e.getKey());
			}
		}
		return Map.of("returncode", "E00", "data", "");
	}

	Map<String, Object> suggestion(Map<String, String> q) {
		Map<String, String> s = new LinkedHashMap<>(q);
		s.put("id", String.valueOf(nextId++));
		suggestions.add(s);
		return Map.of("id", s.get("id"));
	}

	Map<String, Object> shop(String id) {
		for (Map<String, Object> shop : shops) {
			if (shop.get("id").equals(id)) {
				return shop;
			}
		}
		return null;
	}

	Map<String, Object> shopPage(String cat, boolean rec, int page) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> shop : shops) {
			String id = (String) shop.get("id");
			if ((cat == null || cat.equals(shopCategory.get(id))) && (!rec || recommended.contains(id))) {
				list.add(shop);
			}
		}
		int total = Math.max(1, (list.size() + 24) / 25);
		int from = Math.min(list.size(), (page - 1) * 25);
		return Map.of("coupon", list.subList(from, Math.min(list.size(), from + 25)), "totalPage", total);
	}

	Map<String, Object> shopView(String id) {
		Map<String, Object> shop = shop(id);
		return shop == null ? Map.of("code", "404") : Map.of("code", "200", "shop", shop);
	}
}
