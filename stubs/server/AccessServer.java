package server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/* Program name: AccessServer.java
 * 功能: 门禁WebService的替身。
 * Stands in for the site's access-control web service (ASP.NET, SOAP 1.1, namespace
 * http://tempuri.org/, WebService/AccessWS.asmx), the server that commands the door controllers.
 * A plain stand-in written from the app's callers: it answers from its seed data (seed.txt beside
 * it) and from what it is sent, and keeps all in memory while it runs. JDK only.
 * Start: java stubs/server/AccessServer.java [port]   (from the project folder, 127.0.0.1, 8080)
 * Tests: AccessServer.start(0) (a free loopback port), port(), stop().
 * Reply: <{Method}Response xmlns="http://tempuri.org/"><{Method}Result> holding one XML document
 * <Result><ErrCode>..</ErrCode>fields..<Item>..</Item>..</Result> as escaped text. Values are
 * written into that text as they are, so data holds no "<" or "&".
 */
public class AccessServer {
	public static final String SEED = "stubs/server/seed.txt";
	static final String TIME = "yyyy-MM-dd HH:mm:ss";
	// 须带用户校验(UserName、TimeStamp、ValidCode)的方法
	static final Set<String> USER_CALLS = Set.of("GetAccessDoorList", "ChangeOneDotStatus", "GetControllers",
			"GetControllerDots", "GetVisitorTransCardLog", "QryVisitorList", "CreateVisitor", "ReportDevice");

	// 错误码 (the method's own codes are in each method)
	public static final int ERR_AUTH = -10;		// 未知用户或ValidCode不符
	public static final int ERR_PARAM = -98;	// 参数不全或格式不对
	public static final int ERR_METHOD = -99;	// 未知方法

	public static class Person {
		public String id, code, name, dept, idCardNo, phoneNo, cardNo, qrCodeType;
		public int qrCodeValidMinutes;
	}
	public static class Account {
		public String userName, password, personId;
	}
	public static class Line {
		public String id, name;
	}
	public static class Controller {
		public String lineId, dpuId, dpuName, dpuIp, model, version, hostName,
				isLiftCtrl, isTimeCtrl, isLinkCtrl, supportTempCard, supportSuperPin;
		public int doorCount, dpuType;
		public boolean connected;
	}
	public static class Dot {
		public String lineId, dpuId, dotId, dotName, dotType, dotState, dotByHand, addressName;
	}
	public static class Right {
		public String personId, lineId, dpuId, dotId;
	}
	public static class Visitor {
		public String cardNo, ownerId, name, phoneNo, idCardNo, createTime, beginTime, endTime;
		public boolean isLimitTimes;
		public int totalTimes;
	}
	public static class Event {
		public String time, lineId, dpuId, dotId, cardNo, evCode, evName, description;
	}
	public static class Report {
		public String userName, lineId, dpuId, dotId, describe, reportTime;
	}

	// 内存中的数据 (seeded, then changed by the calls)
	public final List<Person> persons = new ArrayList<>();
	public final List<Account> accounts = new ArrayList<>();
	public final List<Line> lines = new ArrayList<>();
	public final List<Controller> controllers = new ArrayList<>();
	public final List<Dot> dots = new ArrayList<>();
	public final List<Right> rights = new ArrayList<>();
	public final List<Visitor> visitors = new ArrayList<>();
	public final List<Event> events = new ArrayList<>();
	public final List<Report> reports = new ArrayList<>();
	public final Map<String, String> verifyCodes = new HashMap<>();	// 手机号 -> 短信验证码
	public final Map<String, String> registered = new HashMap<>();	// Registry通过的手机号 -> PersonnalID
	public final Map<String, String> confirmed = new HashMap<>();	// ConfirmPhoneVerifyCode通过的手机号 -> PersonnalID

	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public static void main(String[] args) {
		AccessServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("AccessServer on http://127.0.0.1:" + s.port() + "/WebService/AccessWS.asmx");
	}

