/*
 * Byte-array helpers: an element-by-element equality test, and a boxed hex dump that shows sixteen
 * bytes per row, first as hex and then as printable characters.
 */
package com.ixtator.trusted.util;

import java.util.Formatter;

public class Arrays {
    /**
     * Lengths are compared first, so arrays of different size return false without touching any
     * element; a null argument throws.
     */
    public static boolean areEqual(final byte a[], final byte b[]) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i != a.length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    public static String toString(final byte[] bytes, final int start, int len) {
        final StringBuilder sb = new StringBuilder();

        final Formatter f = new Formatter(sb);

        int spaces = 0;

        // Trailing spaces and NULs are dropped from the dump and only counted; the footer line
        // reports them instead.
        while ((len > 0) && ((bytes[start + len - 1] == 0x20) || (bytes[start + len - 1] == 0))) {
            spaces++;
            len--;
        }

        // Rounds up to whole rows: for len 20 this gives 1 row, then 2 because 16 < 20.
        int rows = len / 16;

        if ((rows * 16) < len) {
            rows++;
        }

        sb.append("+-------------------------------------------------------------------------+\n");

        for (int i = 0; i < rows; i++) {
            f.format("| %1$4x: ", (i * 16));

            for (int j = 0; j < 16; j++) {
                if (((i * 16) + j) >= len) {
                    sb.append("   ");
                } else {
                    // Negative bytes still print as two hex digits because Formatter adds 256 to a
                    // negative Byte for %x; a '-' after the eighth byte splits the row in half.
                    f.format("%1$02x%2$c", bytes[start + (i * 16) + j],((j == 7) ? '-' : ' '));
                }
            }

            sb.append(" ");

            for (int j = 0; j < 16; j++) {
                if (((i * 16) + j) >= len) {
                    sb.append(" ");
                } else {
                    // The byte keeps its sign, so bytes 0x80 and above are negative and print
                    // as '.' like the other non-printable bytes.
                    int ch = bytes[start + (i * 16) + j];

                    if (ch < 32 || ch > 126) {
                        ch = 0x2e;
                    }

                    f.format("%1$c", ch);
                }
            }

            sb.append(" |\n");
        }

        if (spaces > 0) {
            // Prints, in decimal, the length before trimming.
            f.format("| %1$4d - <SPACES/NULS>%n", (len + spaces));
        }

        sb.append("+-------------------------------------------------------------------------+");

        return sb.toString();
    }
}
