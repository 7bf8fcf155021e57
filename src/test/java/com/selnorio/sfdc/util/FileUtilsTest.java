/*
 * Checks two export path helpers: uniquePath returns the first free name, so with report.pdf and
 * report (1).pdf present it gives report (2).pdf, and resolveInside throws
 * IllegalArgumentException for a name that climbs out with two dots.
 */
package com.selnorio.sfdc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void exportPathsNeverOverwriteOrEscapeTheExportFolder(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("report.pdf"), "x");
        Files.writeString(dir.resolve("report (1).pdf"), "x");
        assertEquals(dir.resolve("report (2).pdf"), FileUtils.uniquePath(dir, "report.pdf"));
        assertThrows(IllegalArgumentException.class, () -> FileUtils.resolveInside(dir, "../outside"));
    }
}
