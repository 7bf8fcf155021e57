package com.selnorio.sfdc.model;

import java.time.Instant;

import org.b.a;
import org.b.c;

public final class JobConfig {

    /**
     * Kind of export a job performs.
     *
     * <p>
     * The whole config is serialised via
     * {@link #toJson()} and
     * {@link #fromJson(org.b.c)}.
     */

    public enum JobType {
        BULK_DOWNLOAD, RECORD_DOWNLOAD, CSV_DOWNLOAD, NOTES_DOWNLOAD, LIST_VIEW_DOWNLOAD,
        ENHANCED_NOTES_DOWNLOAD,
        RICH_TEXT_DOWNLOAD
    }

    // -------------------------------------------------------------------------
    // Export filters
    // -------------------------------------------------------------------------

    public enum FileType {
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

    public java.lang.String jobId;
    public java.lang.String jobName; // human-readable label
    public java.lang.String connectionId;
    public JobType jobType;

    // -------------------------------------------------------------------------
    // Fields — export targets
    // -------------------------------------------------------------------------

    public java.util.List<java.lang.String> sobjectNames = new java.util.ArrayList<>();
    public java.util.List<java.lang.String> recordIds = new java.util.ArrayList<>();

    // -------------------------------------------------------------------------
    // Fields — export filters
    // -------------------------------------------------------------------------

    public FileType fileType = FileType.ALL;
    public java.lang.String filterSoql = "";

    public boolean includeChildren;
    public java.util.List<java.lang.String> childObjectNames = new java.util.ArrayList<>();

    public java.lang.String outputDirectory;

    public NamingMode namingMode = NamingMode.ORIGINAL;
    public boolean groupByRecord = true;
    public GroupFolderMode groupFolderMode = GroupFolderMode.BY_NAME;

    public boolean incrementalMode;

    public ScheduleType scheduleType = ScheduleType.IMMEDIATE;
    public ScheduleMode scheduleMode = ScheduleMode.BUILDER;
    public Instant scheduledAt;

    public java.lang.String scheduleTime = "";
    public java.util.List<Integer> scheduleDaysOfWeek = new java.util.ArrayList<>();
    public int scheduleDayOfMonth = 1; // 1-31
    public java.lang.String cronExpression = "";

    public boolean paused;

    // -------------------------------------------------------------------------
    // Fields — CSV download
    // -------------------------------------------------------------------------

    public java.lang.String csvFilePath;

    public java.lang.String csvObjectName;

    public java.lang.String listViewId;

    public java.util.List<java.lang.String> richTextFields = new java.util.ArrayList<>();

    public RichTextExportMode richTextExportMode = RichTextExportMode.IMAGES;

    public java.lang.String notesFormat = "TXT";

    public boolean mergeNotes;

    public boolean notesNewPage;

    public java.lang.String notesSeparator = "------------------------------";

    // -------------------------------------------------------------------------
    // Fields — run metadata
    // -------------------------------------------------------------------------

    public Instant lastRunAt;

    public Instant createdAt = Instant.now();

    private Instant updatedAt = Instant.now();

    /**
     * Serialises this config to an {@link org.b.c}.
     *
     * @return populated {@link org.b.c}
     */
    public final c toJson() {
        c o = new c();
        o.a("id", (Object) jobId);
        o.a("name", (Object) jobName);
        o.a("connectionId", (Object) connectionId);
        o.a("jobType", (Object) jobType.name());
        o.a("sobjectNames", new a(sobjectNames));
        o.a("recordIds", new a(recordIds));
        o.a("fileType", (Object) fileType.name());
        o.a("filterSoql", (Object) filterSoql);
        o.b("includeChildren", includeChildren);
        o.a("childObjectNames", new a(childObjectNames));
        o.a("outputDirectory", outputDirectory != null ? (Object) outputDirectory : "");
        o.a("namingMode", (Object) namingMode.name());
        o.b("groupByRecord", groupByRecord);
        o.a("groupFolderMode", (Object) groupFolderMode.name());
        o.b("incrementalMode", incrementalMode);
        o.a("scheduleType", (Object) scheduleType.name());
        o.a("scheduleMode", (Object) scheduleMode.name());
        o.a("scheduledAt", scheduledAt != null ? (Object) scheduledAt.toString() : "");
        o.a("scheduleTime", scheduleTime != null ? (Object) scheduleTime : "");
        o.a("scheduleDaysOfWeek", new a(scheduleDaysOfWeek));
        o.b("scheduleDayOfMonth", scheduleDayOfMonth);
        o.a("cronExpression", cronExpression != null ? (Object) cronExpression : "");
        o.b("paused", paused);
        o.a("csvFilePath", csvFilePath != null ? (Object) csvFilePath : "");
        o.a("csvObjectName", csvObjectName != null ? (Object) csvObjectName : "");
        o.a("listViewId", listViewId != null ? (Object) listViewId : "");
        o.a("richTextFields", new a(richTextFields));
        o.a("richTextExportMode", (Object) richTextExportMode.name());
        o.a("notesFormat", (Object) notesFormat);
        o.b("mergeNotes", mergeNotes);
        o.b("notesNewPage", notesNewPage);
        o.a("notesSeparator", notesSeparator != null ? (Object) notesSeparator : "------------------------------");
        o.a("lastRunAt", lastRunAt != null ? (Object) lastRunAt.toString() : "");
        o.a("createdAt", (Object) createdAt.toString());
        o.a("updatedAt", updatedAt != null ? (Object) updatedAt.toString() : (Object) Instant.now().toString());
        return o;
    }

