/*
 * Central store of application settings. A properties file is read from the classpath when the
 * class is first used, and the rest are fixed strings, date formats and URIs. Some URLs are fully
 * built at load time with MessageFormat, while others keep {0}-style placeholders that callers
 * fill later with another MessageFormat pass. Static initializers run top to bottom, so the
 * properties block must stay above APP_NAME and APP_VERSION, which read through get.
 */
package com.ralrino;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.log4j.Level;

public class Constant {
    /**
     * Public and mutable. get reads it on every call, but APP_NAME and APP_VERSION copy their
     * values only once, at class load.
     */
    public final static Properties properties = new Properties();

    static {
        try {
            // The name is resolved relative to this class's package, so the file must sit in a
            // resources folder beside Constant on the classpath.
            properties.load(Constant.class.getResourceAsStream("resources/SkypeRecorder.properties"));
        } catch (IOException ioe) {
            // Only the message is kept. Throwing from a static initializer makes class loading
            // fail, so no constant is usable after a bad read.
            throw new IllegalStateException(ioe.getMessage());
        }
    }

    public static String APP_NAME = get("app.name");
    /**
     * Every 'v' character is removed, not just a leading one, so "v1.2" becomes "1.2". A missing
     * app.version key makes replace throw and class loading fail.
     */
    public static String APP_VERSION = get("app.version").replace("v", "");

    public static final String LOGGER_PATTERN = "%d{HH:mm:ss,SSS} [%t][%l] %p - %m%n";
    public static final String LOGGER_SIZE = "10MB";
    public static final Level LOGGER_LEVEL = Level.DEBUG;

    public static final String CALL_IS_RECORDING = "Your current call is recorded with Callnote.";

    /**
     * Time parts are separated by dots instead of colons so the text can go into a file name.
     * TITLE_TIMESTAMP keeps colons and drops the seconds.
     */
    public static final DateFormat FILENAME_TIMESTAMP = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
    public static final DateFormat TITLE_TIMESTAMP = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    /**
     * Takes the FILENAME_TIMESTAMP text as {0}, giving names shaped like "Call yyyy.MM.dd
     * HH.mm.ss" before an extension is added.
     */
    public static final String FILENAME_PATTERN = "Call {0}";

    public static final String AUDIO_MIME_TYPE = "audio/mpeg";
    public static final String VIDEO_MIME_TYPE = "video/mp4";
    public static final String IMAGE_MIME_TYPE = "image/jpeg";
    public static final String SNAPSHOT_FILE_EXTENSION = ".jpg";
    public static final String AUDIO_FILE_EXTENSION = ".mp3";
    public static final String LOG_FILE_EXTENSION = ".log";
    public static final String VIDEO_FILE_EXTENSION = ".mp4";
    public static final String DOC_FILE_EXTENSION = ".doc";
    public static final String EMAIL_FILE_EXTENSION = ".eml";
    public static final String SYSTEM_LOG_FILE_NAME = "system.log";

    public static final String DROPBOX_HOST = "dropbox.com";
    public static final String DROPBOX_FILE_PATH = "/{0}/{1}";
    public static final String DROPBOX_HTML_TEMPLATE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" " +
            "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>" +
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>" +
            "</head><body>{0}</body></html>";

    public static final String EVERNOTE_HOST = "www.evernote.com";
    public static final String EVERNOTE_STORE_URL = MessageFormat
            .format("https://{0}/edam/user", EVERNOTE_HOST);
    public static final String EVERNOTE_COMPANY_NAME = "Examplesoft/Callnote ";
    /**
     * The trailing space in the company name plus the pattern's space leaves two spaces before
     * "1.23".
     */
    public static final String EVERNOTE_USER_AGENT = MessageFormat.format("{0} {1}.{2}", EVERNOTE_COMPANY_NAME, 1, 23);
    public static final String EVERNOTE_NOTE_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
            "<en-note>{0}{1}</en-note>";
    public static final String EVERNOTE_MEDIA_TEMPLATE = "<en-media type=\"{0}\" hash=\"{1}\"/>";

