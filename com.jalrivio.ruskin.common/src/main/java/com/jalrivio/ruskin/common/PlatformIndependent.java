package com.jalrivio.ruskin.common;

import java.io.File;

/**
 * Utility class which deals with any cross platform (or compatibility) issues which may arise
 */
public class PlatformIndependent {

    /**
     * Given a file path which may be delineated with '/' or '\', return the string with all delimiters being the correct delimiter type for this OS.
     * Runs of consecutive delimiters are collapsed into one.
     * @param path the path to convert
     * @return the converted path
     */
    public static String convertPath(final String path) {
        // The backslash escapes File.separator in the replacement, where a bare Windows "\" would
        // be read as an escape. On Unix, "a//b\c" gives "a/b/c".
        return path.replaceAll("[/\\\\]+", "\\" + File.separator);
    }

}