    /**
     * Deserialises a {@link org.b.c}
     * into a {@link JobConfig}, tolerating missing fields.
     *
     * @param o source {@link org.b.c}
     * @return populated {@link JobConfig}
     */
    public static JobConfig fromJson(c o) {
        JobConfig j = new JobConfig();
        j.jobId = o.a("id", "");
        j.jobName = o.a("name", "");
        j.connectionId = o.a("connectionId", "");
        j.jobType = JobType.valueOf(o.a("jobType", JobType.BULK_DOWNLOAD.name()));
        j.fileType = FileType.valueOf(o.a("fileType", FileType.ALL.name()));
        j.filterSoql = o.a("filterSoql", "");
        j.includeChildren = o.a("includeChildren", false);
        var ca = o.d("childObjectNames");
        if (ca != null)
            for (int i = 0; i < ca.a.size(); i++)
                j.childObjectNames.add(ca.d(i));
        j.outputDirectory = o.a("outputDirectory", "");
        j.namingMode = NamingMode.valueOf(o.a("namingMode", NamingMode.ORIGINAL.name()));
        j.groupByRecord = o.a("groupByRecord", true);
        j.groupFolderMode = GroupFolderMode.valueOf(o.a("groupFolderMode", GroupFolderMode.BY_NAME.name()));
        j.incrementalMode = o.a("incrementalMode", false);
        j.scheduleType = ScheduleType.valueOf(o.a("scheduleType", ScheduleType.IMMEDIATE.name()));
        j.scheduleMode = ScheduleMode.valueOf(o.a("scheduleMode", ScheduleMode.BUILDER.name()));
        j.scheduleTime = o.a("scheduleTime", "");
        var da = o.d("scheduleDaysOfWeek");
        if (da != null)
            for (int i = 0; i < da.a.size(); i++)
                j.scheduleDaysOfWeek.add(da.b(i));
        j.scheduleDayOfMonth = o.a("scheduleDayOfMonth", 1);
        j.cronExpression = o.a("cronExpression", "");
        j.paused = o.a("paused", false);
        j.csvFilePath = o.a("csvFilePath", "");
        j.csvObjectName = o.a("csvObjectName", "");
        j.listViewId = o.a("listViewId", "");
        var rtf = o.d("richTextFields");
        if (rtf != null)
            for (int i = 0; i < rtf.a.size(); i++)
                j.richTextFields.add(rtf.d(i));
        j.richTextExportMode = RichTextExportMode.valueOf(
                o.a("richTextExportMode", RichTextExportMode.IMAGES.name()));
        j.notesFormat = o.a("notesFormat", "TXT");
        j.mergeNotes = o.a("mergeNotes", false);
        j.notesNewPage = o.a("notesNewPage", false);
        j.notesSeparator = o.a("notesSeparator", "------------------------------");
        var soa = o.d("sobjectNames");
        if (soa != null)
            for (int i = 0; i < soa.a.size(); i++)
                j.sobjectNames.add(soa.d(i));
        var ria = o.d("recordIds");
        if (ria != null)
            for (int i = 0; i < ria.a.size(); i++)
                j.recordIds.add(ria.d(i));
        String sa = o.a("scheduledAt", "");
        j.scheduledAt = sa.isEmpty() ? null : Instant.parse(sa);
        String la = o.a("lastRunAt", "");
        j.lastRunAt = la.isEmpty() ? null : Instant.parse(la);
        String ca2 = o.a("createdAt", "");
        j.createdAt = ca2.isEmpty() ? Instant.now() : Instant.parse(ca2);
        j.updatedAt = Instant.now();
        return j;
    }

    /**
     * Sets the run time.
     * Null is treated as empty string.
     *
     * @param t time string
     */
    public final void setScheduleTime(java.lang.String t) {
        this.scheduleTime = t != null ? t : "";
    }

    /**
     * Sets the day-of-month for MONTHLY schedules, clamped 1-31.
     *
     * @param d day 1-31
     */
    public final void setScheduleDayOfMonth(int d) {
        this.scheduleDayOfMonth = Math.max(1, Math.min(31, d));
    }
}