	// 读种子数据并在回环地址上启动，port为0时取空闲端口
	public static AccessServer start(int port) {
		AccessServer s = new AccessServer();
		try {
			s.load(Path.of(SEED));
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void load(Path seed) throws IOException {
		for (String row : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (row.isBlank() || row.startsWith("#"))
				continue;
			if (row.contains("<") || row.contains("&"))
				throw new IOException("seed line holds < or &: " + row);
			String[] f = row.split("\\|", -1);
			switch (f[0]) {
			case "PERSON": {
				Person p = new Person();
				p.id = f[1]; p.code = f[2]; p.name = f[3]; p.dept = f[4]; p.idCardNo = f[5];
				p.phoneNo = f[6]; p.cardNo = f[7]; p.qrCodeType = f[8];
				p.qrCodeValidMinutes = Integer.parseInt(f[9]);
				persons.add(p);
				break;
			}
			case "ACCOUNT": {
				Account a = new Account();
				a.userName = f[1]; a.password = f[2]; a.personId = f[3];
				accounts.add(a);
				break;
			}
			case "LINE": {
				Line l = new Line();
				l.id = f[1]; l.name = f[2];
				lines.add(l);
				break;
			}
			case "CONTROLLER": {
				Controller c = new Controller();
				c.lineId = f[1]; c.dpuId = f[2]; c.dpuName = f[3]; c.dpuIp = f[4];
				c.doorCount = Integer.parseInt(f[5]); c.dpuType = Integer.parseInt(f[6]);
				c.model = f[7]; c.version = f[8]; c.hostName = f[9]; c.isLiftCtrl = f[10];
				c.isTimeCtrl = f[11]; c.isLinkCtrl = f[12]; c.supportTempCard = f[13];
				c.supportSuperPin = f[14]; c.connected = Boolean.parseBoolean(f[15]);
				controllers.add(c);
				break;
			}
			case "DOT": {
				Dot d = new Dot();
				d.lineId = f[1]; d.dpuId = f[2]; d.dotId = f[3]; d.dotName = f[4]; d.dotType = f[5];
				d.dotState = f[6]; d.dotByHand = f[7]; d.addressName = f[8];
				dots.add(d);
				break;
			}
			case "RIGHT": {
				Right r = new Right();
				r.personId = f[1]; r.lineId = f[2]; r.dpuId = f[3]; r.dotId = f[4];
				rights.add(r);
				break;
			}
			case "VISITOR": {
				Visitor v = new Visitor();
				v.cardNo = f[1]; v.ownerId = f[2]; v.name = f[3]; v.phoneNo = f[4]; v.idCardNo = f[5];
				v.createTime = f[6]; v.beginTime = f[7]; v.endTime = f[8];
				v.isLimitTimes = Boolean.parseBoolean(f[9]); v.totalTimes = Integer.parseInt(f[10]);
				visitors.add(v);
				break;
			}
			case "EVENT": {
				Event e = new Event();
				e.time = f[1]; e.lineId = f[2]; e.dpuId = f[3]; e.dotId = f[4]; e.cardNo = f[5];
				e.evCode = f[6]; e.evName = f[7]; e.description = f[8];
				events.add(e);
				break;
			}
			default:
				throw new IOException("unknown seed line: " + row);
			}
		}
	}

	// 一次SOAP调用：方法名取自Body的第一个元素，参数取自它的子元素(xsi:nil为null)
	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = "Unknown";
		String action = ex.getRequestHeaders().getFirst("SOAPAction");
		if (action != null)
			method = action.replace("\"", "").replaceAll(".*/", "");
		String result;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
			Element call = null;
			for (Node n = doc.getDocumentElement().getFirstChild(); n != null && call == null; n = n.getNextSibling())
				if ("Body".equals(n.getLocalName()))
					call = firstElement(n.getFirstChild());
			method = call.getLocalName();
			Map<String, String> p = new HashMap<>();
			for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
				p.put(e.getLocalName(), "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
						? null : e.getTextContent());
			result = call(method, p);
		} catch (Exception e) {
			result = result(ERR_PARAM, "");
		}
		System.out.println("AccessServer: " + method + " -> " + result.substring(0, result.indexOf("</ErrCode>") + 10));
		byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
				+ result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private String call(String method, Map<String, String> p) {
		// 带UserName、TimeStamp和ValidCode的调用须 ValidCode == MD5(TimeStamp + 该用户密码)
		Account user = null;
		if (p.get("UserName") != null && p.get("TimeStamp") != null && p.get("ValidCode") != null) {
			user = account(p.get("UserName"));
			if (user == null || !md5(p.get("TimeStamp") + user.password).equals(p.get("ValidCode")))
				return result(ERR_AUTH, "");
		}
		if (user == null && USER_CALLS.contains(method))
			return result(ERR_AUTH, "");
		Person me = user == null ? null : person(user.personId);
		switch (method) {
		case "PhoneMSGVerifyNo":
			return phoneMsgVerifyNo(p);
		case "Registry":
			return registry(p);
		case "ConfirmPhoneVerifyCode":
			return confirmPhoneVerifyCode(p);
		case "SetUserPassword":
			return setUserPassword(p, user);
		case "GetAccessDoorList":
			return getAccessDoorList(me);
		case "ChangeOneDotStatus":
			return changeOneDotStatus(p, user, me);
		case "GetControllers":
			return getControllers(p);
		case "GetControllerDots":
			return getControllerDots(p);
		case "GetVisitorTransCardLog":
			return getVisitorTransCardLog(p, me);
		case "QryVisitorList":
			return qryVisitorList(me);
		case "CreateVisitor":
			return createVisitor(p, me);
		case "ReportDevice":
			return reportDevice(p, user);
		default:
			return result(ERR_METHOD, "");
		}
	}

	// 短信网关不在本服务内：验证码在VerifyNo中返回。-1 未知手机号
	private String phoneMsgVerifyNo(Map<String, String> p) {
		String phone = p.get("PhoneNo");
		if (personByPhone(phone) == null)
			return result(-1, "");
		String code = String.format("%06d", random.nextInt(1000000));
		verifyCodes.put(phone, code);
		return result(0, el("VerifyNo", code));
	}

	// -4 验证码错, -1 无此身份证号和手机号的人员, -2 未开卡, -5 已有账号, 0 可设账号
	private String registry(Map<String, String> p) {
		String phone = p.get("PhoneNo");
		String code = verifyCodes.get(phone);
		if (code == null || !code.equals(p.get("VerifyCode")))
			return result(-4, "");
		Person per = null;
		for (Person x : persons)
			if (x.phoneNo.equals(phone) && x.idCardNo.equals(p.get("IDCardNo")))
				per = x;
		if (per == null)
			return result(-1, "");
		if (per.cardNo.isEmpty())
			return result(-2, "");
		registered.put(phone, per.id);
		return result(accountOf(per.id) != null ? -5 : 0, "");
	}

	// 0 验证码正确(该手机号之后可用OperateType 3设一次新密码), -4 不正确
	private String confirmPhoneVerifyCode(Map<String, String> p) {
		String phone = p.get("PhoneNo");
		String code = verifyCodes.get(phone);
		if (code == null || !code.equals(p.get("VerifyCode")))
			return result(-4, "");
		confirmed.put(phone, personByPhone(phone).id);
		return result(0, "");
	}

	// OperateType 1 激活设账号, 2 登录, 3 找回密码, 4 修改密码
	private String setUserPassword(Map<String, String> p, Account user) {
		String phone = p.get("PhoneNo"), name = p.get("UserName"), psw = p.get("Password");
		switch (String.valueOf(p.get("OperateType"))) {
		case "1": {	// -1 该手机号未通过Registry, -3 用户名属于他人
			String personId = registered.get(phone);
			if (personId == null)
				return result(-1, "");
			if (blank(name) || blank(psw))
				return result(ERR_PARAM, "");
			Account other = account(name);
			if (other != null && !other.personId.equals(personId))
				return result(-3, "");
			Account a = accountOf(personId);
			if (a == null) {
				a = new Account();
				a.personId = personId;
				accounts.add(a);
			}
			a.userName = name;
			a.password = psw;
			registered.remove(phone);
			return result(0, "");
		}
		case "2": {	// 登录: 用户名和密码由ValidCode核对
			if (user == null)
				return result(ERR_AUTH, "");
			Person me = person(user.personId);
			return result(0, el("CardNo", me.cardNo) + el("QRCodeType", me.qrCodeType)
					+ el("QRCodeValidMinutes", me.qrCodeValidMinutes));
		}
		case "3": {	// -1 该手机号未通过ConfirmPhoneVerifyCode, -2 此人无账号
			String personId = confirmed.get(phone);
			if (personId == null)
				return result(-1, "");
			Account a = accountOf(personId);
			if (a == null)
				return result(-2, "");
			if (blank(psw))
				return result(ERR_PARAM, "");
			a.password = psw;
			confirmed.remove(phone);
			return result(0, "");
		}
		case "4": {	// -2 旧密码不符
			if (user == null)
				return result(ERR_AUTH, "");
			if (!user.password.equals(p.get("OldPassword")))
				return result(-2, "");
			if (blank(psw))
				return result(ERR_PARAM, "");
			user.password = psw;
			return result(0, "");
		}
		default:
			return result(ERR_PARAM, "");
		}
	}

	// 该用户可开的门
	private String getAccessDoorList(Person me) {
		StringBuilder b = new StringBuilder();
		for (Right r : rights) {
			Dot d = dot(r.lineId, r.dpuId, r.dotId);
			if (r.personId.equals(me.id) && d != null)
				b.append(item("LineID", d.lineId, "LineName", lineName(d.lineId), "DpuID", d.dpuId,
						"DpuName", controller(d.lineId, d.dpuId).dpuName, "DotID", d.dotId, "DotName", d.dotName));
		}
		return result(0, b.toString());
	}

	// 远程开门: -1 无此控制器, -2 控制器不在线, -3 不是它的门(门点或95+门号的开门输出)
	private String changeOneDotStatus(Map<String, String> p, Account user, Person me) {
		Controller c = controller(p.get("LineID"), p.get("DpuID"));
		if (c == null)
			return result(-1, "");
		if (!c.connected)
			return result(-2, "");
		Dot d = dot(c.lineId, c.dpuId, p.get("DotID"));
		if (d == null) {
			int door;
			try {
				door = Integer.parseInt(p.get("DotID")) - 95;
			} catch (NumberFormatException e) {
				door = 0;
			}
			// 门数与类型不同时每门两个点(进/出)，第n门为第2n-1点
			if (door >= 1 && door <= c.doorCount)
				d = dot(c.lineId, c.dpuId, String.valueOf(c.doorCount == c.dpuType ? door : 2 * door - 1));
		}
		if (d == null || !"1".equals(d.dotType))
			return result(-3, "");
		Event e = new Event();
		e.time = new SimpleDateFormat(TIME).format(new Date());
		e.lineId = c.lineId; e.dpuId = c.dpuId; e.dotId = d.dotId; e.cardNo = me.cardNo;
		e.evCode = "20"; e.evName = "Remote open door"; e.description = "Remote open by " + user.userName;
		events.add(e);
		return result(0, "");
	}

	// LineID、DpuID为-1时为全部
	private String getControllers(Map<String, String> p) {
		StringBuilder b = new StringBuilder();
		for (Controller c : controllers)
			if (all(p.get("LineID"), c.lineId) && all(p.get("DpuID"), c.dpuId))
				b.append(item("LineID", c.lineId, "LineName", lineName(c.lineId), "DPUID", c.dpuId,
						"DPUName", c.dpuName, "DpuIP", c.dpuIp, "DoorCount", String.valueOf(c.doorCount),
						"DpuType", String.valueOf(c.dpuType), "Model", c.model, "Version", c.version,
						"HostName", c.hostName, "IsLiftCtrl", c.isLiftCtrl, "IsTimeCtrl", c.isTimeCtrl,
						"IsLinkCtrl", c.isLinkCtrl, "SupportTempCard", c.supportTempCard,
						"SupportSuperPIN", c.supportSuperPin, "Connected", c.connected ? "True" : "False"));
		return result(0, b.toString());
	}

	// -1 无此控制器; DotID为-1时为全部点
	private String getControllerDots(Map<String, String> p) {
		Controller c = controller(p.get("LineID"), p.get("DpuID"));
		if (c == null)
			return result(-1, "");
		StringBuilder b = new StringBuilder();
		for (Dot d : dots)
			if (d.lineId.equals(c.lineId) && d.dpuId.equals(c.dpuId) && all(p.get("DotID"), d.dotId))
				b.append(item("LineID", d.lineId, "LineName", lineName(d.lineId), "DPUID", d.dpuId,
						"DPUName", c.dpuName, "DotID", d.dotId, "DotName", d.dotName, "DotType", d.dotType,
						"DotState", d.dotState, "DotByHand", d.dotByHand));
		return result(0, b.toString());
	}

	// 时间段内本人的卡及其访客卡的刷卡记录，新的在前，按页返回
	private String getVisitorTransCardLog(Map<String, String> p, Person me) {
		Date from, to;
		int page, perPage;
		try {
			from = time(p.get("StartTime"));
			to = time(p.get("EndTime"));
			page = Integer.parseInt(p.get("PageIdx"));
			perPage = Integer.parseInt(p.get("NumPerPage"));
		} catch (Exception e) {
			return result(ERR_PARAM, "");
		}
		if (page < 1 || perPage < 1)
			return result(ERR_PARAM, "");
		List<String> cards = new ArrayList<>();
		cards.add(me.cardNo);
		for (Visitor v : visitors)
			if (v.ownerId.equals(me.id))
				cards.add(v.cardNo);
		String fromText = new SimpleDateFormat(TIME).format(from), toText = new SimpleDateFormat(TIME).format(to);
		List<Event> found = new ArrayList<>();
		for (int i = events.size() - 1; i >= 0; i--) {
			Event e = events.get(i);
			if (cards.contains(e.cardNo) && e.time.compareTo(fromText) >= 0 && e.time.compareTo(toText) <= 0
					&& all(p.get("LineID"), e.lineId) && all(p.get("DpuID"), e.dpuId) && all(p.get("DotID"), e.dotId))
				found.add(e);
		}
		found.sort(Comparator.comparing((Event e) -> e.time).reversed());
		StringBuilder b = new StringBuilder();
		b.append(el("TotalPage", (found.size() + perPage - 1) / perPage)).append(el("TotalRecord", found.size()));
		for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) {
			Event e = found.get(i);
			Dot d = dot(e.lineId, e.dpuId, e.dotId);
			Controller c = controller(e.lineId, e.dpuId);
			Person holder = null;
			for (Person x : persons)
				if (x.cardNo.equals(e.cardNo))
					holder = x;
			String holderName = holder != null ? holder.name : "";
			for (Visitor v : visitors)
				if (v.cardNo.equals(e.cardNo))
					holderName = v.name;
			b.append(item("EVTime", e.time, "LineID", e.lineId, "LineName", lineName(e.lineId), "DPUID", e.dpuId,
					"DPUName", c != null ? c.dpuName : "", "DotID", e.dotId, "DotName", d != null ? d.dotName : "",
					"CardNO", e.cardNo, "PersonnalID", holder != null ? holder.id : "",
					"PersonnalCode", holder != null ? holder.code : "", "PersonnalName", holderName,
					"DeptName", holder != null ? holder.dept : "", "EVCode", e.evCode, "EVName", e.evName,
					"AddressName", d != null ? d.addressName : "", "Description", e.description));
		}
		return result(0, b.toString());
	}

