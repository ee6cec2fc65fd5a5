/*
 * Wraps one JSON request sent from the terminal and reads typed values out of it. Every accessor
 * goes through get, which returns null instead of throwing when the JSON lookup fails. The typed
 * getters then convert the value's string form. Named getters fix their keys from Context. The
 * upload helpers combine the request type, the upload list and the file path to decide which media
 * file, chat text and snapshot files make up an upload.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.entities.Message;
import com.ralrino.media.editor.Part;
import com.ralrino.terminal.Context;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request from terminal
 */
public class Request {

    /**
     * Starts as an empty JSON object, and the constructor replaces it with the incoming request.
     */
    private JSONObject object = new JSONObject();

    public JSONObject getObject() {
        return object;
    }

    public void setObject(JSONObject object) {
        this.object = object;
    }

    private static final Logger LOGGER = Logger.getLogger(Request.class);

    public Request(JSONObject request) {
        setObject(request);
    }

    /**
     * JSONObject.get throws JSONException for a missing key. Here that is logged and null is
     * returned, so every caller of get must be ready for null.
     */
    public Object get(String key) {
        try {
            return object.get(key);
        } catch (JSONException e) {
          LOGGER.error("Request error", e);
          return null;
        }
    }

    public String getString(String key) {
        return get(key).toString();
    }

    /**
     * Returns null when the key is absent, rather than a File built from some default path.
     */
    public File getFile(String key) {
        final String path = get(key) != null ? get(key).toString() : null;
        return path != null ? new File(path) : null;
    }

    /**
     * Parses the value's string form, so both the JSON number 42 and the string "42" give 42.
     * Non-numeric text throws NumberFormatException.
     */
    public int getInt(String key) {
        return new Integer(get(key).toString());
    }

    /**
     * new Boolean(String) is true only for "true", ignoring case. Any other text, such as "yes" or
     * "1", gives false.
     */
    public boolean getBoolean(String key) {
        return new Boolean(get(key).toString());
    }

    public long getLong(String key) {
        return new Long(get(key).toString());
    }

