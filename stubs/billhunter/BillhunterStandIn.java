/*
 * STAND-IN for the Billhunter SOAP mail service (not part of the product): a plain HTTP server
 * (the JDK's com.sun.net.httpserver) at the host, port and path of the settings' billhunter.url.
 * It reads the SendMail_Now call as Axis 1.4 sends it (SOAPAction header and the parameters
 * Mail_Tos, Template_No, Project_Class, Priority, Variables, Cust_ID in the namespace
 * billhunter.soapaction), prints what it was asked to send, and answers BH-0000 when every
 * <Email> of Mail_Tos is a valid address, BH-0001 when not; anything else gets a SOAP fault.
 * Usage: java -cp ... billhunter.BillhunterStandIn [settings file]   (stop it with Ctrl-C)
 */
package billhunter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BillhunterStandIn {
	public static final String OPERATION = "SendMail_Now";
	public static final String[] PARAMETERS = {"Mail_Tos", "Template_No", "Project_Class", "Priority", "Variables", "Cust_ID"};
	static final Pattern ADDRESS = Pattern.compile("[^@\\s<>]+@[^@\\s<>.]+(\\.[^@\\s<>.]+)+");

	/** Each call it was asked: the six parameters by name, then "answer". */
	public final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
	private final String namespace;
	private final HttpServer server;

	private BillhunterStandIn(String url, String namespace) throws IOException {
		this.namespace = namespace;
		URL u = new URL(url);
		server = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 80 : u.getPort()), 0);
		server.createContext(u.getPath().isEmpty() ? "/" : u.getPath(), this::handle);
		server.start();
	}

	/** Serves SendMail_Now at url (billhunter.url) in the namespace billhunter.soapaction. */
	public static BillhunterStandIn start(String url, String namespace) throws IOException {
		return new BillhunterStandIn(url, namespace);
	}

	/** As start(url, namespace), both read from a settings file (skb_batch.properties). */
	public static BillhunterStandIn start(Path settings) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(settings)) {
			p.load(in);
		}
		return start(p.getProperty("billhunter.url"), p.getProperty("billhunter.soapaction"));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			if (!action.equals(namespace + OPERATION)) {
				throw new IllegalArgumentException("SOAPAction " + action + " is not " + namespace + OPERATION);
			}
			NodeList ops = parse(new InputSource(new ByteArrayInputStream(request))).getElementsByTagNameNS(namespace, OPERATION);
			if (ops.getLength() != 1) {
				throw new IllegalArgumentException("no " + OPERATION + " in " + namespace);
			}
			Map<String, String> call = new LinkedHashMap<>();
			for (String name : PARAMETERS) {
				NodeList values = ((Element) ops.item(0)).getElementsByTagNameNS(namespace, name);
				if (values.getLength() != 1) {
					throw new IllegalArgumentException("parameter " + name + " missing");
				}
				call.put(name, values.item(0).getTextContent());
			}
			String code = validAddresses(call.get("Mail_Tos")) ? "BH-0000" : "BH-0001";
			call.put("answer", code);
			calls.add(call);
			System.out.println("Billhunter " + OPERATION + " " + call);
			answer = "<" + OPERATION + "Response xmlns=\"" + namespace + "\"><" + OPERATION + "Result>" + code
					+ "</" + OPERATION + "Result></" + OPERATION + "Response>";
		} catch (Exception e) {
			System.out.println("Billhunter fault: " + e.getMessage());
			status = 500;
			answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getMessage()
					.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault>";
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + answer
				+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** Mail_Tos is <Mail_To><Name>..</Name><Email>..</Email></Mail_To>, one or more. */
	static boolean validAddresses(String mailTos) {
		try {
			NodeList emails = parse(new InputSource(new StringReader("<Mail_Tos>" + mailTos + "</Mail_Tos>")))
					.getElementsByTagName("Email");
			for (int i = 0; i < emails.getLength(); i++) {
				if (!ADDRESS.matcher(emails.item(i).getTextContent().trim()).matches()) {
					return false;
				}
			}
			return emails.getLength() > 0;
		} catch (Exception e) {
			return false;
		}
	}

	static Document parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
		return builder.parse(source);
	}

	public static void main(String[] args) throws IOException {
		Path settings = Paths.get(args.length > 0 ? args[0] : "/Users/example/Env/skb/skb_batch.properties");
		start(settings);
		System.out.println("Billhunter stand-in serving " + OPERATION + " (settings " + settings + ")");
	}
}
