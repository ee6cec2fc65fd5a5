/*
 * Uploads a recording to an Evernote account as one note and lists the account's notebooks, over
 * two Thrift binary clients. The user store sits at a fixed service URL and the note store at the
 * URL given for the account, and every store call passes the token. upload builds a Note from the
 * snapshots and the media file, reads the user's upload limit, then creates the note. For notebook
 * listing and upload, a token refusal becomes EvernoteAuthException through refused; getUser
 * passes its errors through unchanged.
 */
package com.ralrino.evernote;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;
import com.ralrino.Constant;
import com.ralrino.evernote.exceptions.EvernoteAuthException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * An Evernote account, reached with its token through the service's UserStore and NoteStore.
 */
public class EvernoteProcessor {
    private static final Logger LOGGER = Logger.getLogger(EvernoteProcessor.class);
    private final String token;
    private final UserStore.Client userStore;
    private final NoteStore.Client noteStore;
    /**
     * Set by each upload before the note is created, so it keeps the value read even when
     * createNote then fails.
     */
    private Long quota;

    private EvernoteProcessor(String token, String noteStoreUrl) throws TTransportException {
        this.token = token;
        // The user store always uses the service's own URL; only the note store comes from the
        // account.
        userStore = new UserStore.Client(protocol(Constant.EVERNOTE_STORE_URL));
        noteStore = new NoteStore.Client(protocol(noteStoreUrl));
    }

    /**
     * A processor for the account of that token, whose notes are kept at noteStoreUrl.
     */
    public static EvernoteProcessor getInstance(String token, String noteStoreUrl) throws TTransportException {
        return new EvernoteProcessor(token, noteStoreUrl);
    }

    private static TBinaryProtocol protocol(String url) throws TTransportException {
        // Each client sends the app's User-Agent header with every request.
        THttpClient client = new THttpClient(url);
        client.setCustomHeader("User-Agent", Constant.EVERNOTE_USER_AGENT);
        return new TBinaryProtocol(client);
    }

    public List<Notebook> getNotebooks() throws EvernoteAuthException, EDAMUserException, EDAMSystemException, TException {
        try {
            return noteStore.listNotebooks(token);
        } catch (EDAMUserException e) {
            // A token refusal is thrown as EvernoteAuthException inside refused; any other user
            // error comes back and is rethrown here.
            throw refused(e);
        }
    }

    public User getUser() throws EDAMUserException, EDAMSystemException, TException {
        return userStore.getUser(token);
    }

    /**
     * The user's upload limit in bytes, read by the last upload; null before it.
     */
    public Long getQuota() {
        return quota;
    }

    /**
     * Creates one note: the text and a media tag per attachment as its content, the snapshots and the
     * media file (may be null) as its resources, the tags by name, in the notebook of that guid
     * (the default one when blank).
     */
    public void upload(String title, String text, List<String> tags, List<File> snapshots, File file, String notebook,
                       String type) throws IOException, EvernoteAuthException, EDAMUserException, EDAMSystemException,
                       EDAMNotFoundException, TException {
        Note note = new Note();
        StringBuilder media = new StringBuilder();

        // Snapshots are added first, in list order, so their media tags come before the
        // recording's in the content.
        for (File snapshot : snapshots) {
            addResource(note, media, snapshot, Constant.IMAGE_MIME_TYPE);
        }

        if (file != null) {
            // Only the file name decides the type: a name ending in the video extension is sent as
            // video, any other name as audio.
            addResource(note, media, file, file.getName().endsWith(Constant.VIDEO_FILE_EXTENSION)
                    ? Constant.VIDEO_MIME_TYPE : Constant.AUDIO_MIME_TYPE);
        }

        note.setTitle(title);
        // The note template takes the text as {0} and the collected media tags, one per resource,
        // as {1}.
        note.setContent(MessageFormat.format(Constant.EVERNOTE_NOTE_TEMPLATE, text, media));
        note.setTagNames(tags);

        // isNotBlank is false for null, empty and whitespace-only guids, and all of these leave
        // the notebook unset on the note.
        if (StringUtils.isNotBlank(notebook)) {
            note.setNotebookGuid(notebook);
        }

        try {
            // The user is read before the note is created; if this call fails, the upload stops
            // with no note made.
            User user = userStore.getUser(token);
            // An account without accounting data sets the quota back to null.
            quota = user.isSetAccounting() ? user.getAccounting().getUploadLimit() : null;
            LOGGER.info(MessageFormat.format("Upload of {0} note \"{1}\" with {2} resources", type, title,
                    note.getResourcesSize()));
            // createNote returns the stored note, and its guid is what gets logged.
            note = noteStore.createNote(token, note);
            LOGGER.info(MessageFormat.format("Evernote note created: {0}", note.getGuid()));
        } catch (EDAMUserException e) {
            throw refused(e);
        }
    }

    private static void addResource(Note note, StringBuilder media, File file, String mimeType) throws IOException {
        // A missing path or a directory fails the whole upload before anything is sent.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }

        // The whole file is held in memory, both as the resource body and for both hashes.
        byte[] body = FileUtils.readFileToByteArray(file);
        Data data = new Data();
        data.setBody(body);
        // The body hash is the MD5 of the bytes, and the media tag carries the same MD5 in hex, so
        // each tag in the content matches its resource.
        data.setBodyHash(DigestUtils.md5(body));
        data.setSize(body.length);
        ResourceAttributes attributes = new ResourceAttributes();
        attributes.setFileName(file.getName());
        Resource resource = new Resource();
        resource.setData(data);
        resource.setMime(mimeType);
        resource.setAttributes(attributes);
        note.addToResources(resource);
        media.append(MessageFormat.format(Constant.EVERNOTE_MEDIA_TEMPLATE, mimeType, DigestUtils.md5Hex(body)));
    }

    /**
     * EvernoteAuthException when the service refused the token, else the exception itself to throw.
     */
    private static EDAMUserException refused(EDAMUserException e) throws EvernoteAuthException {
        // Only an invalid or expired token counts as a refusal; every other error code is returned
        // unchanged for the caller to throw.
        if (e.getErrorCode() == EDAMErrorCode.INVALID_AUTH || e.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED) {
            throw new EvernoteAuthException("Evernote refused the token: " + e.getErrorCode(), e);
        }
        return e;
    }
}
