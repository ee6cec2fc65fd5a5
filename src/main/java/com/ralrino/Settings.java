/*
 * A process-wide static store for settings: the storage folders under one root, the local ports
 * picked at class load, the recording options for each conversation type, and the license tier.
 * Callers ask by ConversationType through the switch getters, which send each case to that type's
 * own flag. The record flags for FACEBOOK, HANGOUTS and VIBER count only under a PRO license. The
 * storage root and the license fill in a default on first read when nothing was set, and that
 * default is then kept.
 */
package com.ralrino;

import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.LicenseType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.apache.directory.daemon.AvailablePortFinder;

public class Settings {

    /**
     * Null until setStoreRoot runs or getStoreRoot fills in a default; every folder getter builds
     * on whatever value it holds at call time.
     */
    private static String storeRoot;

    public static final String RECORDS_DIR_NAME = "records";
    public static final String LOGS_DIR_NAME = "logs";
    public static final String SNAP_DIR_NAME = "snapshots";

    /**
     * Stored as given with no range check; reads 0 until set.
     */
    private static int videoHeight;


    public static final int MIN_PORT = 8091;
    /**
     * First port free at or above MIN_PORT when the class loads; it is only checked, not held
     * open.
     */
    public static int MIC_PORT = AvailablePortFinder.getNextAvailable(MIN_PORT);
    /**
     * Public and mutable; the static block below fills it once with ten ports.
     */
    public static List<Integer> PORTS = new ArrayList<Integer>();

    static {
        // This reads MIC_PORT, which is already set because static initializers run in textual
        // order; moving the block above that field would start the search from 0. Each search
        // starts one past the last port found, so the ten ports are distinct, increasing and all
        // above MIC_PORT. Example: MIC_PORT 8091, then 8092 is free, 8093 is busy and 8094 is
        // free, so PORTS begins 8092, 8094.
        int p = MIC_PORT;
        for (int i = 0; i < 10; i++) {
            p = AvailablePortFinder.getNextAvailable(p + 1);
            PORTS.add(p);
        }
    }

    private static boolean optStartRecording;
    private static boolean optSendMsg;
    private static boolean optRecordChat;
    private static boolean optRecordVideo;
    private static boolean optSkypeOnTop;

    private static boolean optSkypeWindowRatio;
    /**
     * The only option that defaults to true; every other flag starts false.
     */
    private static boolean optUseSkypeAPI = true;

    private static boolean optRecordFacebook;
    private static boolean optFacebookStartRecording;
    private static boolean optFacebookRecordVideo;
    private static boolean optFacebookWindowRatio;

    private static boolean optRecordHangouts;
    private static boolean optHangoutsStartRecording;
    private static boolean optHangoutsRecordVideo;
    private static boolean optHangoutsWindowRatio;
    private static String optHangoutsId;

    private static boolean optRecordViber;
    private static boolean optViberStartRecording;
    private static boolean optViberRecordVideo;
    private static boolean optViberWindowRatio;

    /**
     * Null means not set yet; getLicense reads it as REGULAR.
     */
    private static LicenseType license;


    public static void setVideoHeight(int height) {
        videoHeight = height;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }


    public static void setStoreRoot(String path){
        storeRoot = path;
    }

    public static String getStoreRoot(){
        // On the first call with no root, the default is built from the file chooser's default
        // directory plus APP_NAME, each passed through FileHelper.getPath and joined. It is then
        // cached, so later calls return that same string until setStoreRoot replaces it.
        if(storeRoot == null)  {
            JFileChooser chooser = new JFileChooser();
            FileSystemView fileSystemView = chooser.getFileSystemView();
            storeRoot = FileHelper.getPath(fileSystemView.getDefaultDirectory().getPath()) + FileHelper.getPath(Constant.APP_NAME);
        }
        return storeRoot;
    }

    public static String getStoreFolder() {
        // The three folder getters all go through getStoreRoot, so the first one called also
        // creates the default root. A later setStoreRoot changes the paths returned by later
        // calls.
        return getStoreRoot() + FileHelper.getPath(RECORDS_DIR_NAME);
    }

