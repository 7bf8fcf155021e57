package com.selnorio.sfdc.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * File helpers: the app home directory, atomic writes and safe file names.
 */
public final class FileUtils {

    /** System property that points the app home directory elsewhere (tests, tries). */
    private static final String HOME_PROPERTY = "sfdc.exporter.home";

    private FileUtils() { }

    // ── App home ──────────────────────────────────────────────────────────────

    /**
     * Returns the folder holding connections/, jobs/, job-history/, logs/,
     * exports/ and the settings files: ~/.sfdc-file-exporter unless the
     * system property sfdc.exporter.home is set. Created on first use.
     */
    public static Path getAppHomeDir() {
        String override = System.getProperty(HOME_PROPERTY);
        Path home = override != null && !override.isBlank()
                ? Path.of(override)
                : Path.of(System.getProperty("user.home"), ".sfdc-file-exporter");
        try {
            Files.createDirectories(home);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create app home " + home, e);
        }
        return home;
    }

    // ── Reading and writing ───────────────────────────────────────────────────

    public static String readText(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** Writes to a temporary file in the same folder, then moves it over the target. */
    public static void writeTextAtomic(Path file, String text) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    public static void ensureParentDirs(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
    }

    // ── Names and paths ───────────────────────────────────────────────────────

    /** Replaces characters not allowed in file names; trailing dots and spaces are dropped. */
    public static String sanitizeFileName(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        s = s.replaceAll("[. ]+$", "");
        return s.isEmpty() ? "_" : s;
    }

    /** Returns dir/fileName, or dir/"name (1).ext", "name (2).ext" … when the name is taken. */
    public static Path uniquePath(Path dir, String fileName) {
        Path candidate = dir.resolve(fileName);
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext  = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; Files.exists(candidate); i++) {
            candidate = dir.resolve(base + " (" + i + ")" + ext);
        }
        return candidate;
    }

    /** Resolves child against base; refuses a child that would land outside base. */
    public static Path resolveInside(Path base, String child) {
        Path root = base.toAbsolutePath().normalize();
        Path resolved = root.resolve(child).normalize();
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("Path escapes the export folder: " + child);
        }
        return resolved;
    }

    // ── Display ───────────────────────────────────────────────────────────────

    /** Formats a byte count, e.g. "512 B", "1.2 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = { "KB", "MB", "GB", "TB" };
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /** Returns the deepest cause's message, or its class name if it has none. */
    public static String rootMessage(Throwable ex) {
        Throwable cur = ex;
        while (cur.getCause() != null) cur = cur.getCause();
        String msg = cur.getMessage();
        return msg != null ? msg : cur.getClass().getSimpleName();
    }
}
