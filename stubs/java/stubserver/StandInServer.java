/*
 * Runs each request through handle, which reads the whole body and then, holding the server's
 * lock, lets route pick the answer by path, so the in-memory store is used by one request at a
 * time. start loads the books first, then adds the active reader account owning all of them, and
 * only then starts the listener. Other accounts from addUser own only the first book by code, and
 * those registered over SOAP stay inactive until aActivateUser. A latch from holdArchives goes on
 * each later archive reply, and handle then sends half the body and waits up to ten seconds for
 * it.
 */
package stubserver;

import com.prilano.configs.myConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A stand-in, on 127.0.0.1, for every outside server the app talks to: the web config, the DRM
 * (the JSON account and book API), the SOAP service, the book archive and page downloads, and the
 * store, library and club web pages. All of them answer from one in-memory store of users,
 * sessions and books. The books are read from stubs/books/<code>/ (pages.xml, section files,
 * media, and book.properties with the name, category and description kept by this server only);
 * the system property "standin.books" names another folder. Page images, minis and covers are
 * generated solid colour PNGs.
 */
public class StandInServer {
	public static final String USER_NAME = "reader", USER_MAIL = "reader@example.com",
			USER_PASS = "secret";

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final int[] COLOURS = { 0xE57373, 0x64B5F6, 0x81C784, 0xFFD54F, 0xBA68C8,
			0x4DB6AC, 0xFF8A65, 0x90A4AE };

	private static class User {
		String uid, name, mail, pass;
		boolean active;
		long created, login;
		List<String> books = new ArrayList<String>();
	}

	private static class Page {
		int num;
		String fdata, fmini;
	}

	private static class Book {
		String code, name, category, description;
		File dir;
		int colour;
		List<Page> pages = new ArrayList<Page>();
	}

	private static class Reply {
		int code;
		String type;
		byte[] body;
		/** When set, the first half of the body goes out, the rest once this is counted down. */
		CountDownLatch hold;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** Users by uid, sessions (session id to uid), books by code. */
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Book> books = new TreeMap<String, Book>();
	private int nextUid = 1;

	private HttpServer server;
	private ExecutorService executor;
	private CountDownLatch archiveHold;

	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer();
		s.loadBooks(new File(System.getProperty("standin.books", "stubs/books")));
		User reader = s.addUser(USER_NAME, USER_MAIL, USER_PASS, true);
		reader.books = new ArrayList<String>(s.books.keySet());

		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.server.createContext("/", s::handle);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the app's settings at this server. */
	public void pointAppAt() {
		myConfig.urlWebConfig = baseUrl() + "/config/getwebconfig";
		myConfig.urlSoapService = baseUrl() + "/soap";
		myConfig.urlStore = baseUrl() + "/store";
		myConfig.urlMyLibrary = baseUrl() + "/library";
		myConfig.urlEBookClud = baseUrl() + "/club";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server at " + s.baseUrl());
	}

	/**
	 * Until the returned latch is counted down, book archives send only their first half, so a
	 * test can act while a download is under way.
	 */
	public synchronized CountDownLatch holdArchives() {
		archiveHold = new CountDownLatch(1);
		return archiveHold;
	}

	// ---- read-only views of the store, for tests

	public synchronized boolean hasSession(String sessid) {
		return sessions.containsKey(sessid);
	}

	/** A user by uid, name or mail. */
	public synchronized boolean hasUser(String nameOrMail) {
		return find(nameOrMail) != null;
	}

	public synchronized boolean isActive(String nameOrMail) {
		User u = find(nameOrMail);
		return u != null && u.active;
	}

	public synchronized List<String> booksOf(String nameOrMail) {
		User u = find(nameOrMail);
		return u == null ? new ArrayList<String>() : new ArrayList<String>(u.books);
	}

	// ---- the store