    public static String getLogsFolder(){
        return getStoreRoot() + FileHelper.getPath(LOGS_DIR_NAME);
    }

    public static String getSnapFolder(){
        return getStoreRoot() + FileHelper.getPath(SNAP_DIR_NAME);
    }


    /*********** Options ***************/

    public static boolean getOptRecordVideo() {
        // This field holds the SKYPE video flag, as the per-type overload below shows.
        return optRecordVideo;
    }

    public static boolean getOptRecordVideo(ConversationType conversationType) {
        // Types with no case here, such as ALL, fall to default and give false. A null type throws
        // NullPointerException at the switch.
        boolean ret = false;
        switch (conversationType) {
            case SKYPE:
                ret = getOptRecordVideo();
                break;
            case FACEBOOK:
                ret = getOptFacebookRecordVideo();
                break;
            case HANGOUTS:
                ret = getOptHangoutsRecordVideo();
                break;
            case VIBER:
                ret = getOptViberRecordVideo();
                break;
            default:
        }
        return ret;
    }

    public static void setOptRecordVideo(boolean optRecordVideo) {
        Settings.optRecordVideo = optRecordVideo;
    }

    public static boolean getOptSkypeOnTop() {
        return optSkypeOnTop;
    }

    public static void setOptSkypeOnTop(boolean optSkypeOnTop) {
        Settings.optSkypeOnTop = optSkypeOnTop;
    }

    public static boolean getOptStartRecording() {
        return optStartRecording;
    }

    public static boolean getOptStartRecording(ConversationType conversationType) {
        // Same dispatch as the video getter: SKYPE reads the plain flag and any unlisted type
        // gives false.
        boolean ret = false;
        switch (conversationType) {
            case SKYPE:
                ret = getOptStartRecording();
                break;
            case FACEBOOK:
                ret = getOptFacebookStartRecording();
                break;
            case HANGOUTS:
                ret = getOptHangoutsStartRecording();
                break;
            case VIBER:
                ret = getOptViberStartRecording();
                break;
            default:
        }

        return ret;
    }

    public static boolean getOptRecord(ConversationType conversationType) {
        // SKYPE is always recorded whatever the flags say. The other three types go through
        // license-gated getters, so under a REGULAR license only SKYPE gives true.
        boolean ret = false;
        switch (conversationType) {
            case SKYPE:
                ret = true;
                break;
            case FACEBOOK:
                ret = getOptRecordFacebook();
                break;
            case HANGOUTS:
                ret = getOptRecordHangouts();
                break;
            case VIBER:
                ret = getOptRecordViber();
                break;
            default:
        }

        return ret;
    }


    public static void setOptStartRecording(boolean optStartRecording) {
        Settings.optStartRecording = optStartRecording;
    }

    public static boolean getOptSendMsg() {
        return optSendMsg;
    }

    public static void setOptSendMsg(boolean optSendMsg) {
        Settings.optSendMsg = optSendMsg;
    }

    public static boolean getOptRecordChat() {
        return optRecordChat;
    }

    public static void setOptRecordChat(boolean optRecordChat) {
        Settings.optRecordChat = optRecordChat;
    }

    public static boolean getOptWindowRatio(ConversationType conversationType) {
        // SKYPE reads optSkypeWindowRatio here; types with no case give false.
        boolean ret = false;
        switch (conversationType) {
            case SKYPE:
                ret = getOptSkypeWindowRatio();
                break;
            case FACEBOOK:
                ret = getOptFacebookWindowRatio();
                break;
            case HANGOUTS:
                ret = getOptHangoutsWindowRatio();
                break;
            case VIBER:
                ret = getOptViberWindowRatio();
                break;
            default:
        }

        return ret;
    }

    public static boolean getOptSkypeWindowRatio() {
        return optSkypeWindowRatio;
    }

    public static void setOptSkypeWindowRatio(boolean optSkypeWindowRatio) {
        Settings.optSkypeWindowRatio = optSkypeWindowRatio;
    }

    public static boolean getOptUseSkypeAPI() {
        return optUseSkypeAPI;
    }

