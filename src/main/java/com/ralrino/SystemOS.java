/*
 * Sorts the host into MAC, WINDOWS or LINUX once at class load, from the os.name property, and
 * answers every later query from that cached value; any name that matches neither goes to LINUX.
 */
package com.ralrino;

public class SystemOS {

    public enum OS {WINDOWS, MAC, LINUX}

    private static OS os;

    static {
        String osName = System.getProperty("os.name").toLowerCase();
        // Checking "mac" first keeps a name that holds both substrings from being sorted as
        // WINDOWS.
        if (osName.indexOf("mac") >= 0) {
            os = OS.MAC;
        } else if (osName.indexOf("win") >= 0) {
            os = OS.WINDOWS;
        } else {
            os = OS.LINUX;
        }
    }

    public static boolean isMac(){
        return OS.MAC.equals(os);
    }
    public static boolean isWindows(){
        return OS.WINDOWS.equals(os);
    }

    private static final String WINDOWS_XP = "Windows XP";

    public static boolean isWindowsXP(){
        // Reads the property again and needs the whole name to match, ignoring case.
        if(isWindows()) {
            return System.getProperty("os.name").equalsIgnoreCase(WINDOWS_XP);
        }else return  false;
    }

    public static boolean isLinux(){
        return OS.LINUX.equals(os);
    }

}