	// 本人登记的访客
	private String qryVisitorList(Person me) {
		StringBuilder b = new StringBuilder();
		for (Visitor v : visitors)
			if (v.ownerId.equals(me.id))
				b.append(item("CardNo", v.cardNo, "PhoneNo", v.phoneNo, "IDCardNo", v.idCardNo, "UserName", v.name,
						"CreateTime", v.createTime, "BeginTime", v.beginTime, "EndTime", v.endTime,
						"IsLimitTimes", String.valueOf(v.isLimitTimes), "TotalTimes", String.valueOf(v.totalTimes)));
		return result(0, b.toString());
	}

	// OperateType 1 新建(返回新卡号CardNo), 2 修改, 3 删除VisitorCardNo的访客
	// -1 访客姓名已存在, -3 手机号已存在, -2 无此(本人的)访客
	private String createVisitor(Map<String, String> p, Person me) {
		String type = String.valueOf(p.get("OperateType"));
		Visitor v = null;
		if (!type.equals("1")) {
			for (Visitor x : visitors)
				if (x.cardNo.equals(p.get("VisitorCardNo")) && x.ownerId.equals(me.id))
					v = x;
			if (v == null || !(type.equals("2") || type.equals("3")))
				return result(v == null ? -2 : ERR_PARAM, "");
			if (type.equals("3")) {
				visitors.remove(v);
				return result(0, "");
			}
		}
		String name = p.get("VisitorName"), phone = p.get("VisitorPhoneNo"), idCard = p.get("VisitorIDCardNo");
		String begin, end;
		int times;
		try {
			begin = new SimpleDateFormat(TIME).format(time(p.get("StartTime")));
			end = new SimpleDateFormat(TIME).format(time(p.get("EndTime")));
			times = Integer.parseInt(p.get("TotalTimes"));
		} catch (Exception e) {
			return result(ERR_PARAM, "");
		}
		if (blank(name) || blank(phone) || blank(idCard) || !clean(name + phone + idCard))
			return result(ERR_PARAM, "");
		for (Visitor x : visitors)
			if (x != v && x.name.equals(name))
				return result(-1, "");
		for (Visitor x : visitors)
			if (x != v && x.phoneNo.equals(phone))
				return result(-3, "");
		if (v == null) {
			long max = 0;
			for (Person x : persons)
				if (!x.cardNo.isEmpty())
					max = Math.max(max, Long.parseLong(x.cardNo));
			for (Visitor x : visitors)
				max = Math.max(max, Long.parseLong(x.cardNo));
			v = new Visitor();
			v.cardNo = String.valueOf(max + 1);
			v.ownerId = me.id;
			v.createTime = new SimpleDateFormat(TIME).format(new Date());
			visitors.add(v);
		}
		v.name = name; v.phoneNo = phone; v.idCardNo = idCard; v.beginTime = begin; v.endTime = end;
		v.isLimitTimes = "true".equalsIgnoreCase(p.get("IsLimitTimes"));
		v.totalTimes = times;
		return result(0, el("CardNo", v.cardNo));
	}