	private void loadBooks(File dir) throws IOException {
		File[] dirs = dir.listFiles();
		if (dirs == null) {
			throw new IOException("No book folder at " + dir.getAbsolutePath());
		}
		Arrays.sort(dirs);
		for (File d : dirs) {
			File pagesXml = new File(d, "pages.xml");
			if (!pagesXml.isFile()) {
				continue;
			}
			Properties props = new Properties();
			InputStream in = new FileInputStream(new File(d, "book.properties"));
			try {
				props.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
			Book b = new Book();
			b.code = d.getName();
			b.dir = d;
			b.name = props.getProperty("name", b.code);
			b.category = props.getProperty("category", "");
			b.description = props.getProperty("description", "");
			b.colour = COLOURS[(books.size() + 4) % COLOURS.length];
			try {
				NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(pagesXml).getElementsByTagName("Table2");
				for (int i = 0; i < tables.getLength(); i++) {
					Element t = (Element) tables.item(i);
					Page p = new Page();
					p.num = Integer.parseInt(t.getElementsByTagName("fpage").item(0).getTextContent().trim());
					p.fdata = t.getElementsByTagName("fdata").item(0).getTextContent().trim();
					p.fmini = t.getElementsByTagName("fmini").item(0).getTextContent().trim();
					b.pages.add(p);
				}
			} catch (Exception e) {
				throw new IOException("Bad " + pagesXml + ": " + e, e);
			}
			books.put(b.code, b);
		}
	}

	/** A new account; it owns the first book. */
	private User addUser(String name, String mail, String pass, boolean active) {
		User u = new User();
		u.uid = String.valueOf(nextUid++);
		u.name = name;
		u.mail = mail;
		u.pass = pass;
		u.active = active;
		u.created = System.currentTimeMillis() / 1000;
		if (!books.isEmpty()) {
			u.books.add(books.keySet().iterator().next());
		}
		users.put(u.uid, u);
		return u;
	}

	/** A user by uid, name or mail. */
	private User find(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}
		if (users.containsKey(key)) {
			return users.get(key);
		}
		for (User u : users.values()) {
			if (u.name.equals(key) || u.mail.equalsIgnoreCase(key)) {
				return u;
			}
		}
		return null;
	}

