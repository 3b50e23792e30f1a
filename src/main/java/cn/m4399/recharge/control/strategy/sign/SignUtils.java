/*
 * Concatenates the parts with no separator and Base64-encodes the UTF-8 bytes; nativeDecode
 * reverses that to the joined text, not to the parts, so callers split on separators they put in
 * themselves, as PayServerStub does with "|".
 */
package cn.m4399.recharge.control.strategy.sign;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes the signs that the SDK and the pay server exchange. The native library that once did
 * this is not to be had, so the parts are joined and encoded as UTF-8 in Base64, which
 * {@link #nativeDecode} reverses.
 */
public class SignUtils {
    
    private static final Charset UTF8 = Charset.forName("UTF-8");
    
    /** Joins the parts and encodes them. */
    public static String nativeEncode(String[] parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part);
        }
        // NO_WRAP leaves out line breaks, so the sign stays one line; for example {"a", "|", "b"}
        // joins to "a|b" before encoding.
        return Base64.encodeToString(joined.toString().getBytes(UTF8), Base64.NO_WRAP);
    }
    
    /** The joined text back, or "" when sign is no encoding. */
    public static String nativeDecode(String sign) {
        try {
            return new String(Base64.decode(sign, Base64.DEFAULT), UTF8);
        } catch (IllegalArgumentException e) {
            // Input that isn't valid Base64 gives an empty string, which a caller splitting on "|"
            // sees as a single empty part.
            return "";
        }
    }
}
