// Stands in for Evernote's service (its OAuth sign-in, UserStore and NoteStore) and for the app's backend (which
// keeps each user's Evernote token), neither of which can be reached here.
package com.ralrino.stubs;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Accounting;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TList;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Stand-in server for Evernote's service and the app's backend, on 127.0.0.1: HTTP on port 80 and HTTPS on
 * port 443 by default, the HTTPS one with stubs/evernote/keystore.jks (password "changeit", a self-signed
 * certificate for www.evernote.com and evernote.com). Started from the repository root:
 * <pre>java -cp target/classes:$(cat target/classpath.txt) com.ralrino.stubs.EvernoteStandIn [notes folder] [http port] [https port]</pre>
 * Both ports serve: GET / (200); GET /oauth?oauth_callback=URL&amp;oauth_signature=S (a temporary token, whose
 * sign-in URL it prints, where S is the PLAINTEXT signature: the consumer secret the terminal names and "&amp;");
 * GET /OAuth.action?oauth_token=T (authorizes at once: redirects to the callback with a verifier);
 * GET /app/evernote/token/add/EMAIL?oauth_token=T&amp;oauth_verifier=V (stores a new access token for EMAIL);
 * GET /app/evernote/token/get/EMAIL ({"token", "storeUrl"} or {}); POST /edam/user (UserStore: getUser) and
 * POST /shard/s1/notestore (NoteStore: listNotebooks, createNote), Thrift binary. Each note created is written
 * to notes folder/GUID: note.properties (title, notebookGuid, tags), content.enml and resources/FILE NAME.
 */
public class EvernoteStandIn {
    private static final String KEYSTORE = "stubs/evernote/keystore.jks";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String NOTE_STORE_PATH = "/shard/s1/notestore";
    /**
     * Evernote's request-token endpoint checks the consumer key and also accepts HMAC-SHA1
     * signatures. This stub ignores the key and accepts only this exact PLAINTEXT value.
     */
    private static final String SIGNATURE = "YOUR_EVERNOTE_CONSUMER_SECRET&";
    /** The sign-in URL (OAuth.action) of the last temporary token handed out, the one a browser would open. */
    public volatile String signInUrl;
    private final File notes;
    private final HttpServer http;
    private final HttpsServer https;
    /**
     * Every user sees these same two notebooks, given new GUIDs on each start. In Evernote, each
     * account has its own notebooks.
     */
    private final List<Notebook> notebooks = Arrays.asList(notebook("First Notebook"), notebook("Calls"));
    private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    private final Map<String, String> emails = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final AtomicInteger users = new AtomicInteger();

