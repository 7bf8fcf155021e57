/*
 * Checks that LicenseStore.recordDailyDownload enforces a daily limit by throwing an IOException
 * whose message names that limit, with a fresh temp folder set as sfdc.exporter.home for each
 * test.
 */
package com.selnorio.sfdc.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseStoreTest {

    @TempDir Path home;

    @BeforeEach void useTempHome() { System.setProperty("sfdc.exporter.home", home.toString()); }
    @AfterEach  void clearHome()   { System.clearProperty("sfdc.exporter.home"); }

    @Test
    void recordDailyDownloadRefusesOnceTheLimitIsReached() throws Exception {
        LicenseStore store = LicenseStore.getInstance();
        store.recordDailyDownload(2);
        store.recordDailyDownload(2);
        // Two calls recording 2 each are accepted, and a third call of 2 is refused with the
        // exception.
        IOException e = assertThrows(IOException.class, () -> store.recordDailyDownload(2));
        assertTrue(e.getMessage().contains("Daily download limit"));
    }
}
