/*
 * Stand-in for the description-status (report status) HTTP service, which cannot be had.
 * Written from the project's caller (003 DescriptionStatusQuerySource): it answers the GET
 * requests that class sends with the descriptions it was given for the asked studies, in the XML
 * form that class parses. It keeps no other state and knows nothing but what it is given.
 */
package standin.descriptionstatus;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Request: {@code GET <path>?filtr=badanie:<pattern> <id> <id> ...&detale=<name>&detale=<name>...}
 * (form-encoded). The ids are study instance UIDs, written without dots; the service matches them
 * against its studies with the dots left out.
 * <p>
 * Answer: {@code <lista>} with one {@code <wk>} per description of each asked study that it knows
 * (studies in the order asked), each holding {@code pk, idZ, db, dt, st} and one {@code <dl>} per
 * requested detail, in the order of the {@code detale} parameters: {@code badanie} is the study id
 * as asked, any other name the description's detail of that name (empty when it has none).
 */
public class DescriptionStatusService implements AutoCloseable {

	/** One description (report) of a study. */
	public static final class Description {
		final String pk, idZ, date, time, status;
		final Map<String, String> details = new LinkedHashMap<String, String>();

		public Description(String pk, String idZ, String date, String time, String status) {
			this.pk = pk;
			this.idZ = idZ;
			this.date = date;
			this.time = time;
			this.status = status;
		}

		/** The value answered for {@code detale=restParamName}. */
		public Description detail(String restParamName, String value) {
			details.put(restParamName, value);
			return this;
		}
	}

	private final HttpServer server;
	private final String path;
	private final Map<String, List<Description>> studies = new ConcurrentHashMap<String, List<Description>>();

	/** Starts on loopback at port (0: a free one), answering under path (e.g. "/status"). */
	public DescriptionStatusService(int port, String path) throws IOException {
		this.path = path;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void add(String studyInstanceUid, Description description) {
		studies.computeIfAbsent(key(studyInstanceUid), k -> new CopyOnWriteArrayList<Description>()).add(description);
	}

	private static String key(String studyId) {
		return studyId.replace(".", "");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String filter = null;
		List<String> details = new ArrayList<String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			int eq = param.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? param : param.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8);
			if (name.equals("filtr")) {
				filter = value;
			} else if (name.equals("detale")) {
				details.add(value);
			}
		}
		String[] tokens = filter == null ? new String[0] : filter.trim().split("\\s+");
		if (!"GET".equals(exchange.getRequestMethod()) || tokens.length == 0 || !tokens[0].startsWith("badanie:")) {
			answer(exchange, 400, "<blad>only GET with filtr=badanie:... is served</blad>");
			return;
		}
		StringBuilder xml = new StringBuilder("<lista>");
		for (int i = 1; i < tokens.length; i++) {
			for (Description d : studies.getOrDefault(key(tokens[i]), new ArrayList<Description>())) {
				xml.append("<wk>");
				element(xml, "pk", d.pk);
				element(xml, "idZ", d.idZ);
				element(xml, "db", d.date);
				element(xml, "dt", d.time);
				element(xml, "st", d.status);
				for (String detail : details) {
					element(xml, "dl", detail.equals("badanie") ? tokens[i] : d.details.getOrDefault(detail, ""));
				}
				xml.append("</wk>");
			}
		}
		answer(exchange, 200, xml.append("</lista>").toString());
	}

	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>');
		if (value != null) {
			xml.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		xml.append("</").append(name).append('>');
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
