/*
 * Serves two contexts on one local HttpServer backed by a cached thread pool. On the SOAP path,
 * soap() takes the operation name from the SOAPAction header without quotes or namespace and
 * flattens the call's parameters by local name. answer() then builds the result, which soap()
 * wraps as NameResponse/NameResult. The /docs/ context sends a PDF for a path of exactly two
 * parts. A Fault becomes a soap:Server fault and any other exception a soap:Client fault, both
 * with status 500. Every file lookup goes through file(), which accepts only a regular file
 * directly inside the named data subfolder.
 */
package publications;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the publications SOAP service, which cannot be had here. It answers the SOAP 1.1
 * calls the app makes at the address and namespace of the app's service settings, from the files
 * of a data folder read again on every request: users.txt (username;password;customer GUID;
 * subscribed collection IDs), catalog.xml, icons/ and docs/&lt;PartNumber&gt;/. Book views are
 * appended to traffic.log there. Sign-in is a plain password check.
 *
 * Start: java stubs/service/publications/PublicationsService.java [data folder]
 */
public class PublicationsService {
    public static final int PORT = 8731;
    public static final String PATH = "/PublicationsService.asmx";
    public static final String NAMESPACE = "http://publications.example/";
    static final String BASE = "http://127.0.0.1:" + PORT;

    private final Path data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private PublicationsService(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext(PATH, this::soap);
        server.createContext("/docs/", this::document);
        server.setExecutor(executor);
    }

    public static PublicationsService start(Path data) throws IOException {
        PublicationsService service = new PublicationsService(data);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/service/data");
        start(data);
        System.out.println("Publications service stand-in at " + BASE + PATH + " serving " + data.toAbsolutePath());
    }

    /** A SOAP refusal, answered as a fault. */
    static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    private void soap(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "");
        String name = action.startsWith(NAMESPACE) ? action.substring(NAMESPACE.length()) : action;
        int status = 200;
        String body;
        try {
            Map<String, String> values = requestValues(exchange.getRequestBody().readAllBytes());
            String result = answer(name, values);
            body = "<" + name + "Response xmlns=\"" + NAMESPACE + "\">" + (result == null ? "<" + name + "Result />"
                    : "<" + name + "Result>" + result + "</" + name + "Result>") + "</" + name + "Response>";
        } catch (Fault f) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(f.getMessage()) + "</faultstring></soap:Fault>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
        send(exchange, status, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** The request element's children, by local name. */
    private static Map<String, String> requestValues(byte[] request) throws Exception {
        Map<String, String> values = new HashMap<>();
        Element body = (Element) parse(request).getDocumentElement()
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        for (Node call = body.getFirstChild(); call != null; call = call.getNextSibling()) {
            for (Node value = call.getFirstChild(); value != null; value = value.getNextSibling()) {
                if (value.getNodeType() == Node.ELEMENT_NODE) {
                    values.put(value.getLocalName(), value.getTextContent());
                }
            }
        }
        return values;
    }

    /** The result element's content (already XML), or null for an empty result. */
    private String answer(String name, Map<String, String> in) throws Exception {
        switch (name) {
            case "LoginWithVersion":
                return escape(user(in.get("Username"), in.get("EncryptedPassword"))[2]);
            case "GetActiveSubscriptionsByCustomerIdAndManualType":
                return catalog(customer(in.get("CustomerID")), in.get("ManualType"));
            case "GetIconImage":
                return Base64.getEncoder().encodeToString(Files.readAllBytes(file("icons", in.get("Filename"))));
            case "GetDocumentURL": {
                user(in.get("Username"), in.get("EncryptedPassword"));
                String partNumber = in.get("PartNumber").replaceFirst("temp$", "");
                file("docs/" + partNumber, in.get("PDFFileName"));
                return escape(BASE + "/docs/" + partNumber + "/" + in.get("PDFFileName"));
            }
            case "LogBookViews":
                Files.writeString(data.resolve("traffic.log"), in.get("Username") + "\t" + in.get("TrafficString") + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return null;
            case "GetWebServiceURL":
                return escape(BASE + PATH + ";" + NAMESPACE);
            default:
                throw new Fault("Unknown action: " + name);
        }
    }

    /** The users.txt row of a user whose password matches. */
    private String[] user(String username, String password) throws Exception {
        for (String[] row : users()) {
            if (row[0].equals(username) && row[1].equals(password)) {
                return row;
            }
        }
        throw new Fault("Invalid username or password.");
    }

    private String[] customer(String guid) throws Exception {
        for (String[] row : users()) {
            if (row[2].equals(guid)) {
                return row;
            }
        }
        throw new Fault("Unknown customer.");
    }

    private List<String[]> users() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("users.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(";", -1));
            }
        }
        return rows;
    }

    /** The subscribed collections of the manual type, with their books, sections and support files. */
    private String catalog(String[] customer, String manualType) throws Exception {
        List<String> subscribed = List.of(customer[3].trim().split(","));
        Element collections = parse(Files.readAllBytes(data.resolve("catalog.xml"))).getDocumentElement();
        for (Node node = collections.getFirstChild(); node != null; ) {
            Node next = node.getNextSibling();
            if (node.getNodeType() != Node.ELEMENT_NODE || !subscribed.contains(((Element) node).getAttribute("CollectionID"))
                    || !((Element) node).getAttribute("CollectionType").equalsIgnoreCase(manualType)) {
                collections.removeChild(node);
            }
            node = next;
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(collections), new StreamResult(out));
        return out.toString();
    }

    /** A file directly inside the named data subfolder, or a refusal. */
    private Path file(String folder, String name) throws Fault {
        Path dir = data.resolve(folder).normalize();
        Path file = name == null ? dir : dir.resolve(name).normalize();
        if (!dir.startsWith(data.normalize()) || !dir.equals(file.getParent()) || !Files.isRegularFile(file)) {
            throw new Fault("File not found: " + name);
        }
        return file;
    }

    private void document(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/docs/".length()).split("/");
        try {
            if (parts.length != 2) {
                throw new Fault("Not found");
            }
            send(exchange, 200, "application/pdf", Files.readAllBytes(file("docs/" + parts[0], parts[1])));
        } catch (Fault f) {
            send(exchange, 404, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xml));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
