/*
 * Holds one export job's settings in public mutable fields and converts them to and from a
 * JSONObject for storage. toJson writes each field under a fixed key, enums as their names and
 * instants as ISO-8601 text, and writes several nullable strings and instants as empty strings.
 * fromJson reads the same keys back, using the field defaults when a key is absent and turning
 * empty instant strings into null or the current time. Enum values go through valueOf on load, so
 * an unknown name throws IllegalArgumentException instead of falling back. The two setters
 * normalise scheduling input before storing it.
 */
package com.selnorio.sfdc.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JobConfig {

    /**
     * Kind of export a job performs.
     *
     * <p>
     * The whole config is serialised via
     * {@link #toJson()} and
     * {@link #fromJson(org.json.JSONObject)}.
     */

    public enum JobType {
        /**
         * Every enum in this class is saved by name() and restored with valueOf, so renaming or
         * removing a constant stops configs saved under the old name from loading.
         */
        BULK_DOWNLOAD, RECORD_DOWNLOAD, CSV_DOWNLOAD, NOTES_DOWNLOAD, LIST_VIEW_DOWNLOAD,
        ENHANCED_NOTES_DOWNLOAD,
        RICH_TEXT_DOWNLOAD
    }

    // -------------------------------------------------------------------------
    // Export filters
    // -------------------------------------------------------------------------

    public enum FileType {
        /**
         * ALL is the default both for a new instance and for a stored config without the fileType
         * key.
         */
        FILES, ATTACHMENTS, STATIC_RESOURCES, DOCUMENTS, FILES_AND_ATTACHMENTS, ALL
    }

    // -------------------------------------------------------------------------
    // File naming
    // -------------------------------------------------------------------------

    public enum NamingMode {
        ORIGINAL, RECORD_ID
    }

    public enum GroupFolderMode {
        BY_NAME, BY_ID
    }

    // -------------------------------------------------------------------------
    // Scheduling
    // -------------------------------------------------------------------------

    public enum ScheduleType {
        ONE_TIME, DAILY, WEEKLY, BIWEEKLY, MONTHLY, YEARLY, IMMEDIATE
    }

    public enum ScheduleMode {
        BUILDER, CRON
    }

    // -------------------------------------------------------------------------
    // Rich text
    // -------------------------------------------------------------------------

    public enum RichTextExportMode {
        IMAGES, PDF
    }

    // -------------------------------------------------------------------------
    // Fields — identity
    // -------------------------------------------------------------------------

    public String jobId;
    public String jobName; // human-readable label
    public String connectionId;
    /**
     * Has no default, so it must be assigned before toJson, which calls name() on it; fromJson
     * substitutes BULK_DOWNLOAD when the key is missing.
     */
    public JobType jobType;

    // -------------------------------------------------------------------------
    // Fields — export targets
    // -------------------------------------------------------------------------

    public List<String> sobjectNames = new ArrayList<>();
    /**
     * The lists start empty rather than null; fromJson appends into these instances and toJson
     * wraps each in a JSONArray.
     */
    public List<String> recordIds = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Fields — export filters
    // -------------------------------------------------------------------------

    public FileType fileType = FileType.ALL;
    public String filterSoql = "";

    public boolean includeChildren;
    public List<String> childObjectNames = new ArrayList<>();

    /**
     * Null on a new instance, but toJson writes null as an empty string and fromJson reads a
     * missing key as empty, so after one save and load it is empty rather than null.
     */
    public String outputDirectory;

    public NamingMode namingMode = NamingMode.ORIGINAL;
    /**
     * Defaults to true both here and in fromJson, unlike the other booleans, which default to
     * false.
     */
    public boolean groupByRecord = true;
    public GroupFolderMode groupFolderMode = GroupFolderMode.BY_NAME;

    public boolean incrementalMode;

    public ScheduleType scheduleType = ScheduleType.IMMEDIATE;
    public ScheduleMode scheduleMode = ScheduleMode.BUILDER;
    /**
     * Null is stored as an empty string and read back as null; other values round-trip as ISO-8601
     * text through Instant.toString and Instant.parse.
     */
    public Instant scheduledAt;

    public String scheduleTime = "";
    /**
     * Written as a JSONArray and read back element by element with getInt.
     */
    public List<Integer> scheduleDaysOfWeek = new ArrayList<>();
    public int scheduleDayOfMonth = 1; // 1-31
    public String cronExpression = "";

    public boolean paused;

    // -------------------------------------------------------------------------
    // Fields — CSV download
    // -------------------------------------------------------------------------

    public String csvFilePath;

    public String csvObjectName;

    public String listViewId;

    public List<String> richTextFields = new ArrayList<>();

    public RichTextExportMode richTextExportMode = RichTextExportMode.IMAGES;

    public String notesFormat = "TXT";

    public boolean mergeNotes;

    public boolean notesNewPage;

    /**
     * The same dash literal is the fallback in toJson and fromJson, so change all three together.
     */
    public String notesSeparator = "------------------------------";

    // -------------------------------------------------------------------------
    // Fields — run metadata
    // -------------------------------------------------------------------------

    public Instant lastRunAt;

    /**
     * Set when the object is built; fromJson replaces it with the stored instant, or with the load
     * time when the key is missing or empty.
     */
    public Instant createdAt = Instant.now();

    /**
     * Private, and within this class assigned only at construction and in fromJson; toJson writes
     * it as ISO-8601 text.
     */
    private Instant updatedAt = Instant.now();

    /**
     * Serialises this config to an {@link org.json.JSONObject}.
     *
     * @return populated {@link org.json.JSONObject}
     */
    public final JSONObject toJson() {
        // Keys mostly match field names, except "id" and "name", which hold jobId and jobName;
        // fromJson must read the same keys.
        JSONObject o = new JSONObject();
        o.put("id", jobId);
        o.put("name", jobName);
        o.put("connectionId", connectionId);
        o.put("jobType", jobType.name());
        o.put("sobjectNames", new JSONArray(sobjectNames));
        o.put("recordIds", new JSONArray(recordIds));
        o.put("fileType", fileType.name());
        o.put("filterSoql", filterSoql);
        o.put("includeChildren", includeChildren);
        o.put("childObjectNames", new JSONArray(childObjectNames));
        // Nullable strings here and below are written as empty strings, so the stored object
        // always carries the key.
        o.put("outputDirectory", outputDirectory != null ? outputDirectory : "");
        o.put("namingMode", namingMode.name());
        o.put("groupByRecord", groupByRecord);
        o.put("groupFolderMode", groupFolderMode.name());
        o.put("incrementalMode", incrementalMode);
        o.put("scheduleType", scheduleType.name());
        o.put("scheduleMode", scheduleMode.name());
        o.put("scheduledAt", scheduledAt != null ? scheduledAt.toString() : "");
        o.put("scheduleTime", scheduleTime != null ? scheduleTime : "");
        o.put("scheduleDaysOfWeek", new JSONArray(scheduleDaysOfWeek));
        o.put("scheduleDayOfMonth", scheduleDayOfMonth);
        o.put("cronExpression", cronExpression != null ? cronExpression : "");
        o.put("paused", paused);
        o.put("csvFilePath", csvFilePath != null ? csvFilePath : "");
        o.put("csvObjectName", csvObjectName != null ? csvObjectName : "");
        o.put("listViewId", listViewId != null ? listViewId : "");
        o.put("richTextFields", new JSONArray(richTextFields));
        o.put("richTextExportMode", richTextExportMode.name());
        o.put("notesFormat", notesFormat);
        o.put("mergeNotes", mergeNotes);
        o.put("notesNewPage", notesNewPage);
        o.put("notesSeparator", notesSeparator != null ? notesSeparator : "------------------------------");
        o.put("lastRunAt", lastRunAt != null ? lastRunAt.toString() : "");
        // Written without a null check, so createdAt must stay non-null; the initialiser and
        // fromJson both set it.
        o.put("createdAt", createdAt.toString());
        o.put("updatedAt", updatedAt != null ? updatedAt.toString() : Instant.now().toString());
        return o;
    }

    /**
     * Deserialises a {@link org.json.JSONObject}
     * into a {@link JobConfig}, tolerating missing fields.
     *
     * @param o source {@link org.json.JSONObject}
     * @return populated {@link JobConfig}
     */
    public static JobConfig fromJson(JSONObject o) {
        JobConfig j = new JobConfig();
        j.jobId = o.optString("id", "");
        j.jobName = o.optString("name", "");
        j.connectionId = o.optString("connectionId", "");
        // valueOf throws IllegalArgumentException for a stored name that is not a JobType
        // constant, such as a misspelled "BULK_DOWNLOADS"; only a missing key gets the
        // BULK_DOWNLOAD default. The other enum fields below behave the same way.
        j.jobType = JobType.valueOf(o.optString("jobType", JobType.BULK_DOWNLOAD.name()));
        j.fileType = FileType.valueOf(o.optString("fileType", FileType.ALL.name()));
        j.filterSoql = o.optString("filterSoql", "");
        j.includeChildren = o.optBoolean("includeChildren", false);
        // optJSONArray yields null when the key is absent, which leaves the list empty; elements
        // are appended to the list created with the instance.
        var children = o.optJSONArray("childObjectNames");
        if (children != null)
            for (int i = 0; i < children.length(); i++)
                j.childObjectNames.add(children.getString(i));
        j.outputDirectory = o.optString("outputDirectory", "");
        j.namingMode = NamingMode.valueOf(o.optString("namingMode", NamingMode.ORIGINAL.name()));
        j.groupByRecord = o.optBoolean("groupByRecord", true);
        j.groupFolderMode = GroupFolderMode.valueOf(o.optString("groupFolderMode", GroupFolderMode.BY_NAME.name()));
        j.incrementalMode = o.optBoolean("incrementalMode", false);
        j.scheduleType = ScheduleType.valueOf(o.optString("scheduleType", ScheduleType.IMMEDIATE.name()));
        j.scheduleMode = ScheduleMode.valueOf(o.optString("scheduleMode", ScheduleMode.BUILDER.name()));
        j.scheduleTime = o.optString("scheduleTime", "");
        var da = o.optJSONArray("scheduleDaysOfWeek");
        if (da != null)
            for (int i = 0; i < da.length(); i++)
                j.scheduleDaysOfWeek.add(da.getInt(i));
        // Read without clamping, so a stored 40 stays 40 and 0 stays 0; only setScheduleDayOfMonth
        // limits the range.
        j.scheduleDayOfMonth = o.optInt("scheduleDayOfMonth", 1);
        j.cronExpression = o.optString("cronExpression", "");
        j.paused = o.optBoolean("paused", false);
        j.csvFilePath = o.optString("csvFilePath", "");
        j.csvObjectName = o.optString("csvObjectName", "");
        j.listViewId = o.optString("listViewId", "");
        var rtf = o.optJSONArray("richTextFields");
        if (rtf != null)
            for (int i = 0; i < rtf.length(); i++)
                j.richTextFields.add(rtf.getString(i));
        j.richTextExportMode = RichTextExportMode.valueOf(
                o.optString("richTextExportMode", RichTextExportMode.IMAGES.name()));
        j.notesFormat = o.optString("notesFormat", "TXT");
        j.mergeNotes = o.optBoolean("mergeNotes", false);
        j.notesNewPage = o.optBoolean("notesNewPage", false);
        j.notesSeparator = o.optString("notesSeparator", "------------------------------");
        var soa = o.optJSONArray("sobjectNames");
        if (soa != null)
            for (int i = 0; i < soa.length(); i++)
                j.sobjectNames.add(soa.getString(i));
        var ria = o.optJSONArray("recordIds");
        if (ria != null)
            for (int i = 0; i < ria.length(); i++)
                j.recordIds.add(ria.getString(i));
        String sa = o.optString("scheduledAt", "");
        // An empty string means no value and maps to null; a non-empty string that is not ISO-8601
        // makes Instant.parse throw DateTimeParseException.
        j.scheduledAt = sa.isEmpty() ? null : Instant.parse(sa);
        String la = o.optString("lastRunAt", "");
        j.lastRunAt = la.isEmpty() ? null : Instant.parse(la);
        String ca = o.optString("createdAt", "");
        // Unlike scheduledAt and lastRunAt, a missing createdAt or updatedAt becomes the current
        // time rather than null, so both are non-null after loading.
        j.createdAt = ca.isEmpty() ? Instant.now() : Instant.parse(ca);
        String ua = o.optString("updatedAt", "");
        j.updatedAt = ua.isEmpty() ? Instant.now() : Instant.parse(ua);
        return j;
    }

    /**
     * Sets the run time.
     * Null is treated as empty string.
     *
     * @param t time string
     */
    public final void setScheduleTime(String t) {
        // Only this setter normalises null; assigning the public field directly can still leave it
        // null, which toJson then writes as an empty string.
        this.scheduleTime = t != null ? t : "";
    }

    /**
     * Sets the day-of-month for MONTHLY schedules, clamped 1-31.
     *
     * @param d day 1-31
     */
    public final void setScheduleDayOfMonth(int d) {
        // Takes the min with 31, then the max with 1: 45 becomes min(31,45)=31, 0 becomes
        // max(1,0)=1, and 15 is kept.
        this.scheduleDayOfMonth = Math.max(1, Math.min(31, d));
    }
}
