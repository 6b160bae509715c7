/*
 * Turns a stored password back into text: surrounding spaces are trimmed before decoding, and text
 * that is not Base64 makes the decoder throw IllegalArgumentException.
 */
package gestioneFatture;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class iniFileProp {

    /**
     * A stored password is kept as Base64 of its UTF-8 text; blank stays blank.
     */
    public static String decrypt(String s) {
        if (s == null || s.isBlank()) {
            return s;
        }
        return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }
}
