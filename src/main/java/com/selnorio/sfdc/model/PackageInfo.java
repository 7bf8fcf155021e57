package com.selnorio.sfdc.model;

public final class PackageInfo {

    /**
     * Value-object describing a package covered by the license.
     */
    public java.lang.String name;
    public int installs;
    public long dailyLimit; // 0 = unlimited
    private java.lang.String expiresOn; // "yyyy-MM-dd" or ISO timestamp
    public boolean published;
    public boolean trial;

    public java.lang.String listingUrl;

    /** No-arg constructor. */
    public PackageInfo() { }

    /**
     * Creates a fully-populated {@link PackageInfo}.
     *
     * @param name display name
     * @param installs install count
     * @param dailyLimit daily limit, 0 = unlimited
     * @param expiresOn expiry date string or null
     * @param published whether the package is published
     */
    public PackageInfo(java.lang.String name, int installs, long dailyLimit,
                       java.lang.String expiresOn, boolean published) {
        this.name = name;
        this.installs = installs;
        this.dailyLimit = dailyLimit;
        this.expiresOn = expiresOn;
        this.published = published;
    }

    /**
     * Returns a human-readable daily limit.
     *
     * @return "Unlimited" when dailyLimit=0, otherwise "N/day"
     */
    public final java.lang.String dailyLimitText() {
        // Only exactly 0 reads as unlimited. A negative limit prints as, for example, "-5/day".
        return dailyLimit == 0 ? "Unlimited" : dailyLimit + "/day";
    }

    /**
     * Returns a human-readable expiry string.
     *
     * @return stored expiry date or "Never expires"
     */
    public final java.lang.String expiryText() {
        return expiresOn == null || expiresOn.isBlank() ? "Never expires" : expiresOn;
    }

    /**
     * Returns {@code true} if the expiry date has already passed.
     * Packages with no expiry date are never considered expired.
     *
     * @return {@code true} if today is after {@code expiresOn}
     */
    public final boolean isExpired() {
        if (expiresOn == null || expiresOn.isBlank())
            return false;
        try {
            // Only the first 10 characters are used, so an ISO timestamp compares by date alone. A
            // package counts as expired only from the day after expiresOn, measured in the system
            // default zone. Shorter or unparseable text throws, and that case is treated as not
            // expired.
            return java.time.LocalDate.parse(expiresOn.substring(0, 10))
                    .isBefore(java.time.LocalDate.now());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final java.lang.String toString() {
        // A null name prints as "null".
        return String.format("%s | %s | Installs: %d", name, dailyLimitText(), installs);
    }

}
