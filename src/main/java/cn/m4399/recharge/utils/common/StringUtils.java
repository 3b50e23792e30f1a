/*
 * Tests for emptiness, accepting null; whitespace counts as content, so " " is not empty.
 */
package cn.m4399.recharge.utils.common;

/**
 * String helpers.
 */
public class StringUtils {
    
    /** Whether str is null or has no characters. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