	// 故障报修: -1 无此门点
	private String reportDevice(Map<String, String> p, Account user) {
		Dot d = dot(p.get("LineID"), p.get("DpuID"), p.get("DotID"));
		if (d == null)
			return result(-1, "");
		if (blank(p.get("Describe")))
			return result(ERR_PARAM, "");
		Report r = new Report();
		r.userName = user.userName; r.lineId = d.lineId; r.dpuId = d.dpuId; r.dotId = d.dotId;
		r.describe = p.get("Describe"); r.reportTime = p.get("ReportTime");
		reports.add(r);
		return result(0, "");
	}

	// ---- 查找与格式 ----
	public Account account(String userName) {
		for (Account a : accounts)
			if (a.userName.equals(userName))
				return a;
		return null;
	}

	public Account accountOf(String personId) {
		for (Account a : accounts)
			if (a.personId.equals(personId))
				return a;
		return null;
	}

	public Person person(String id) {
		for (Person x : persons)
			if (x.id.equals(id))
				return x;
		return null;
	}

	public Person personByPhone(String phone) {
		for (Person x : persons)
			if (x.phoneNo.equals(phone))
				return x;
		return null;
	}

	public Controller controller(String lineId, String dpuId) {
		for (Controller c : controllers)
			if (c.lineId.equals(lineId) && c.dpuId.equals(dpuId))
				return c;
		return null;
	}