	private User findByName(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private User findByMail(String mail) {
		for (User u : users.values()) {
			if (!u.mail.isEmpty() && u.mail.equalsIgnoreCase(mail)) {
				return u;
			}
		}
		return null;
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			URI uri = exchange.getRequestURI();
			synchronized (this) {
				reply = route(uri.getRawPath(), uri.getRawQuery(),
						exchange.getRequestHeaders().getFirst("SOAPAction"), body);
			}
		} catch (Exception e) {
			reply = text(500, e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			int sent = 0;
			if (reply.hold != null) {
				sent = reply.body.length / 2;
				out.write(reply.body, 0, sent);
				out.flush();
				try {
					reply.hold.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(reply.body, sent, reply.body.length - sent);
		}
		exchange.close();
	}

	private Reply route(String path, String query, String soapAction, byte[] body) throws Exception {
		if (path.equals("/config/getwebconfig")) {
			return webConfig();
		} else if (path.startsWith("/drm/")) {
			return drm(path.substring("/drm/".length()) + (query == null ? "" : "?" + query), body);
		} else if (path.equals("/soap")) {
			return soap(soapAction, body);
		} else if (path.equals("/download/attach")) {
			return attach(params(query));
		} else if (path.equals("/download/book")) {
			return bookFile(params(query));
		} else if (path.startsWith("/store/user/register")) {
			return html("Register", "<p>Fill in the register form in the app.</p>");
		} else if (path.startsWith("/store")) {
			return html("Store", bookList());
		} else if (path.startsWith("/library")) {
			return html("My library", bookList());
		} else if (path.startsWith("/club")) {
			return html("E-book club", bookList());
		}
		return text(404, "Not found: " + path);
	}

	private Reply webConfig() throws Exception {
		JSONObject json = new JSONObject();
		json.put("result", "true");
		json.put("control_revision", "1");
		json.put("drm_url", baseUrl() + "/drm/");
		json.put("url_mobile_store", baseUrl() + "/store");
		json.put("url_mobile_mylibrary", baseUrl() + "/library");
		json.put("url_download_book", baseUrl() + "/download/book");
		json.put("url_attach_file", baseUrl() + "/download/attach");
		return json(200, json.toString());
	}

	// ---- the JSON API under /drm/

	/**
	 * rest is what follows "/drm/": the endpoint name up to the first '?' or '&', then key=value
	 * pairs (the app writes some with '&' and no '?').
	 */
	private Reply drm(String rest, byte[] body) throws Exception {
		int cut = rest.length();
		if (rest.indexOf('?') >= 0) {
			cut = rest.indexOf('?');
		}
		if (rest.indexOf('&') >= 0 && rest.indexOf('&') < cut) {
			cut = rest.indexOf('&');
		}
		String name = rest.substring(0, cut);
		Map<String, String> p = params(cut < rest.length() ? rest.substring(cut + 1) : null);
		JSONObject in = body.length > 0 ? new JSONObject(new String(body, "UTF-8")) : new JSONObject();

		if (name.isEmpty()) {
			return json(200, new JSONObject().put("result", "true").toString());

		} else if (name.equals("user/login")) {
			User u = find(in.optString("username"));
			if (u == null || !u.pass.equals(in.optString("password"))) {
				return jsonMessage("Wrong username or password.");
			}
			if (!u.active) {
				return jsonMessage("The username " + u.name + " has not been activated or is blocked.");
			}
			return json(200, login(u).toString());

		} else if (name.equals("annonymous_register")) {
			User u = findByName(p.get("name"));
			if (u != null && !u.pass.equals(p.get("pass"))) {
				return jsonMessage("The name " + p.get("name") + " is already taken.");
			}
			if (u == null) {
				if (findByMail(p.get("mail")) != null) {
					return jsonMessage("The e-mail address " + p.get("mail") + " is already taken.");
				}
				u = addUser(p.get("name"), p.get("mail"), p.get("pass"), true);
			}
			return json(200, new JSONObject().put("output", login(u)).toString());

		} else if (name.equals("user/register")) {
			JSONObject errors = new JSONObject();
			if (findByName(in.optString("name")) != null) {
				errors.put("name", "The name <b>" + in.optString("name") + "</b> is already taken.");
			}
			if (findByMail(in.optString("mail")) != null) {
				errors.put("mail", "The e-mail address <b>" + in.optString("mail") + "</b> is already taken.");
			}
			if (errors.length() > 0) {
				return json(200, new JSONObject().put("form_errors", errors).toString());
			}
			User u = addUser(in.optString("name"), in.optString("mail"), in.optString("pass"), true);
			return json(200, new JSONObject().put("uid", u.uid).toString());

		} else if (name.equals("ddebook_logout")) {
			if (sessions.remove(p.get("session_id")) == null) {
				return json(200, new JSONObject().put("result", "false").put("message", "Unknown session").toString());
			}
			return json(200, new JSONObject().put("result", "true").toString());

		} else if (name.equals("user/password_reset")) {
			if (find(in.optString("email")) == null) {
				return jsonMessage("Sorry, " + in.optString("email")
						+ " is not recognized as a user name or an e-mail address.");
			}
			return json(200, "[true]");

		} else if (name.equals("get_mybook") || name.equals("get_mybook.json")) {
			User u = find(p.get("uid"));
			if (u == null) {
				return json(200, new JSONObject().put("result", "false").put("message", "Unknown user").toString());
			}
			JSONArray output = new JSONArray();
			for (String code : u.books) {
				Book b = books.get(code);
				output.put(new JSONObject().put("data", new JSONObject()
						.put("field_fmedia_value", b.code).put("category_name", b.name)));
			}
			return json(200, new JSONObject().put("result", "true").put("output", output).toString());

		} else if (name.equals("build_url")) {
			if (find(in.optString("uid")) == null) {
				return json(200, new JSONObject().put("result", "false").put("message", "Unknown user").toString());
			}
			return json(200, new JSONObject().put("result", "true").put("url", baseUrl() + "/store").toString());
		}
		return json(404, new JSONObject().put("result", "false").put("message", "Unknown service " + name).toString());
	}

	/** Opens a session for the user: the fields the app stores. */
	private JSONObject login(User u) throws Exception {
		String sessid = random();
		sessions.put(sessid, u.uid);
		u.login = System.currentTimeMillis() / 1000;
		JSONObject user = new JSONObject();
		user.put("uid", u.uid);
		user.put("name", u.name);
		user.put("mail", u.mail);
		user.put("status", u.active ? "1" : "0");
		user.put("theme", "");
		user.put("data", "");
		user.put("access", String.valueOf(u.login));
		user.put("picture", "");
		user.put("timezone", "UTC");
		user.put("created", String.valueOf(u.created));
		user.put("login", String.valueOf(u.login));
		user.put("language", "en");
		JSONObject json = new JSONObject();
		json.put("sessid", sessid);
		json.put("token", random());
		json.put("session_name", "SESS" + server.getAddress().getPort());
		json.put("user", user);
		return json;
	}

	// ---- SOAP

	/** The method is the first element of Body; its children are the parameters. */
	private Reply soap(String soapAction, byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		Element call = firstChild((Element) doc.getElementsByTagNameNS("*", "Body").item(0));
		if (call == null) {
			return soapFault("No method in the SOAP body (SOAPAction " + soapAction + ")");
		}
		String method = call.getLocalName();
		String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
		Map<String, String> p = new HashMap<String, String>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				p.put(n.getLocalName(), n.getTextContent());
			}
		}

		String result;
		if (method.equals("aUserLogin")) {
			User u = find(p.get("pUser"));
			if (u == null || !u.pass.equals(p.get("pPassword"))) {
				result = resultTable("login", "0", "Wrong username or password.");
			} else if (!u.active) {
				result = resultTable("login", "0", "The account " + u.name + " is not activated.");
			} else {
				result = resultTable("login", "1", "Welcome " + u.name);
			}
		} else if (method.equals("aUserLogout")) {
			User u = find(p.get("pUser"));
			if (u != null) {
				sessions.values().removeIf(uid -> uid.equals(u.uid));
			}
			result = resultTable("logout", u == null ? "0" : "1", u == null ? "Unknown user " + p.get("pUser") : "");
		} else if (method.equals("aRegisterUserOps")) {
			if (findByName(p.get("pUser")) != null) {
				result = resultTable("registerUser", "0", "The name " + p.get("pUser") + " is already taken.");
			} else {
				String mail = p.get("pEmail") == null ? "" : p.get("pEmail");
				addUser(p.get("pUser"), mail, p.get("pPassword"), false);
				result = resultTable("registerUser", "1", "The account " + p.get("pUser") + " is registered.");
			}
		} else if (method.equals("aActivateUser")) {
			User u = find(p.get("pUser"));
			if (u == null) {
				result = resultTable("activateUser", "0", "Unknown user " + p.get("pUser"));
			} else {
				u.active = true;
				result = resultTable("activateUser", "1", "The account " + u.name + " is active.");
			}
		} else if (method.equals("aGetMyBooks")) {
			result = myBooks(find(p.get("pUser")), p.get("pUser"), p.get("pDdcode"));
		} else {
			return soapFault("Unknown method " + method + " (SOAPAction " + soapAction + ")");
		}

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
				+ "\"><soap:Body><" + method + "Response xmlns=\"" + escape(ns) + "\"><" + method + "Result>"
				+ escape(result) + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
		return new Reply(200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
	}

	private Reply soapFault(String message) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_ENV
				+ "\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode>" + tag("faultstring", message)
				+ "</soap:Fault></soap:Body></soap:Envelope>";
		return new Reply(500, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
	}

	private static String resultTable(String table, String result, String message) {
		return "<NewDataSet><" + table + ">" + tag("fResult", result) + tag("fMessage", message) + "</"
				+ table + "></NewDataSet>";
	}

	/** The aGetMyBooks answer: response, ebookqty, then one ebooks element per book. */
	private String myBooks(User u, String pUser, String pDdcode) {
		StringBuilder x = new StringBuilder("<NewDataSet><response>");
		x.append(tag("found", u == null ? "0" : "1"));
		x.append(tag("fMessage", u == null ? "Unknown user " + pUser : ""));
		x.append(tag("fDdcode", pDdcode)).append("</response>");
		x.append("<ebookqty>").append(tag("fqty", String.valueOf(u == null ? 0 : u.books.size()))).append("</ebookqty>");
		if (u != null) {
			for (String code : u.books) {
				Book b = books.get(code);
				String book = baseUrl() + "/download/book?pBook=" + b.code + "&pBookPage=";
				x.append("<ebooks>");
				x.append(tag("FBOOKCODE", b.code)).append(tag("FNAME", b.name)).append(tag("FEMAIL", u.mail));
				x.append(tag("FCATEGORY", b.category)).append(tag("FSHORT_DESCRIPTION", b.description));
				x.append(tag("Fcover", book + "tconfig.fcover")).append(tag("Fsidecover", book + "tconfig.fsidecover"));
				x.append(tag("FdownloadUrl", baseUrl() + "/download/attach?pBook=" + b.code));
				x.append(tag("Flincen", ""));
				x.append("</ebooks>");
			}
		}
		return x.append("</NewDataSet>").toString();
	}

	// ---- downloads

	/** The book archive: a flat zip of the book's files (not this server's book.properties). */
	private Reply attach(Map<String, String> p) throws Exception {
		Book b = books.get(p.get("pBook"));
		if (b == null) {
			return text(404, "Unknown book " + p.get("pBook"));
		}
		File[] files = b.dir.listFiles();
		Arrays.sort(files);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
		for (File f : files) {
			if (f.isFile() && !f.getName().equals("book.properties")) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		Reply reply = new Reply(200, "application/zip", bytes.toByteArray());
		reply.hold = archiveHold;
		return reply;
	}

	/** A cover, pages.xml, a page (an encrypted zip) or a page's mini. */
	private Reply bookFile(Map<String, String> p) throws Exception {
		Book b = books.get(p.get("pBook"));
		String name = p.get("pBookPage");
		if (b == null || name == null) {
			return text(404, "Unknown book " + p.get("pBook"));
		}
		if (name.equals("tconfig.fcover")) {
			return new Reply(200, "image/png", png(60, 80, b.colour));
		} else if (name.equals("tconfig.fsidecover")) {
			return new Reply(200, "image/png", png(15, 80, b.colour));
		} else if (name.equals("pages.xml")) {
			return new Reply(200, "text/xml", Files.readAllBytes(new File(b.dir, "pages.xml").toPath()));
		}
		for (Page page : b.pages) {
			int colour = COLOURS[(page.num - 1) % COLOURS.length];
			if (name.equals(page.fdata)) {
				return new Reply(200, "application/zip",
						encryptedPage(b.code, page.num, png(240, 320, colour), p.get("pUser"), p.get("pDevice")));
			} else if (name.equals(page.fmini)) {
				return new Reply(200, "image/png", png(30, 40, colour));
			}
		}
		return text(404, "Unknown page " + name + " of book " + b.code);
	}

	/**
	 * A zip with one entry, page<n>.png, encrypted (standard zip encryption) with the password the
	 * app's Loader builds: entry name "." book "@" device "." user ".OPS".
	 */
	private static byte[] encryptedPage(String book, int num, byte[] image, String user, String device)
			throws Exception {
		String entry = "page" + num + ".png";
		ZipParameters parameters = new ZipParameters();
		parameters.setSourceExternalStream(true);
		parameters.setFileNameInZip(entry);
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword(entry + "." + book + "@" + device + "." + user + ".OPS");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(null, parameters);
		zip.write(image);
		zip.closeEntry();
		zip.finish();
		zip.close();
		return bytes.toByteArray();
	}

	/** A solid colour RGB PNG. */
	private static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < height; y++) {
			deflater.write(row);
		}
		deflater.close();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		pngChunk(out, "IHDR", header.toByteArray());
		pngChunk(out, "IDAT", pixels.toByteArray());
		pngChunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void pngChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// ---- small helpers

	private String bookList() {
		StringBuilder list = new StringBuilder("<ul>");
		for (Book b : books.values()) {
			list.append("<li>").append(escape(b.name)).append(" (").append(escape(b.category)).append(")</li>");
		}
		return list.append("</ul>").toString();
	}

	private static Reply html(String title, String content) throws IOException {
		String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content
				+ "</body></html>";
		return new Reply(200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
	}

	private static Reply json(int code, String json) throws IOException {
		return new Reply(code, "application/json", json.getBytes("UTF-8"));
	}

	/** The DRM's way of refusing: a JSON array holding the message. */
	private static Reply jsonMessage(String message) throws IOException {
		return json(200, new JSONArray().put(message).toString());
	}

	private static Reply text(int code, String text) {
		try {
			return new Reply(code, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				p.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return p;
	}

	private static Element firstChild(Element parent) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String random() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