    /**
     * A missing key or a non-array value gives an empty list. Each element is turned into text
     * with toString, so a JSON number 7 becomes "7". Elements that fail to read are logged and
     * skipped.
     */
    public List<String> getStringList(String key) {
        final List<String> list = new ArrayList<String>();
        if (get(key) instanceof JSONArray) {
            JSONArray array = (JSONArray) get(key);
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(array.get(i).toString());
                } catch (JSONException e) {
                    LOGGER.error(e);
                }
            }
        }
        return list;
    }

    public String getFilePath() {
        return getString(Context.FILE_PATH);
    }
    
    public File getFile() {
        return new File(getFilePath());
    }
    
    public List<String> getUploads() {
        return getStringList(Context.UPLOAD);
    }
    
    public String getType() {
        return getString(Context.TYPE);
    }
    
    public String getComment() {
        return getString(Context.COMMENT);
    }
    
    public String getTitle() {
        return getString(Context.TITLE);
    }
    
    public String getToken() {
        return getString(Context.TOKEN);
    }
    
    public String getStoreUrl() {
        return getString(Context.STORE_URL);
    }
    
    public String getNotebook() {
        return getString(Context.NOTEBOOK);
    }
    
    public List<String> getTags() {
        return getStringList(Context.TAGS);
    }

    public String getAction() {
        return getString(Context.ACTION);
    }

    public String getKey() {
        return getString(Context.KEY);
    }

    public String getValue() {
        return getString(Context.VALUE);
    }
    
    public int getCallLength() {
        return getInt(Context.CALL_LENGTH);
    }

    public boolean isValid() {
        return getBoolean(Context.IS_VALID);
    }
    
    /**
     * Picks the file to upload from the type and the upload list. For video type without a video
     * upload, the result falls back to the same path with the audio extension when audio is
     * uploaded, and otherwise becomes null. For example, type video with uploads [audio] yields
     * the path with its extension changed. Audio type without an audio upload gives null. Snapshot
     * type always gives null, since snapshots come from getUploadSnapshots.
     */
    public File getUploadMedia() {
        String filePath = getFilePath();
        File file = null;
        if (getType().equals(Context.VIDEO_TYPE) && !getUploads().contains(Context.VIDEO_UPLOAD)) {
            if (getUploads().contains(Context.AUDIO_UPLOAD)) {
                filePath = FileHelper.changeExtension(filePath, Constant.AUDIO_FILE_EXTENSION);
            } else {
                filePath = null;
            }
        }

        if (getType().equals(Context.AUDIO_TYPE) && !getUploads().contains(Context.AUDIO_UPLOAD)) {
            filePath = null;
        }
        if (filePath != null && !getType().equals(Context.SNAPSHOT_TYPE)) {
            file =  new File(filePath);
        }
        return file;
    }
    
    /**
     * Returns the comment only when chat is in the upload list, and an empty string otherwise.
     * With withTitle, the title and two line breaks are put before the comment.
     */
    public String getUploadChat(boolean withTitle) {
        String title = (withTitle ? getTitle() + Constant.LINE_BREAK + Constant.LINE_BREAK : "");
        return (getUploads().contains(Context.CHAT_UPLOAD) ? title + getComment() : "");
    }
    
    public String getUploadChat() {
        return getUploadChat(false);
    }
    
    public List<File> getUploadSnapshots() {
        return getUploads().contains(Context.SNAPSHOTS_UPLOAD) ? getSnapshots() : new ArrayList<File>();
    }
    
    /**
     * True only when there is no existing media file, the chat text is blank, and no snapshot
     * files are uploaded.
     */
    public boolean isEmptyUpload() {
        File media = getUploadMedia();
        String comment = getUploadChat();
        return (media == null || !media.exists())
                && StringUtils.isBlank(comment)
                && (getUploadSnapshots().size() == 0);
    }

    /**
     * Lists only files directly inside the snap folder (the false means not recursive) whose
     * extension matches the snapshot extension without its dot. A missing folder gives an empty
     * list.
     */
    public List<File> getSnapshots() {
        List<File> snapshots = new ArrayList<File>();
        File snapFolder = FileHelper.getSnapFolder(getFilePath());
        if (snapFolder.exists()) {
            snapshots = new ArrayList<File>(FileUtils.listFiles(snapFolder, new String[]{Constant.SNAPSHOT_FILE_EXTENSION.replace(".", "")}, false));
        }
        return snapshots;
    }

    public String getSkypeId() {
        return getString(Context.SKYPE_ID);
    }

    public File getSnapFolder() {
        return FileHelper.getSnapFolder(getFilePath());
    }

    /**
     * The editor list is flat begin/end pairs in milliseconds, converted here to microseconds.
     * ["1000","2500"] gives one Part(1000000, 2500000). The i + 1 < size test drops an unpaired
     * last element.
     */
    public List<Part> getParts() {
        final List<String> stringParts = getStringList(Context.EDITOR_PARTS);
        final List<Part> deletedParts = new ArrayList<Part>();
        for (int i = 0; i + 1 < stringParts.size(); i += 2) {
            final long begin = new Long(stringParts.get(i));
            final long end = new Long(stringParts.get(i+1));
            deletedParts.add(new Part(TimeUnit.MILLISECONDS.toMicros(begin), TimeUnit.MILLISECONDS.toMicros(end)));
        }
        return deletedParts;
    }

    public String getTitles() {
        return getString(Context.EDITOR_TITLES);
    }

    public File getAudio() {
        return getFile(Context.EDITOR_AUDIO_FILE);
    }

    public File getVideo() {
        return getFile(Context.EDITOR_VIDEO_FILE);
    }

    /**
     * A missing key gives null and so an empty list. A value that is not an array fails the cast;
     * the outer catch logs it and an empty list is returned. Messages that fail to parse are
     * logged and left out.
     */
    public List<Message> getMessages() {
        final List<Message> messages = new ArrayList<Message>();
        try {
            JSONArray jsonMessage = (JSONArray) get(Context.MESSAGES);
            if (jsonMessage != null) {
                for (int i = 0; i < jsonMessage.length(); i++) {
                    try {
                        messages.add(Message.parse((JSONObject) jsonMessage.get(i)));
                    } catch (JSONException e) {
                        LOGGER.error(e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
        
        return messages;
    }
    
    /**
     * The call date is read as epoch milliseconds.
     */
    public Date getRecordedDate() {
        return new Date(getLong(Context.CALL_DATE));
    }

    public boolean isEmbed() {
        return getBoolean(Context.EDITOR_EMBED_SUBTITLES);
    }

    public Long getDuration() {
        return getLong(Context.DURATION);
    }

    /**
     * The x and y keys are literal strings here, while width and height come from Context.
     */
    public Rectangle getBounds() {
        return new Rectangle(getInt("x"), getInt("y"), getInt(Context.WIDTH), getInt(Context.HEIGHT));
    }

    public String getEmail() {
        return getString(Context.EMAIL);
    }

    public String getFirstName() {
        return getString(Context.FIRST_NAME);
    }

    public String getLanguage() {
        return getString(Context.LANGUAGE);
    }

    public String getLastName() {
        return getString(Context.LAST_NAME);
    }
 }
