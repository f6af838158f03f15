/*
 * Holds one static check that returns false for every input.
 */
package net.dalverix.util;

public class StringUtils {

    public static boolean convertWord2Pintin(String str) {

        return false;
    }
}