    public EvernoteStandIn(File notes, int httpPort, int httpsPort) throws Exception {
        this.notes = notes;
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", this::handle);
            server.start();
        }
        System.out.println("Evernote stand-in on 127.0.0.1:" + httpPort + " (HTTP) and :" + httpsPort
                + " (HTTPS), notes in " + notes.getAbsolutePath());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static Notebook notebook(String name) {
        Notebook notebook = new Notebook();
        notebook.setGuid(UUID.randomUUID().toString());
        notebook.setName(name);
        return notebook;
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.put(equals < 0 ? pair : pair.substring(0, equals),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            String token = query.get("oauth_token");
            if (path.equals("/edam/user") || path.equals(NOTE_STORE_PATH)) {
                send(exchange, 200, "application/x-thrift", call(exchange.getRequestBody().readAllBytes()));
            } else if (path.equals("/oauth") && query.containsKey("oauth_callback")
                    && SIGNATURE.equals(query.get("oauth_signature"))) {
                token = "temporary-" + UUID.randomUUID();
                callbacks.put(token, query.get("oauth_callback"));
                signInUrl = "https://www.evernote.com/OAuth.action?oauth_token=" + token;
                System.out.println("Sign in: " + signInUrl);
                // The temporary token secret is left empty here, whereas OAuth 1.0a, which
                // Evernote follows, issues one with every temporary token.
                send(exchange, 200, "text/plain", "oauth_token=" + token
                        + "&oauth_token_secret=&oauth_callback_confirmed=true");
            } else if (path.equals("/OAuth.action") && token != null && callbacks.containsKey(token)) {
                String verifier = UUID.randomUUID().toString();
                verifiers.put(token, verifier);
                String callback = callbacks.remove(token);
                exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + verifier);
                send(exchange, 302, "text/plain", "");
            } else if (path.startsWith("/app/evernote/token/add/") && token != null
                    && query.get("oauth_verifier") != null && query.get("oauth_verifier").equals(verifiers.remove(token))) {
                String email = path.substring("/app/evernote/token/add/".length());
                String accessToken = "S=s1:U=" + users.incrementAndGet() + ":H=" + UUID.randomUUID().toString().replace("-", "");
                emails.put(accessToken, email);
                tokens.put(email, accessToken);
                System.out.println("Evernote connected for " + email);
                send(exchange, 200, "text/plain", "Evernote is connected for " + email);
            } else if (path.startsWith("/app/evernote/token/get/")) {
                String email = path.substring("/app/evernote/token/get/".length());
                JSONObject answer = new JSONObject();
                if (tokens.containsKey(email)) {
                    answer.put("token", tokens.get(email)).put("storeUrl", "https://www.evernote.com" + NOTE_STORE_PATH);
                }
                send(exchange, 200, "application/json", answer.toString());
            } else {
                send(exchange, path.equals("/") ? 200 : 404, "text/plain", path.equals("/") ? "Evernote stand-in" : "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers one Thrift call: its arguments are the token (field 1) and, for createNote, the note (field 2);
     * its result is the success (field 0), EDAMUserException (1) or EDAMNotFoundException (3).
     */
    private byte[] call(byte[] request) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TBinaryProtocol protocol = new TBinaryProtocol(new TTransport() {
            public boolean isOpen() {
                return true;
            }

            public void open() {
            }

            public void close() {
            }

            public int read(byte[] buffer, int offset, int length) {
                return in.read(buffer, offset, length);
            }

            public void write(byte[] buffer, int offset, int length) {
                out.write(buffer, offset, length);
            }
        });
        TMessage message = protocol.readMessageBegin();
        String token = null;
        Note note = null;
        protocol.readStructBegin();
        for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
            if (field.id == 1 && field.type == TType.STRING) {
                token = protocol.readString();
            } else if (field.id == 2 && field.type == TType.STRUCT) {
                note = new Note();
                note.read(protocol);
            } else {
                TProtocolUtil.skip(protocol, field.type);
            }
        }

        short id = 0;
        Object result;
        try {
            if (token == null || !emails.containsKey(token)) {
                EDAMUserException refused = new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
                refused.setParameter("authenticationToken");
                throw refused;
            } else if (message.name.equals("getUser")) {
                result = user(token);
            } else if (message.name.equals("listNotebooks")) {
                result = notebooks;
            } else if (message.name.equals("createNote") && note != null) {
                result = create(note);
            } else {
                // Any other method throws here and ends as an HTTP 500 from handle. A Thrift
                // server instead answers an unknown method with a TApplicationException reply.
                throw new IllegalArgumentException("Not served: " + message.name);
            }
        } catch (EDAMUserException e) {
            id = 1;
            result = e;
        } catch (EDAMNotFoundException e) {
            id = 3;
            result = e;
        }

        protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
        protocol.writeStructBegin(new TStruct(message.name + "_result"));
        if (result instanceof List) {
            protocol.writeFieldBegin(new TField("success", TType.LIST, id));
            protocol.writeListBegin(new TList(TType.STRUCT, notebooks.size()));
            for (Notebook notebook : notebooks) {
                notebook.write(protocol);
            }
            protocol.writeListEnd();
        } else {
            protocol.writeFieldBegin(new TField("", TType.STRUCT, id));
            ((TBase<?>) result).write(protocol);
        }
        protocol.writeFieldEnd();
        protocol.writeFieldStop();
        protocol.writeStructEnd();
        protocol.writeMessageEnd();
        return out.toByteArray();
    }

    private User user(String token) {
        String email = emails.get(token);
        User user = new User();
        user.setId(Integer.parseInt(token.split("[=:]")[3]));
        user.setUsername(email.replaceAll("@.*", "").toLowerCase());
        user.setEmail(email);
        Accounting accounting = new Accounting();
        // Every user gets a fixed 60 MB upload limit, unlike Evernote, where the limit depends on
        // the account.
        accounting.setUploadLimit(60L * 1024 * 1024);
        user.setAccounting(accounting);
        return user;
    }

    /**
     * Keeps the note in its notebook (the first when none is named): writes it under the notes folder.
     */
    private Note create(Note note) throws Exception {
        String notebook = note.isSetNotebookGuid() ? note.getNotebookGuid() : notebooks.get(0).getGuid();
        if (notebooks.stream().noneMatch(known -> known.getGuid().equals(notebook))) {
            EDAMNotFoundException unknown = new EDAMNotFoundException();
            unknown.setIdentifier("Note.notebookGuid");
            unknown.setKey(notebook);
            throw unknown;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Only well-formedness is checked, without loading the DTD. Evernote validates note
            // content against the ENML DTD and rejects elements and attributes it does not allow.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newDocumentBuilder().parse(new InputSource(new StringReader(note.getContent())));
        } catch (Exception e) {
            EDAMUserException invalid = new EDAMUserException(EDAMErrorCode.ENML_VALIDATION);
            invalid.setParameter("Note.content");
            throw invalid;
        }

        note.setGuid(UUID.randomUUID().toString());
        note.setNotebookGuid(notebook);
        File folder = new File(notes, note.getGuid());
        File resources = new File(folder, "resources");
        resources.mkdirs();
        Properties properties = new Properties();
        properties.setProperty("title", String.valueOf(note.getTitle()));
        properties.setProperty("notebookGuid", notebook);
        properties.setProperty("tags", note.isSetTagNames() ? String.join(",", note.getTagNames()) : "");
        try (OutputStream out = new FileOutputStream(new File(folder, "note.properties"))) {
            properties.store(out, "Evernote stand-in note");
        }
        Files.write(new File(folder, "content.enml").toPath(), note.getContent().getBytes(StandardCharsets.UTF_8));
        for (Resource resource : note.isSetResources() ? note.getResources() : Arrays.<Resource>asList()) {
            byte[] body = resource.getData().getBody();
            resource.setGuid(UUID.randomUUID().toString());
            resource.setNoteGuid(note.getGuid());
            resource.getData().setBodyHash(MessageDigest.getInstance("MD5").digest(body));
            Files.write(new File(resources, resource.isSetAttributes() && resource.getAttributes().isSetFileName()
                    ? resource.getAttributes().getFileName() : resource.getGuid()).toPath(), body);
            resource.getData().setBody(null);
        }
        System.out.println("Note written: " + folder.getAbsolutePath());
        note.setContent(null);
        return note;
    }

    public static void main(String[] args) throws Exception {
        new EvernoteStandIn(new File(args.length > 0 ? args[0] : "target/evernote-notes"),
                args.length > 1 ? Integer.parseInt(args[1]) : 80, args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }
}
