package com.ixtator.trusted.util;

public class AddutilCP {
    static {
        System.loadLibrary("djcp20");
    }

    public static synchronized native boolean CPisWindows();

    /**
     * Empty segments are kept; an empty string yields a single empty entry.
     */
    public static String[] strtoarr(final String str) {
        int cnt = 0;
        for (int i = 0; i != str.length(); i++) {
            if (str.charAt(i) == '/')
                cnt++;
        }
        // The last slot holds the string length as an end marker, so the final segment runs to the
        // end of the string.
        final int[] jsh = new int[(cnt + 1)];
        int j = 0;
        for (int i = 0; i != str.length(); i++) {
            if (str.charAt(i) == '/')
                jsh[j++] = i;
        }
        jsh[cnt] = str.length();

        // One entry per slash plus one, so "CurrentUser/CA" gives ["CurrentUser", "CA"], while
        // "a//b/" gives ["a", "", "b", ""].
        final String[] res = new String[jsh.length];

        res[0] = str.substring(0, jsh[0]);
        for (int i = 0; i != jsh.length - 1; i++) {
            res[i + 1] = str.substring(jsh[i] + 1, jsh[i + 1]);
        }
        return res;
    }
}