    public static void setOptUseSkypeAPI(boolean optUseSkypeAPI) {
        Settings.optUseSkypeAPI = optUseSkypeAPI;
    }

    public static boolean getOptRecordFacebook() {
        // The setter stores the raw flag, so a flag set under REGULAR reads false, then takes
        // effect once the license becomes PRO, with no need to set it again.
        return optRecordFacebook && getLicense() == LicenseType.PRO;
    }

    public static void setOptRecordFacebook(boolean optRecordFacebook) {
        Settings.optRecordFacebook = optRecordFacebook;
    }

    public static boolean getOptFacebookStartRecording() {
        return optFacebookStartRecording;
    }

    public static void setOptFacebookStartRecording(boolean optFacebookStartRecording) {
        Settings.optFacebookStartRecording = optFacebookStartRecording;
    }

    public static boolean getOptFacebookRecordVideo() {
        return optFacebookRecordVideo;
    }

    public static void setOptFacebookRecordVideo(boolean optFacebookRecordVideo) {
        Settings.optFacebookRecordVideo = optFacebookRecordVideo;
    }

    public static boolean getOptFacebookWindowRatio() {
        return optFacebookWindowRatio;
    }

    public static void setOptFacebookWindowRatio(boolean optFacebookWindowRatio) {
        Settings.optFacebookWindowRatio = optFacebookWindowRatio;
    }

    public static boolean getOptRecordHangouts() {
        // Gated on PRO the same way as the FACEBOOK record flag.
        return optRecordHangouts && getLicense() == LicenseType.PRO;
    }

    public static void setOptRecordHangouts(boolean optRecordHangouts) {
        Settings.optRecordHangouts = optRecordHangouts;
    }

    public static boolean getOptHangoutsStartRecording() {
        return optHangoutsStartRecording;
    }

    public static void setOptHangoutsStartRecording(boolean optHangoutsStartRecording) {
        Settings.optHangoutsStartRecording = optHangoutsStartRecording;
    }

    public static boolean getOptHangoutsRecordVideo() {
        return optHangoutsRecordVideo;
    }

    public static void setOptHangoutsRecordVideo(boolean optHangoutsRecordVideo) {
        Settings.optHangoutsRecordVideo = optHangoutsRecordVideo;
    }

    public static boolean getOptHangoutsWindowRatio() {
        return optHangoutsWindowRatio;
    }

    public static void setOptHangoutsWindowRatio(boolean optHangoutsWindowRatio) {
        Settings.optHangoutsWindowRatio = optHangoutsWindowRatio;
    }

    public static String getOptHangoutsId() {
        // Null until set; nothing in this class checks it.
        return optHangoutsId;
    }

    public static void setOptHangoutsId(String optHangoutsId) {
        Settings.optHangoutsId = optHangoutsId;
    }

    public static boolean getOptRecordViber() {
        // Gated on PRO the same way as the other non-SKYPE record flags.
        return optRecordViber && getLicense() == LicenseType.PRO;
    }

    public static void setOptRecordViber(boolean optRecordViber) {
        Settings.optRecordViber = optRecordViber;
    }

    public static boolean getOptViberStartRecording() {
        return optViberStartRecording;
    }

    public static void setOptViberStartRecording(boolean optViberStartRecording) {
        Settings.optViberStartRecording = optViberStartRecording;
    }

    public static boolean getOptViberRecordVideo() {
        return optViberRecordVideo;
    }

    public static void setOptViberRecordVideo(boolean optViberRecordVideo) {
        Settings.optViberRecordVideo = optViberRecordVideo;
    }

    public static boolean getOptViberWindowRatio() {
        return optViberWindowRatio;
    }

    public static void setOptViberWindowRatio(boolean optViberWindowRatio) {
        Settings.optViberWindowRatio = optViberWindowRatio;
    }

    public static LicenseType getLicense() {
        // The default is written back, so a setLicense(null) reads as REGULAR on the next call.
        if(license == null) license=LicenseType.REGULAR;
        return license;
    }

    public static void setLicense(LicenseType license) {
        Settings.license = license;
    }
}
