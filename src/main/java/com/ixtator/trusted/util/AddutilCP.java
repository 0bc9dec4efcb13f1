/*
 * Loads the native library named in the static block when the class initializes, exposes one
 * native check, and splits slash-separated strings into their segments.
 */
package com.ixtator.trusted.util;

public class AddutilCP {
    static {
        System.loadLibrary("djcp20");
    }

    public static synchronized native boolean CPisWindows();

    /**
     * Counts the slashes, records their positions plus a final sentinel at the string length, then
     * cuts between neighbours; "/x/" gives ["", "x", ""] and an empty string gives [""].
     */
    public static String[] strtoarr(final String str) {
        int cnt = 0;
        for (int i = 0; i != str.length(); i++) {
            if (str.charAt(i) == '/')
                cnt++;
        }
        final int[] slashes = new int[(cnt + 1)];
        int j = 0;
        for (int i = 0; i != str.length(); i++) {
            if (str.charAt(i) == '/')
                slashes[j++] = i;
        }
        slashes[cnt] = str.length();

        final String[] res = new String[slashes.length];

        res[0] = str.substring(0, slashes[0]);
        for (int i = 0; i != slashes.length - 1; i++) {
            res[i + 1] = str.substring(slashes[i] + 1, slashes[i + 1]);
        }
        return res;
    }
}
