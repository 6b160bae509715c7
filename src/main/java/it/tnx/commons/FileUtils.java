/*
 * Reads files through Apache Commons IO, always decoding them as UTF-8 whatever the file declares.
 */
package it.tnx.commons;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * The whole file as UTF-8 text.
     */
    public static String readContent(File f) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(f, StandardCharsets.UTF_8);
    }
}
