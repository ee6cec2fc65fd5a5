/*
 * Finds the call window on macOS through a native library named Helper, bound with JNA, and
 * reports that window's screen bounds as the area to capture. findConversationWindow stores the
 * found window id in windowId, where a value above 0 means found, and sets isFacebook to say which
 * lookup matched. getConversationArea uses that id and trims fixed margins when isFacebook is set.
 * init blocks, polling until a window is found and the recorder reports an active call, or until
 * the stream processor stops.
 */
package com.ralrino.media;

import com.ralrino.conversation.ConversationType;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.StreamProcessor;
import com.skype.SkypeException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import org.apache.log4j.Logger;

public class MacMediaProcessor extends MediaProcessor {

    /**
     * The field order fixes the native memory layout of the four ints. ByValue lets getBounds
     * return the struct by value instead of through a pointer.
     */
    @Structure.FieldOrder({"x", "y", "width", "height"})
    public static class Rectangle extends Structure {
        public static class ByValue extends Rectangle implements Structure.ByValue {
        }

        public int x, y, width, height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public Rectangle() {
            super();
        }

        public Rectangle(int x, int y, int width, int height) {
            super();
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public java.awt.Rectangle toRectangle() {
            return new java.awt.Rectangle(this.x, this.y, this.width, this.height);
        }

        @Override
        public String toString() {
            return x + " " + y + " " + width + " " + height;
        }
    }

    public interface Helper extends Library {
        /**
         * The library is bound when the interface is first initialized, so a missing library shows
         * up on the first use of INSTANCE.
         */
        Helper INSTANCE = Native.loadLibrary("Helper", Helper.class);

        /**
         * Returned ids of 0 or below are read as not found by hasConversation.
         */
        int getWindowId(String value);

        int getWindowIdByOwnerName(String value);

        Rectangle.ByValue getBounds(int windowId);

        void setFront(int windowId);

        boolean isOnScreen(int windowId);
    }

    private static final Logger LOGGER = Logger
            .getLogger(MacMediaProcessor.class);

    public static final String SKYPE_WINDOW_NAME = "Skype";
    public static final String FACEBOOK_OWNER_WINDOW_NAME = "FacebookVideoCalling";

    public boolean isFacebook() {
        return isFacebook;
    }

    public void setFacebook(boolean facebook) {
        isFacebook = facebook;
    }

    /**
     * Set only by findConversationWindow; it chooses whether getConversationArea trims margins.
     */
    private boolean isFacebook;

    public MacMediaProcessor(StreamProcessor streamProcessor, Recorder recorder) {
        super(streamProcessor, recorder);
    }

    private Rectangle conversationRectangle;
    /**
     * 0 means no window; each lookup clears it first.
     */
    private int windowId;

    @Override
    public boolean hasConversation() {
        return windowId > 0;
    }

    @Override
    public java.awt.Rectangle getConversationArea() {
        // Bounds are fetched anew on every call, so a moved or resized window is followed. A null
        // result gives null to the caller.
        conversationRectangle = Helper.INSTANCE.getBounds(windowId);
        if(conversationRectangle != null) {
            java.awt.Rectangle r = conversationRectangle.toRectangle();
            if(isFacebook()){
                // Example: bounds 100,50 with size 800x600 become 125,57 with size 750x553, since
                // the width loses 2*25 and the height loses 7+40.
                r.setLocation(r.x+FACEBOOK_LEFT_RIGHT_MARGIN, r.y+FACEBOOK_TOP_MARGIN);
                r.setSize(r.width - 2*FACEBOOK_LEFT_RIGHT_MARGIN, r.height - FACEBOOK_TOP_MARGIN - FACEBOOK_BOTTOM_MARGIN);
            }
            return r;
        } else return null;
    }

    public static final int FACEBOOK_TOP_MARGIN = 7, FACEBOOK_LEFT_RIGHT_MARGIN=25, FACEBOOK_BOTTOM_MARGIN=40;


    @Override
    protected void init() throws InterruptedException {
        findConversationWindow();
        // Polls every 500 ms; if the stream processor stops first, the method moves on with no
        // window.
        while (!hasConversation() && streamProcessor.isStarted()) {
            findConversationWindow();
            Thread.sleep(500);
        }

        try {
            // Polls every 100 ms. A SkypeException ends the wait; it is logged and init returns
            // normally, while an interrupt during a sleep propagates.
            while (!recorder.hasActiveCalls() && streamProcessor.isStarted()) {
                Thread.sleep(100);
            }
        } catch (SkypeException e) {
            LOGGER.error("Can't check active calls", e);
        }
    }

    @Override
    protected void onTopChanged() {
    }

    @Override
    public void capturingFinished() {

    }

    @Override
    public void findConversationWindow(ConversationType conversationType) {
        // ALL searches both windows; any other type, such as HANGOUTS, searches neither, which
        // leaves windowId 0 and isFacebook false.
        boolean findSkypeWindow = conversationType == ConversationType.ALL || conversationType == ConversationType.SKYPE;
        boolean findFacebookWindow = conversationType == ConversationType.ALL || conversationType == ConversationType.FACEBOOK;
        // A window held from an earlier lookup counts only while it is found again.
        windowId = 0;
        if(findFacebookWindow){
            // The owner-name lookup runs first, so when both windows exist the FACEBOOK window
            // wins.
            windowId = Helper.INSTANCE.getWindowIdByOwnerName(FACEBOOK_OWNER_WINDOW_NAME);
        }
        // The fallback to the titled window runs only when the first lookup found nothing or was
        // skipped.
        if(!hasConversation()){
            if(findSkypeWindow){
                windowId = Helper.INSTANCE.getWindowId(SKYPE_WINDOW_NAME);
            }
            setFacebook(false);
        }else{
            setFacebook(true);
        }
    }
}