    public static final String FACEBOOK_HOST = "www.facebook.com";
    public static final String FACEBOOK_API_HOST = "graph.facebook.com";
    public static final String FACEBOOK_VIDEO_API_HOST = "graph-video.facebook.com";
    /**
     * SERVER_HOST and SERVER_APP_NAME are declared further down but are compile-time constants, so
     * their values are inlined here. If either stopped being a constant expression, these forward
     * references would read null during class load.
     */
    public static final String FACEBOOK_REDIRECT_URL = MessageFormat
            .format("http://{0}/{1}/facebook/token/add/new", Constant.SERVER_HOST, Constant.SERVER_APP_NAME);
    /**
     * Left unformatted: callers supply the host, client id, redirect URL and state for {0} to {3}.
     */
    public static final String FACEBOOK_CONNECT_URL = "https://{0}/dialog/oauth?client_id={1}" +
            "&redirect_uri={2}&scope=publish_stream,user_about_me,user_photos&state={3}";
    /**
     * {0} appears twice, so one host argument fills both the logout host and the next target.
     */
    public static final String FACEBOOK_DISCONNECT_URL =
            "https://{0}/logout.php?access_token={1}&next=https://{0}";
    public static final String FACEBOOK_GET_TOKEN_URL = MessageFormat
            .format("https://{0}/{1}/facebook/token/get/{2}", Constant.SERVER_HOST, Constant.SERVER_APP_NAME, "{0}");
    public static final String FACEBOOK_USER_URL =
            MessageFormat.format("https://{0}/me?access_token={1}", FACEBOOK_API_HOST, "{0}");
    public static final String FACEBOOK_UPLOAD_VIDEO_URL =
            MessageFormat.format("https://{0}/me/videos/", FACEBOOK_VIDEO_API_HOST);
    public static final String FACEBOOK_UPLOAD_MESSAGE_URL =
            MessageFormat.format("https://{0}/me/feed/", FACEBOOK_API_HOST);
    public static final String FACEBOOK_UPLOAD_PHOTOS_URL =
            MessageFormat.format("https://{0}/me/photos/", FACEBOOK_API_HOST);

    /**
     * Built the same way, with a remaining {0} for the Skype id, and pinned to port 10083 on the
     * server host.
     */
    public static final String HANGOUTS_CONNECT_URL = MessageFormat
            .format("https://{0}:10083/{1}/hangouts/connect?skypeId={2}", Constant.SERVER_HOST, Constant.SERVER_APP_NAME, "{0}");
    public static final String HANGOUTS_EXTENSION_URL = "https://hangoutsapi.talkgadget.google.com/hangouts/_?gid=YOUR_HANGOUT_APP_ID";
    public static final String HANGOUTS_DISCONNECT_URL = "https://accounts.google.com/o/oauth2/revoke?token={0}";
    public static final String HANGOUTS_GET_TOKEN_URL = MessageFormat
            .format("https://{0}/{1}/hangouts/token/get/{2}", Constant.SERVER_HOST, Constant.SERVER_APP_NAME, "{0}");

    public static final String YOUTUBE_HOST = "youtube.com";
    public static final String YOUTUBE_CONNECT_URL = MessageFormat
            .format("http://{0}/{1}/youtube/token/add?id={2}", Constant.SERVER_HOST, Constant.SERVER_APP_NAME, "{0}");

    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Fixed to "\n" regardless of platform, unlike FILE_SEPARATOR, which comes from the running
     * JVM.
     */
    public static final String LINE_SEPARATOR = "\n";
    public static final String LINE_BREAK = "<br/>";

    public static final String MP3_THREAD_NAME = "mp3-coder-thread";
    public static final String VIDEO_THREAD_NAME = "video-recorder-thread";
    public static final String STREAM_PROCESSOR_THREAD_NAME = "stream-processor-thread";
    public static final String SERVER_SOCKET_THREAD = "server-socket-thread";
    public static final String CALL_DETECTOR_THREAD = "call-detector-thread";
    public static final String AUDIO_CAPTURE_THREAD = "audio-capture-thread";
    /**
     * {0} is filled by callers to give each video capture thread a distinct name.
     */
    public static final String VIDEO_CAPTURE_THREAD = "video-capture-{0}-thread";
    public static final String CHECK_PARTICIPANTS_THREAD = "check-participants-thread";

    public static final String SERVER_HOST = "www.vendor.example";
    public static final String SERVER_APP_NAME = "Callnote";

    /**
     * Each URI is built once at load. MessageFormat ignores arguments that have no placeholder, so
     * SERVER_APP_NAME only affects LICENSE_CHECK_SITE. parseUri turns a syntax error into null, so
     * users of these fields must allow for null.
     */
    public static final URI REGISTER_PREMIUM_URL = parseUri(MessageFormat
            .format("http://{0}/home/vendor-apps/skype-call-recorder.html?dialog=buy", SERVER_HOST, SERVER_APP_NAME));
    public static final URI REGISTER_PRO_URL = parseUri(MessageFormat
            .format("http://{0}/home/vendor-apps/Skyp-Video-Call-Recorder.html?dialog=buy", SERVER_HOST, SERVER_APP_NAME));
    public static final URI LICENSE_CHECK_SITE = parseUri(MessageFormat
            .format("http://{0}/{1}/check-with-email", SERVER_HOST, SERVER_APP_NAME));
    public static final URI VERIFY_DIALOG_URL = parseUri(MessageFormat
            .format("http://{0}/home/vendor-apps/skype-call-recorder.html?dialog=verify&download=false", SERVER_HOST, SERVER_APP_NAME));

    /**
     * Returns null when the key is absent from the loaded properties.
     */
    public static String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * Swallowing URISyntaxException keeps a bad address from failing the whole class load; the
     * field just ends up null.
     */
    private static URI parseUri(String uriString) {
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException se) {
            uri = null;
        }
        return uri;
    }
}
