/*
 * Holds one static helper that URL-encodes form values.
 */
package com.elravo.giservices.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class GIUtils {
    /**
     * URL-encodes a form value as UTF-8; null becomes "".
     */
    public static String Encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns spaces into '+', so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this line is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
