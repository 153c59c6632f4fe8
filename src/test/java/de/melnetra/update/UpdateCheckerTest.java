/*
 * Checks that UpdateChecker.newestClientVersion picks the newest version from a JSON file listing
 * and returns null when no name matches.
 */
package de.melnetra.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    /** The download server lists melnetra-<version>.jar files, as the class documents. */
    @Test
    void newestClientVersionReadsTheDocumentedJarNames() {
        String listing = """
                [{"name": "melnetra-1.9.0.jar"}, {"name": "melnetra-1.10.0.jar"},
                 {"name": "melnetra-2.0.0.zip"}, {"name": "readme.txt"}, {"size": 3}]""";
        // 1.10.0 beats 1.9.0, so versions compare by number, not as text. The .zip, the readme and
        // the entry with no name are all skipped.
        assertEquals("1.10.0", UpdateChecker.newestClientVersion(listing));
        // A jar without the melnetra- prefix does not count.
        assertNull(UpdateChecker.newestClientVersion("[{\"name\": \"other-3.0.0.jar\"}]"));
    }
}
