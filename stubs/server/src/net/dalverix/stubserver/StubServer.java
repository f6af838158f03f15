/*
 * Stand-in for the app's own server, which cannot be had: a small working replacement for
 * local runs and tests, not the real service.
 * It serves DalveRixAppService (src/main/thrift/dalverix.thrift) over TBinaryProtocol on a
 * loopback port, and the HTTP side (image upload/download, terms and privacy pages) on a
 * second loopback port. State lives in memory; every answer is computed from what earlier
 * calls stored. Data only a real server owns (versions, packages, charge ways, countries,
 * departments, balance, links, pages) is read at start from stubs/server/data.
 * The auth code of each registration is printed to stdout, as an SMS gateway would send it.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=net.dalverix.stubserver.StubServer [-Dexec.arguments=<thriftPort>,<httpPort>]
 */
package net.dalverix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dalverix.rpc.thrift.*;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

public class StubServer {

	/** Defaults equal to the app's settings in src/main/res/values/rpc_settings.xml. */
	public static final int THRIFT_PORT = 19090;
	public static final int HTTP_PORT = 18080;

	private final TServer thrift;
	private final HttpServer http;
	private final Map<String, String> images = new ConcurrentHashMap<String, String>();
	private final String terms;
	private final String privacy;

	public static void main(String[] args) throws Exception {
		int thriftPort = args.length > 0 ? Integer.parseInt(args[0]) : THRIFT_PORT;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : HTTP_PORT;
		start(thriftPort, httpPort);
		System.out.println("StubServer: thrift on 127.0.0.1:" + thriftPort + ", http on 127.0.0.1:" + httpPort);
		Thread.currentThread().join();
	}

	public static StubServer start(int thriftPort, int httpPort) throws Exception {
		return new StubServer(thriftPort, httpPort,
				new File(System.getProperty("stubserver.data", "stubs/server/data")));
	}

