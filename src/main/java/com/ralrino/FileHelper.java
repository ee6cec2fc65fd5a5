/*
 * Static file utilities for call recording: loading bundled images, creating, reading and writing
 * files and folders, and deriving the paths of a recording's log, snapshot folder and separate
 * audio file. Derived paths start from the store, logs and snap folders that Settings returns.
 * They are built by plain string replacement and extension swaps, so those folder values have to
 * match the record paths' text exactly. Deletion runs on a background thread that retries and then
 * reports through optional callbacks.
 */
package com.ralrino;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileHelper {

    /**
     * 100 MiB, i.e. 104,857,600 bytes. The l suffix makes the product a long from the first
     * multiplication.
     */
    public static final long MIN_FREE_SPACE = 1024l * 1024 * 100;
    public static final int DELETE_TRY_COUNT = 200;

    public static Image getImage(String name) {
        // getImageIcon returns null for a missing resource, so this throws NullPointerException in
        // that case.
        return getImageIcon(name).getImage();
    }

    public static ImageIcon getImageIcon(String name) {
        String resourceName = "resources/" + name; // To load a file we should define it as a resource and include to classpath
        // A relative name is resolved against this class's package, so the image must live under
        // com/ralrino/resources.
        URL imgURL = FileHelper.class.getResource(resourceName);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            return null;
        }
    }

    public static boolean createDirs(String path) {
        File file = new File(path);
        // Also returns true when the path already exists as a plain file rather than a directory.
        return file.exists() || file.mkdirs();
    }

    public static boolean createFile(String filePath) {
        File outFile = new File(filePath);
        try {
            // createNewFile returns false when the file already exists, and that case still counts
            // as success.
            if (!outFile.createNewFile()) {
                if (!outFile.exists()) { // If cannot create and cannot find
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static StringBuffer readFile(File file) throws IOException {
        // The stream is handed to readStream, which closes it.
        FileInputStream is = new FileInputStream(file);
        return readStream(is);
    }

    public static StringBuffer readStream(InputStream is) throws IOException {
        try {
            StringBuffer sb = new StringBuffer(100);
            // No charset is given, so the platform default decodes the bytes. writeFile encodes
            // with the same default.
            InputStreamReader reader = new InputStreamReader(is);
            char buffer[] = new char[1024];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, length);
            }
            return sb;
        } finally {
            closeStream(is);
        }
    }

    public static void writeFile(File file, String src) throws IOException {
        // Opening the file this way truncates any existing content.
        FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(src.getBytes());
            os.flush();
        } finally {
            closeStream(os);
        }
    }

    private static void closeStream(Object stream) {
        if (stream != null) {
            try {
                if (stream instanceof InputStream) {
                    ((InputStream) stream).close();
                } else if (stream instanceof OutputStream) {
                    ((OutputStream) stream).close();
                } else {
                    System.out.println("Warning: what have you passed into the method " +
                            "'closeStream'? (" + stream.getClass().getName() + ")");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public static String getPath(String path) {
        return getPath(path, Constant.FILE_SEPARATOR);
    }

    public static String getPath(String path, String separator) {
        // Adds the separator only when it is missing: with "/", "rec" becomes "rec/", while "rec/"
        // is unchanged.
        return path.endsWith(separator) ? path : path + separator;
    }

    public static String changeExtension(String filePath, String extension) {
        // extension must include its dot; "Call A.mp4" with ".log" gives "Call A.log".
        return FilenameUtils.removeExtension(filePath) + extension;
    }

    public static String getRecordFilePath(String extension) {
        String fileName = MessageFormat.format(Constant.FILENAME_PATTERN, Constant.FILENAME_TIMESTAMP.format(new Date()));
        // The store folder is concatenated directly, so it must already end with a separator.
        return Settings.getStoreFolder() + fileName + extension;
    }

    public static String getSystemLogFilePath() {
        return Settings.getLogsFolder() + Constant.SYSTEM_LOG_FILE_NAME;
    }

    public static boolean hasFreeSpace() {
        // The check is strictly greater. getUsableSpace reports 0 when the store folder does not
        // name an existing path, so a missing folder counts as full.
        return getUsableSpace() > MIN_FREE_SPACE;
    }

    public static long getUsableSpace() {
        return new File(Settings.getStoreFolder()).getUsableSpace();
    }

    public static void tryDelete(final File file, final Runnable onSuccess, final Runnable onFail) {
        // The caller returns at once. Deletion and both callbacks run on this new thread, so
        // callbacks must not assume they run on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                // Try to delete file about 20 seconds
                for (int i = 0; i < DELETE_TRY_COUNT && file != null && file.exists(); i++) {
                    FileUtils.deleteQuietly(file); // Don't throw exception if can't delete and file exists
                    try {
                        // Interruptions are ignored, so the retries continue for the full count.
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                    }
                }
                // Callbacks started
                if (file != null && !file.exists() && onSuccess != null) {
                    // Neither callback runs when file is null. A file already absent skips the
                    // loop and reaches this call at once.
                    onSuccess.run();
                } else if (file != null && file.exists() && onFail != null) {
                    onFail.run();
                }
            }
        }.start();
    }

    public static void tryDelete(final File file) {
        tryDelete(file, null, null);
    }

    public static String getLogFilePath(String recordFilePath) {
        // Every occurrence of the store folder text is swapped for the logs folder. With store
        // "/rec/" and logs "/logs/", "/rec/Call A.mp4" becomes "/logs/Call A.log". A path outside
        // the store folder keeps its folder and only gets the .log extension.
        return changeExtension(recordFilePath.replace(Settings.getStoreFolder(), Settings.getLogsFolder()), Constant.LOG_FILE_EXTENSION);
    }

    public static File getSnapFolder(String recordFilePath) {
        File recordFile = new File(recordFilePath);
        File snapFolder;
        if (recordFile.isDirectory()) {
            // A directory argument is taken as the snapshot folder itself.
            snapFolder = recordFile;
        } else { // Snapshots go to separate folder (SNAP_FOLDER) with same file name
            String path = FilenameUtils.removeExtension(recordFilePath.replace(Settings.getStoreFolder(), Settings.getSnapFolder()));
            // Only the path is computed; the folder is not created here.
            snapFolder = new File(path);
        }
        return snapFolder;
    }

    public static File getAudioFile(String recordFilePath) {
        // Always uses the .mp4 extension, so "Call A.mp3" gives "Call A-audio.mp4".
        return new File(FilenameUtils.removeExtension(recordFilePath) + "-audio" + Constant.VIDEO_FILE_EXTENSION);
    }

}
