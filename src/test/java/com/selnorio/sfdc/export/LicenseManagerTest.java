/*
 * Tests LicenseManager.validateLicense offline, using the LicenseStore singleton while the home
 * property points at a temporary folder. With no activation it answers an inactive trial. A stored
 * licence counts as published only while its last validation is within a week and its expiry date
 * has not passed.
 */
package com.selnorio.sfdc.export;

import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.model.PackageInfo;
import com.selnorio.sfdc.util.LicenseStore;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence server is unreachable here, so validateLicense runs its offline paths. */
class LicenseManagerTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @TempDir Path home;

    @BeforeEach void useTempHome() { System.setProperty("sfdc.exporter.home", home.toString()); }
    @AfterEach  void clearHome()   { System.clearProperty("sfdc.exporter.home"); }

    @Test
    void withoutActivationAnswersInactiveTrial() throws Exception {
        PackageInfo info = new LicenseManager(LicenseStore.getInstance()).validateLicense();
        assertTrue(info.trial);
        assertFalse(info.published);
    }

    @Test
    void unreachableServerFallsBackToCacheValidatedWithinAWeekAndNotExpired() throws Exception {
        LicenseStore store = LicenseStore.getInstance();
        LicenseManager manager = new LicenseManager(store);
        // LocalDate.toString gives the ISO yyyy-MM-dd form passed as the expiry.
        String nextYear = LocalDate.now().plusYears(1).toString();

        store.storeLicense("1234567890", "0123456789", "standard", 1, 500L, nextYear);
        // Last validated one day ago, inside the seven-day window.
        store.setLastValidatedEpoch(System.currentTimeMillis() - DAY_MS);
        PackageInfo fresh = manager.validateLicense();
        assertTrue(fresh.published);
        assertEquals("standard", fresh.name);

        // Eight days ago falls outside the window, so the cached licence is no longer accepted.
        store.setLastValidatedEpoch(System.currentTimeMillis() - 8 * DAY_MS);
        assertFalse(manager.validateLicense().published);

        // Validation time is reset to now with an expiry of yesterday, so the expiry date alone is
        // what fails the check.
        store.storeLicense("1234567890", "0123456789", "standard", 1, 500L, LocalDate.now().minusDays(1).toString());
        store.setLastValidatedEpoch(System.currentTimeMillis());
        assertFalse(manager.validateLicense().published);
    }
}