	public Dot dot(String lineId, String dpuId, String dotId) {
		for (Dot d : dots)
			if (d.lineId.equals(lineId) && d.dpuId.equals(dpuId) && d.dotId.equals(dotId))
				return d;
		return null;
	}

	private String lineName(String lineId) {
		for (Line l : lines)
			if (l.id.equals(lineId))
				return l.name;
		return "";
	}

	// 条件为空或-1时匹配全部
	private static boolean all(String filter, String value) {
		return filter == null || filter.isEmpty() || filter.equals("-1") || filter.equals(value);
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	// 回复里不能有要转义的字符
	private static boolean clean(String s) {
		return !(s.contains("<") || s.contains("&"));
	}

	// "yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-ddTHH:mm:ss"
	private static Date time(String s) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat(TIME);
		f.setLenient(false);
		return f.parse(s.replace('T', ' '));
	}

	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String result(int errCode, String body) {
		return "<Result>" + el("ErrCode", errCode) + body + "</Result>";
	}

	private static String el(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private static String item(String... nameValue) {
		StringBuilder b = new StringBuilder("<Item>");
		for (int i = 0; i < nameValue.length; i += 2)
			b.append(el(nameValue[i], nameValue[i + 1] == null ? "" : nameValue[i + 1]));
		return b.append("</Item>").toString();
	}
}