	private StubServer(int thriftPort, int httpPort, File data) throws Exception {
		terms = read(new File(data, "terms.txt"));
		privacy = read(new File(data, "privacy.html"));
		Service service = new Service(data);
		InetAddress lo = InetAddress.getLoopbackAddress();
		thrift = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(new InetSocketAddress(lo, thriftPort)))
				.processor(new DalveRixAppService.Processor<Service>(service))
				.protocolFactory(new TBinaryProtocol.Factory()));
		Thread t = new Thread(thrift::serve, "stub-thrift");
		t.setDaemon(true);
		t.start();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", ex -> {
			try {
				serveHttp(ex);
			} catch (Exception e) {
				reply(ex, 500, "text/plain", String.valueOf(e));
			} finally {
				ex.close();
			}
		});
		http.start();
	}

	public void stop() {
		thrift.stop();
		http.stop(0);
	}

	// ---- HTTP side ----

	private void serveHttp(HttpExchange ex) throws IOException {
		// asked as a proxy, the request line holds the absolute URI: only its path counts
		String path = ex.getRequestURI().getPath();
		if ("/ImageManager/Dalverix".equals(path)) {
			if ("POST".equals(ex.getRequestMethod())) {
				Map<String, String> form = readForm(ex);
				String image = form.get("image");
				if (image == null || image.isEmpty()) {
					reply(ex, 400, "text/plain", "no image");
					return;
				}
				String uuid = UUID.randomUUID().toString();
				images.put(uuid, image);
				reply(ex, 200, "text/plain", uuid);
			} else {
				String image = images.get(String.valueOf(parse(ex.getRequestURI().getRawQuery()).get("uuid")));
				if (image == null) {
					reply(ex, 404, "text/plain", "");
				} else {
					reply(ex, 200, "text/plain", image);
				}
			}
		} else if (path.matches("/terms-of-service/(en|cn|jp)/terms\\.txt")) {
			reply(ex, 200, "text/plain; charset=UTF-8", terms);
		} else if (path.matches("/privacy-policy/(cn|jp|en)/?")) {
			reply(ex, 200, "text/html; charset=UTF-8", privacy);
		} else {
			reply(ex, 404, "text/plain", "");
		}
	}

	/** The fields of a urlencoded or multipart/form-data body. */
	private static Map<String, String> readForm(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (!type.startsWith("multipart/form-data")) {
			return parse(body);
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		Map<String, String> form = new HashMap<String, String>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) {
				continue;
			}
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
					new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Lines of a data file split at '|', blank lines and '#' comments left out. */
	private static List<String[]> rows(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|"));
			}
		}
		return rows;
	}

	// ---- thrift side ----

	private static final class User {
		String phone, id, deviceId, password;
		String nickName = "", email = "";
		byte[] headImage;
		boolean allowOffLineRequest;
		Signature signature = new Signature("", "");
		long stamp;
		LocationInfo location;
		/** the caller's phone book, by number */
		final Map<String, RPCContact> book = new LinkedHashMap<String, RPCContact>();
		/** friends last reported to the caller, with the profile stamp they had then */
		final Map<String, Long> told = new HashMap<String, Long>();
		final List<RPCMissedCallLog> missed = new ArrayList<RPCMissedCallLog>();
	}

	private static final class Service implements DalveRixAppService.Iface {
		private final Map<String, User> users = new HashMap<String, User>();
		private final Map<String, String> pendingCodes = new HashMap<String, String>();
		private final Map<String, Integer> regTimes = new HashMap<String, Integer>();
		private final SecureRandom random = new SecureRandom();
		private final Properties props = new Properties();
		private final List<String[]> chargeWays, countries, departments;
		private long stamps;

		Service(File data) throws IOException {
			try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(data, "server.properties")), StandardCharsets.UTF_8)) {
				props.load(in);
			}
			chargeWays = rows(new File(data, "charge-ways.txt"));
			countries = rows(new File(data, "countries.txt"));
			departments = rows(new File(data, "departments.txt"));
		}

		private static RPCResult ok() {
			return new RPCResult(ResultCode.Succeed, "");
		}

		private static RPCResult fail(String why) {
			return new RPCResult(ResultCode.Filed, why);
		}

		private static final String NO_ACCOUNT = "unknown account or device";

		/** The registered user with that number and device, or null. */
		private User user(String phone, String deviceId) {
			User u = users.get(phone);
			return u != null && u.deviceId.equals(deviceId) ? u : null;
		}

		private PersonalInfo info(User u) {
			return new PersonalInfo(u.id, u.phone, u.nickName, u.email,
					u.headImage == null ? null : ByteBuffer.wrap(u.headImage.clone()),
					new Signature(u.signature), u.allowOffLineRequest);
		}

		/** Registered users in u's phone book. */
		private List<User> friends(User u) {
			List<User> list = new ArrayList<User>();
			for (String number : u.book.keySet()) {
				if (users.containsKey(number) && !number.equals(u.phone)) {
					list.add(users.get(number));
				}
			}
			return list;
		}

		public synchronized CreateUserResult CreateUser(String phone, String deviceID, UserDeviceType type) {
			if (phone == null || !phone.matches("\\+?\\d{6,16}") || deviceID == null) {
				return new CreateUserResult(CreateUserState.FormatError, "", "", "");
			}
			int times = regTimes.merge(phone, 1, Integer::sum);
			if (times > Integer.parseInt(props.getProperty("maxRegTimes"))) {
				return new CreateUserResult(CreateUserState.ExceedMaxRegTimes, "", "", "");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			pendingCodes.put(phone, code);
			System.out.println("SMS to " + phone + ": your DalveRix code is " + code);
			User old = users.get(phone);
			String id = old != null ? old.id : UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString();
			return new CreateUserResult(CreateUserState.Success, id, code, props.getProperty("activeNumber"));
		}

		public synchronized RPCResult CheckAuthCode(String phone, String authCode, UserDeviceType type, String deviceID) {
			String code = pendingCodes.get(phone);
			if (code == null || !code.equals(authCode) || deviceID == null) {
				return fail("wrong auth code");
			}
			pendingCodes.remove(phone);
			regTimes.remove(phone);
			User u = users.get(phone);
			if (u == null) {
				u = new User();
				u.phone = phone;
				u.id = UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString();
				users.put(phone, u);
			}
			u.password = authCode;
			u.deviceId = deviceID;
			u.stamp = ++stamps;
			return ok();
		}

		public synchronized RPCResult PutDeviceID(String phone, String deviceID, String password, UserDeviceType type) {
			User u = users.get(phone);
			if (u == null || !u.password.equals(password) || deviceID == null) {
				return fail("wrong number or password");
			}
			u.deviceId = deviceID;
			return ok();
		}

		public synchronized RPCResult ChangePassword(String phone, String oldPassword, String newPassword, String deviceID, UserDeviceType type) {
			User u = user(phone, deviceID);
			if (u == null || !u.password.equals(oldPassword) || newPassword == null || newPassword.isEmpty()) {
				return fail("wrong account or password");
			}
			u.password = newPassword;
			return ok();
		}

		public synchronized RPCResult DeretiveUser(String phone, String deviceID, String password) {
			User u = user(phone, deviceID);
			if (u == null || !u.password.equals(password)) {
				return fail("wrong account or password");
			}
			users.remove(phone);
			return ok();
		}

		public synchronized ChackAccountStateResult CheckAccountState(String phone, String deviceID) {
			return new ChackAccountStateResult(ResultCode.Succeed, "",
					user(phone, deviceID) != null ? AccountState.Normal : AccountState.Deactived);
		}

		public synchronized GetFriendsResult PutContacts(String phone, String deviceID, List<RPCContact> contacts) {
			User u = user(phone, deviceID);
			if (u == null) {
				return new GetFriendsResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<DalveRixFriend> answer = new ArrayList<DalveRixFriend>();
			for (RPCContact c : contacts) {
				String number = c.getContactPhoneNumber();
				if (number == null) {
					continue;
				}
				if (c.getState() == ContactState.Deleted) {
					u.book.remove(number);
					if (u.told.remove(number) != null) {
						answer.add(new DalveRixFriend(number, FriendState.Deactived));
					}
				} else {
					u.book.put(number, c);
					User f = users.get(number);
					if (f != null && f != u) {
						u.told.put(number, f.stamp);
						answer.add(new DalveRixFriend(number, FriendState.Changed));
					}
				}
			}
			return new GetFriendsResult(ResultCode.Succeed, "", answer);
		}

		public synchronized GetFriendsResult GetFriendList(String phone, String deviceID) {
			User u = user(phone, deviceID);
			if (u == null) {
				return new GetFriendsResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<DalveRixFriend> answer = new ArrayList<DalveRixFriend>();
			for (User f : friends(u)) {
				answer.add(new DalveRixFriend(f.phone, FriendState.Changed));
			}
			return new GetFriendsResult(ResultCode.Succeed, "", answer);
		}

		public synchronized GetFriendsResult GetFriendChangeList(String phone, String deviceID) {
			User u = user(phone, deviceID);
			if (u == null) {
				return new GetFriendsResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<DalveRixFriend> answer = new ArrayList<DalveRixFriend>();
			Map<String, Long> now = new HashMap<String, Long>();
			for (User f : friends(u)) {
				now.put(f.phone, f.stamp);
				if (!Long.valueOf(f.stamp).equals(u.told.get(f.phone))) {
					answer.add(new DalveRixFriend(f.phone, FriendState.Changed));
				}
			}
			for (String number : u.told.keySet()) {
				if (!now.containsKey(number)) {
					answer.add(new DalveRixFriend(number, FriendState.Deactived));
				}
			}
			u.told.clear();
			u.told.putAll(now);
			return new GetFriendsResult(ResultCode.Succeed, "", answer);
		}

		public synchronized GetContactsListResult GetContactsList(String phone, String deviceID) {
			User u = user(phone, deviceID);
			if (u == null) {
				return new GetContactsListResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			return new GetContactsListResult(ResultCode.Succeed, "", new ArrayList<RPCContact>(u.book.values()));
		}

		public synchronized RPCResult AddFriend(String phone, String addedID, DeviceType type, String deviceID) {
			User u = user(phone, deviceID);
			if (u == null) {
				return fail(NO_ACCOUNT);
			}
			if (!users.containsKey(addedID)) {
				return fail("not a registered user");
			}
			u.book.put(addedID, new RPCContact("", phone, addedID, "", ContactState.New));
			return ok();
		}

		public synchronized GetPersonalInfoResult GetPersonalInfo(String getNumber, String phone, String deviceID) {
			User f = users.get(getNumber);
			if (user(phone, deviceID) == null || f == null) {
				PersonalInfo none = new PersonalInfo();
				none.setPhoneNumber(getNumber);
				none.setSignature(new Signature("", ""));
				return new GetPersonalInfoResult(ResultCode.Filed, f == null ? "not a registered user" : NO_ACCOUNT, none);
			}
			return new GetPersonalInfoResult(ResultCode.Succeed, "", info(f));
		}

		public synchronized GetPersonalInfoListResult GetPersonalInfoList(List<String> getNumbers, String phone, String deviceID) {
			if (user(phone, deviceID) == null) {
				return new GetPersonalInfoListResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<PersonalInfo> infos = new ArrayList<PersonalInfo>();
			for (String number : getNumbers) {
				if (users.containsKey(number)) {
					infos.add(info(users.get(number)));
				}
			}
			return new GetPersonalInfoListResult(ResultCode.Succeed, "", infos);
		}

		public synchronized RPCResult PutPersonalInfo(PersonalInfo info, String deviceID) {
			User u = user(info.getPhoneNumber(), deviceID);
			if (u == null) {
				return fail(NO_ACCOUNT);
			}
			// the signature is published on its own (PublishSignature)
			u.nickName = info.getNickName() == null ? "" : info.getNickName();
			u.email = info.getEmail() == null ? "" : info.getEmail();
			if (info.isSetHeadImage()) {
				u.headImage = info.getHeadImage();
			}
			u.allowOffLineRequest = info.isAllowOffLineRequest();
			u.stamp = ++stamps;
			return ok();
		}

		public synchronized RPCResult PublishSignature(String phone, Signature signature, String deviceID) {
			User u = user(phone, deviceID);
			if (u == null || signature == null) {
				return fail(NO_ACCOUNT);
			}
			u.signature = new Signature(signature.getMessage() == null ? "" : signature.getMessage(),
					signature.getDateTime() == null ? now() : signature.getDateTime());
			u.stamp = ++stamps;
			return ok();
		}

		public synchronized GetSignatureResult GetSignature(String phone, String deviceID) {
			User u = user(phone, deviceID);
			return u == null ? new GetSignatureResult(ResultCode.Filed, NO_ACCOUNT, null)
					: new GetSignatureResult(ResultCode.Succeed, "", new Signature(u.signature));
		}

		/** A call or message to a user who is offline: it goes to the callee's missed call log. */
		private RPCResult missed(String phone, String calledNumber, String deviceID, boolean video) {
			User callee = users.get(calledNumber);
			if (user(phone, deviceID) == null) {
				return fail(NO_ACCOUNT);
			}
			if (callee == null) {
				return fail("not a registered user");
			}
			callee.missed.add(new RPCMissedCallLog(phone, now(), video));
			return ok();
		}

		public synchronized RPCResult MakeOffLineCall(String phone, String calledNumber, String deviceID, UserDeviceType type, boolean video) {
			return missed(phone, calledNumber, deviceID, video);
		}

		public synchronized RPCResult MakeOffLineMessage(String phone, String calledNumber, String deviceID, UserDeviceType type, String message) {
			return missed(phone, calledNumber, deviceID, false);
		}

		public synchronized RPCResult NotifyOffLineCallMissed(String phone, String calledNumber, String deviceID, UserDeviceType type, boolean video) {
			return missed(phone, calledNumber, deviceID, video);
		}

		public synchronized GetMissdeCallLogResult GetMissedCallLog(String phone, String deviceID) {
			User u = user(phone, deviceID);
			if (u == null) {
				return new GetMissdeCallLogResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<RPCMissedCallLog> logs = new ArrayList<RPCMissedCallLog>(u.missed);
			u.missed.clear();
			return new GetMissdeCallLogResult(ResultCode.Succeed, "", logs);
		}

		public synchronized VersionInfo GetCurrentVersion(String phone, UserDeviceType type, String deviceID) {
			return new VersionInfo(props.getProperty("downloadURL"), props.getProperty("version"),
					Integer.parseInt(props.getProperty("versionNumber")));
		}

		public synchronized PackageInfoResult GetPackageInfo(String phone, String deviceID) {
			return user(phone, deviceID) == null ? new PackageInfoResult(ResultCode.Filed, NO_ACCOUNT, null)
					: new PackageInfoResult(ResultCode.Succeed, "",
							new PackageInfo(props.getProperty("packageName"), props.getProperty("packageDescription")));
		}

		public synchronized HowToGetChargeResult HowToGetCharge(String phone, String deviceID) {
			if (user(phone, deviceID) == null) {
				return new HowToGetChargeResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<GetChargeWay> ways = new ArrayList<GetChargeWay>();
			for (String[] r : chargeWays) {
				ways.add(new GetChargeWay(r[0], r[1]));
			}
			return new HowToGetChargeResult(ResultCode.Succeed, "", ways);
		}

		public synchronized GetBalanceResult GetBalance(String phone, String deviceID) {
			return user(phone, deviceID) == null ? new GetBalanceResult(ResultCode.Filed, NO_ACCOUNT, 0)
					: new GetBalanceResult(ResultCode.Succeed, "", Double.parseDouble(props.getProperty("balance")));
		}

		public synchronized BuildRecommendLinkResult BuildRecommendLink(String phone, String deviceID) {
			return user(phone, deviceID) == null ? new BuildRecommendLinkResult(ResultCode.Filed, NO_ACCOUNT, null)
					: new BuildRecommendLinkResult(ResultCode.Succeed, "",
							props.getProperty("recommendLink") + URLEncoder.encode(phone, StandardCharsets.UTF_8));
		}

		public synchronized GetAllowedCallsCountryResult GetAllowedCallsCountry(String phone, String deviceID) {
			if (user(phone, deviceID) == null) {
				return new GetAllowedCallsCountryResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<AllowedCallCountry> list = new ArrayList<AllowedCallCountry>();
			for (String[] r : countries) {
				list.add(new AllowedCallCountry(r[0], r[1]));
			}
			return new GetAllowedCallsCountryResult(ResultCode.Succeed, "", list);
		}

		public synchronized RPCResult PutLocationInfo(String phone, LocationInfo info, Act act, String deviceID) {
			User u = user(phone, deviceID);
			if (u == null) {
				return fail(NO_ACCOUNT);
			}
			u.location = act == Act.Remove ? null : info;
			return ok();
		}

		/** The departments from the data file, nearest to the given location first. */
		public synchronized GetPublicDepartmentInfoResult GetPublicDepartmentInfo(String phone, final LocationInfo location, String deviceID) {
			if (user(phone, deviceID) == null) {
				return new GetPublicDepartmentInfoResult(ResultCode.Filed, NO_ACCOUNT, null);
			}
			List<PublicDepartment> list = new ArrayList<PublicDepartment>();
			for (String[] r : departments) {
				list.add(new PublicDepartment(r[0], r[1],
						new LocationInfo(Double.parseDouble(r[2]), Double.parseDouble(r[3]))));
			}
			if (location != null) {
				list.sort((a, b) -> Double.compare(distance(a.getLocation(), location), distance(b.getLocation(), location)));
			}
			return new GetPublicDepartmentInfoResult(ResultCode.Succeed, "", list);
		}

		private static double distance(LocationInfo a, LocationInfo b) {
			double dLat = a.getLatitude() - b.getLatitude();
			double dLon = (a.getLongitude() - b.getLongitude()) * Math.cos(Math.toRadians(b.getLatitude()));
			return dLat * dLat + dLon * dLon;
		}

		private static String now() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}
	}
}
