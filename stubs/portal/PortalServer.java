/*
 * Stand-in for the web portal (a server that cannot be had here): a small HTTPS server run as its
 * own process, plain JDK. It serves
 *   - SOAP 1.1 at /DesktopModules/RouteShootModule/RouteShootService.asmx: ValidateUserRS and
 *     AddVideoToJournal, each answering a result element with ErrType "OK" or an error text;
 *   - multipart video upload at /rspro/uv (fields un, pwd, p, md5 and the file part binaryFile),
 *     answering a new positive video id or an error text.
 * User name and password arrive hex-encoded (two hex digits per UTF-8 byte) and are checked against
 * the one account the server is started with; an upload's md5 (Base64 of the MD5 digest, as the app
 * sends it) is checked against the bytes received; AddVideoToJournal succeeds only for an id this
 * server issued.
 *
 *   java stubs/portal/PortalServer.java <port> <user> <password> <keystore.p12> <storepass>
 *
 * Port 0 takes a free port. The first line on stdout is "listening on https://localhost:<port>";
 * every request is then logged on stdout as one line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PortalServer {
    static final String SOAP_PATH = "/DesktopModules/RouteShootModule/RouteShootService.asmx";
    static final String UPLOAD_PATH = "/rspro/uv";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String BAD_LOGIN = "Invalid user name or password";

    static String user;
    static String password;
    /** Issued video ids: id -> file name and size. */
    static final Map<Integer, String> videos = new ConcurrentHashMap<>();
    static final AtomicInteger nextId = new AtomicInteger(1000);

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java PortalServer.java <port> <user> <password> <keystore.p12> <storepass>");
            System.exit(2);
        }
        user = args[1];
        password = args[2];
        char[] pass = args[4].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[3])) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(SOAP_PATH, PortalServer::soap);
        server.createContext(UPLOAD_PATH, PortalServer::upload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on https://localhost:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    /** The hex user name and password decoded and compared with the account. */
    static boolean login(String userHex, String passwordHex) {
        return user.equals(unhex(userHex)) && password.equals(unhex(passwordHex));
    }

    static String unhex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) (hi * 16 + lo);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // SOAP

    static void soap(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "POST only");
                return;
            }
            Element call;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
                Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
                call = body == null ? null : firstElement(body);
            } catch (Exception e) {
                fault(ex, "soap:Client", "Bad SOAP request: " + e.getMessage());
                return;
            }
            if (call == null) {
                fault(ex, "soap:Client", "No call in the SOAP Body");
                return;
            }
            String method = call.getLocalName();
            String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            action = action == null ? "" : action.replace("\"", "");
            if (!action.equals(ns + "/" + method)) {
                fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + action);
                return;
            }
            Map<String, String> params = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            String result;
            if (method.equals("ValidateUserRS")) {
                result = login(params.get("username"), params.get("password")) ? "OK" : BAD_LOGIN;
            } else if (method.equals("AddVideoToJournal")) {
                result = addVideoToJournal(params);
            } else {
                fault(ex, "soap:Client", "Unknown method " + method);
                return;
            }
            log(method + " " + result);
            reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                    + "<" + method + "Response xmlns=\"" + escape(ns) + "\"><" + method + "Result>"
                    + "<ErrType>" + escape(result) + "</ErrType>"
                    + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
        } finally {
            ex.close();
        }
    }

    static String addVideoToJournal(Map<String, String> params) {
        if (!login(params.get("username"), params.get("password"))) {
            return BAD_LOGIN;
        }
        int id;
        try {
            id = Integer.parseInt(params.getOrDefault("videoID", "").trim());
        } catch (NumberFormatException e) {
            return "Invalid video id: " + params.get("videoID");
        }
        String video = videos.get(id);
        if (video == null) {
            return "Unknown video id: " + id;
        }
        String kml = params.getOrDefault("KML", "");
        if (!kml.contains("<kml")) {
            return "No KML for video " + id;
        }
        log("journal " + id + " " + video + " kml=" + params.get("KMLfilename") + " summary=" + params.get("summary"));
        return "OK";
    }

    static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static void fault(HttpExchange ex, String code, String text) throws IOException {
        log("fault " + text);
        reply(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + escape(text) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Upload

    static void upload(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(ex.getRequestMethod()) || b < 0 || !type.startsWith("multipart/form-data")) {
                reply(ex, 400, "text/plain", "multipart/form-data POST expected");
                return;
            }
            String boundary = type.substring(b + "boundary=".length()).replace("\"", "").trim();
            Map<String, String> fields = new HashMap<>();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long[] size = { -1 };
            String[] fileName = { null };
            try {
                readMultipart(new Body(ex.getRequestBody()), boundary, fields, digest, size, fileName);
            } catch (IOException e) {
                log("upload broken off: " + e.getMessage());
                reply(ex, 400, "text/plain", "Broken upload: " + e.getMessage());
                return;
            }
            String answer;
            if (!login(fields.get("un"), fields.get("pwd"))) {
                answer = BAD_LOGIN;
            } else if (size[0] < 0) {
                answer = "No file received";
            } else if (size[0] == 0) {
                answer = "Empty file";
            } else if (!Base64.getEncoder().encodeToString(digest.digest()).equals(fields.get("md5"))) {
                answer = "MD5 does not match the file received";
            } else {
                int id = nextId.incrementAndGet();
                videos.put(id, fileName[0] + " (" + size[0] + " bytes)");
                answer = String.valueOf(id);
            }
            log("upload " + fileName[0] + " " + size[0] + " bytes -> " + answer);
            reply(ex, 200, "text/plain; charset=utf-8", answer);
        } catch (java.security.NoSuchAlgorithmException e) {
            reply(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    /** Unsynchronized buffered reading of the request body. */
    static class Body {
        private final InputStream in;
        private final byte[] buf = new byte[65536];
        private int pos;
        private int lim;

        Body(InputStream in) {
            this.in = in;
        }

        int read() throws IOException {
            if (pos == lim) {
                lim = in.read(buf, 0, buf.length);
                pos = 0;
                if (lim <= 0) {
                    lim = 0;
                    return -1;
                }
            }
            return buf[pos++] & 0xff;
        }
    }

    /**
     * Reads a multipart/form-data body: text parts into fields, the binaryFile part streamed into
     * the digest (its byte count into size[0], its file name into fileName[0]).
     */
    static void readMultipart(Body in, String boundary, Map<String, String> fields, MessageDigest digest,
            long[] size, String[] fileName) throws IOException {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with "--boundary" (no CRLF before it).
        String first = readLine(in);
        if (!first.equals("--" + boundary)) {
            throw new IOException("body does not start with the boundary");
        }
        int[] next = failure(delimiter);
        while (true) {
            String name = null;
            String file = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    file = attribute(line, "filename");
                }
            }
            if ("binaryFile".equals(name)) {
                OutputStream sink = new java.io.BufferedOutputStream(new DigestSink(digest), 65536);
                size[0] = copyUntil(in, delimiter, next, sink);
                sink.flush();
                fileName[0] = file;
            } else {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                copyUntil(in, delimiter, next, value);
                if (name != null) {
                    fields.put(name, value.toString(StandardCharsets.UTF_8));
                }
            }
            // After a delimiter: "--" ends the body, CRLF starts the next part.
            int c1 = in.read();
            int c2 = in.read();
            if (c1 == '-' && c2 == '-') {
                return;
            }
            if (c1 != '\r' || c2 != '\n') {
                throw new IOException("malformed multipart body");
            }
        }
    }

    static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                return piece.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    static String readLine(Body in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("unexpected end of the body");
            }
            line.write(c);
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /** KMP failure table of the delimiter. */
    static int[] failure(byte[] pattern) {
        int[] f = new int[pattern.length];
        for (int i = 1, k = 0; i < pattern.length; i++) {
            while (k > 0 && pattern[i] != pattern[k]) {
                k = f[k - 1];
            }
            if (pattern[i] == pattern[k]) {
                k++;
            }
            f[i] = k;
        }
        return f;
    }

    /**
     * Copies bytes to out up to the delimiter (consumed, not copied), through a local buffer;
     * answers the count copied.
     */
    static long copyUntil(Body in, byte[] delimiter, int[] f, OutputStream out) throws IOException {
        byte[] chunk = new byte[65536 + delimiter.length];
        int n = 0;
        long count = 0;
        int matched = 0;
        int c;
        while ((c = in.read()) >= 0) {
            while (matched > 0 && c != (delimiter[matched] & 0xff)) {
                int keep = f[matched - 1];
                System.arraycopy(delimiter, 0, chunk, n, matched - keep);
                n += matched - keep;
                matched = keep;
            }
            if (c == (delimiter[matched] & 0xff)) {
                if (++matched == delimiter.length) {
                    out.write(chunk, 0, n);
                    return count + n;
                }
            } else {
                chunk[n++] = (byte) c;
            }
            if (n >= 65536) {
                out.write(chunk, 0, n);
                count += n;
                n = 0;
            }
        }
        throw new IOException("unexpected end of the body");
    }

    static class DigestSink extends OutputStream {
        private final MessageDigest digest;

        DigestSink(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        public void write(int b) {
            digest.update((byte) b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            digest.update(b, off, len);
        }
    }
}
