package com.ralrino.evernote;

import static org.junit.Assert.*;

import com.ralrino.stubs.EvernoteStandIn;
import com.ralrino.terminal.TerminalProcess;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The evernote command of a terminal that reaches the Evernote stand-in through its hosts file and keystore.
 */
public class EvernoteCommandTest {
    private static File notes;
    private static EvernoteStandIn standIn;
    private static TerminalProcess tp;

    @BeforeClass
    public static void start() throws Exception {
        notes = Files.createTempDirectory("notes").toFile();
        standIn = new EvernoteStandIn(notes, 80, 443);
        tp = new TerminalProcess(false, "-Djdk.net.hosts.file=" + new File("stubs/evernote/hosts").getAbsolutePath(),
                "-Djavax.net.ssl.trustStore=" + new File("stubs/evernote/keystore.jks").getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=changeit");
    }

    @AfterClass
    public static void stop() throws Exception {
        tp.close();
        standIn.stop();
        FileUtils.deleteDirectory(notes);
    }

    private static JSONObject evernote(JSONObject request) throws Exception {
        // The request JSON follows the command name and one space, the shape Processor splits.
        // await yields the JSON of the matching answer.
        tp.send("evernote " + request);
        return tp.await("[ok]: evernote");
    }

    /** Connects the account, opens the sign-in URL as curl -L would and answers the token action. */
    private static JSONObject signIn(String email) throws Exception {
        evernote(new JSONObject().put("action", "connect").put("email", email));
        HttpURLConnection signIn = (HttpURLConnection) new URL(standIn.signInUrl.replace("https://www.evernote.com",
                "http://127.0.0.1")).openConnection();
        signIn.setInstanceFollowRedirects(false);
        URL callback = new URL(signIn.getHeaderField("Location").replace("www.app-backend.example", "127.0.0.1"));
        assertEquals(200, ((HttpURLConnection) callback.openConnection()).getResponseCode());
        return evernote(new JSONObject().put("action", "token").put("email", email));
    }

    private static JSONObject upload(JSONObject account, String notebook, String... uploads) throws Exception {
        File mp3 = new File(tp.root, "Call.mp3");
        // Nine fixed bytes stand for the recording, so the stored resource can be compared byte
        // for byte.
        Files.write(mp3.toPath(), new byte[] {73, 68, 51, 4, 0, 0, 1, 2, 3});
        // upload lists which parts go into the note. The credentials are the token and store URL
        // from the sign-in answer.
        return evernote(new JSONObject().put("action", "upload").put("title", "Call with Bob").put("type", "Audio")
                .put("upload", new JSONArray(uploads)).put("comment", "Talked <b>budget</b>").put("tags", new JSONArray(Arrays.asList("calls", "bob")))
                .put("notebook", notebook).put("filePath", mp3.getPath()).put("token", account.getString("token"))
                .put("storeUrl", account.getString("storeUrl")));
    }

    @Test
    public void signInListAndUpload() throws Exception {
        assertEquals("#error.evernote.disconnected",
                evernote(new JSONObject().put("action", "token").put("email", "carol@example.com")).get("error"));
        JSONObject account = signIn("alice@example.com");
        assertEquals("alice", account.get("userName"));
        // This JSONObject constructor copies only the named keys, so the request carries the
        // credentials without the rest of the sign-in answer.
        JSONObject notebooks = evernote(new JSONObject(account, "token", "storeUrl").put("action", "get-notebooks"))
                .getJSONObject("notebooks");
        assertEquals(2, notebooks.length());
        // The sign-in answer already holds the notebooks, and get-notebooks must return the same
        // name-to-guid map.
        assertEquals(account.getJSONObject("notebooks").toMap(), notebooks.toMap());
        String guid = notebooks.getString("Calls");

        JSONObject answer = upload(account, guid, "audio", "chat");
        assertFalse(answer.toString(), answer.has("error"));
        File note = notes.listFiles()[0];
        Properties properties = new Properties();
        properties.load(new FileInputStream(new File(note, "note.properties")));
        assertEquals("Call with Bob", properties.get("title"));
        assertEquals(guid, properties.get("notebookGuid"));
        assertEquals("calls,bob", properties.get("tags"));
        String content = new String(Files.readAllBytes(new File(note, "content.enml").toPath()), "UTF-8");
        // The comment's b markup must reach the ENML content unchanged.
        assertTrue(content, content.contains("Talked <b>budget</b>"));
        byte[] mp3 = Files.readAllBytes(new File(note, "resources/Call.mp3").toPath());
        assertArrayEquals(Files.readAllBytes(new File(tp.root, "Call.mp3").toPath()), mp3);
        // The en-media element refers to the resource by the MD5 hex of its bytes, so the hash of
        // the stored file must match.
        assertTrue(content, content.contains("<en-media type=\"audio/mpeg\" hash=\"" + DigestUtils.md5Hex(mp3) + "\"/>"));
    }

    @Test
    public void refusedUploads() throws Exception {
        JSONObject account = signIn("dave@example.com");
        String guid = account.getJSONObject("notebooks").getString("Calls");
        // Asking for video alone, when only an MP3 exists, is refused as empty.
        assertEquals("#error.evernote.empty", upload(account, guid, "video").get("error"));
        assertEquals("#error.evernote.notebook", upload(account, "no-such-notebook", "audio").get("error"));
        account.put("token", "S=s1:U=99:H=unknown");
        assertEquals("#error.evernote.authorization", upload(account, guid, "audio").get("error"));
    }
}
