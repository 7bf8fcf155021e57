/*
 * Checks that JobConfig survives a trip through JSON in both directions. One test fills every
 * field with a non-default value, serializes it with toJson, reparses the text with fromJson and
 * compares field by field. The other parses a JSON object holding only an id and checks the
 * defaults fromJson supplies for everything absent. A field added to the class therefore needs a
 * line in each test.
 */
package com.selnorio.sfdc.model;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JobConfigTest {

    @Test
    void jsonRoundTripKeepsEveryField() {
        // Each value differs from the default the second test expects, so a field that fromJson
        // drops fails here instead of passing by chance: groupByRecord is set false against a
        // default of true, scheduleDayOfMonth 15 against 1, notesFormat DOCX against TXT.
        JobConfig j = new JobConfig();
        j.jobId = "job-1";
        j.jobName = "Nightly";
        j.connectionId = "conn-1";
        j.jobType = JobConfig.JobType.RICH_TEXT_DOWNLOAD;
        j.sobjectNames.add("Account");
        j.recordIds.addAll(List.of("001A", "001B"));
        j.fileType = JobConfig.FileType.DOCUMENTS;
        j.filterSoql = "Name LIKE 'A%'";
        j.includeChildren = true;
        j.childObjectNames.add("Contact");
        j.outputDirectory = "/tmp/out";
        j.namingMode = JobConfig.NamingMode.RECORD_ID;
        j.groupByRecord = false;
        j.groupFolderMode = JobConfig.GroupFolderMode.BY_ID;
        j.incrementalMode = true;
        j.scheduleType = JobConfig.ScheduleType.WEEKLY;
        j.scheduleMode = JobConfig.ScheduleMode.CRON;
        j.scheduledAt = Instant.parse("2026-01-02T03:04:05Z");
        j.scheduleTime = "08:30";
        j.scheduleDaysOfWeek.addAll(List.of(1, 5));
        j.scheduleDayOfMonth = 15;
        j.cronExpression = "0 30 8 * * MON";
        j.paused = true;
        j.csvFilePath = "/tmp/ids.csv";
        j.csvObjectName = "Contact";
        j.listViewId = "00B1";
        j.richTextFields.add("Description__c");
        j.richTextExportMode = JobConfig.RichTextExportMode.PDF;
        j.notesFormat = "DOCX";
        j.mergeNotes = true;
        j.notesNewPage = true;
        j.notesSeparator = "***";
        j.lastRunAt = Instant.parse("2026-02-03T04:05:06Z");
        j.createdAt = Instant.parse("2025-12-31T23:59:59Z");

        // The JSON is turned into text and parsed again rather than handed over directly, so every
        // value must survive as text, including the three Instants and the enums.
        JobConfig back = JobConfig.fromJson(new JSONObject(j.toJson().toString()));

        assertEquals(j.jobId, back.jobId);
        assertEquals(j.jobName, back.jobName);
        assertEquals(j.connectionId, back.connectionId);
        assertEquals(j.jobType, back.jobType);
        assertEquals(j.sobjectNames, back.sobjectNames);
        assertEquals(j.recordIds, back.recordIds);
        assertEquals(j.fileType, back.fileType);
        assertEquals(j.filterSoql, back.filterSoql);
        assertTrue(back.includeChildren);
        assertEquals(j.childObjectNames, back.childObjectNames);
        assertEquals(j.outputDirectory, back.outputDirectory);
        assertEquals(j.namingMode, back.namingMode);
        assertFalse(back.groupByRecord);
        assertEquals(j.groupFolderMode, back.groupFolderMode);
        assertTrue(back.incrementalMode);
        assertEquals(j.scheduleType, back.scheduleType);
        assertEquals(j.scheduleMode, back.scheduleMode);
        assertEquals(j.scheduledAt, back.scheduledAt);
        assertEquals(j.scheduleTime, back.scheduleTime);
        assertEquals(j.scheduleDaysOfWeek, back.scheduleDaysOfWeek);
        assertEquals(15, back.scheduleDayOfMonth);
        assertEquals(j.cronExpression, back.cronExpression);
        assertTrue(back.paused);
        assertEquals(j.csvFilePath, back.csvFilePath);
        assertEquals(j.csvObjectName, back.csvObjectName);
        assertEquals(j.listViewId, back.listViewId);
        assertEquals(j.richTextFields, back.richTextFields);
        assertEquals(j.richTextExportMode, back.richTextExportMode);
        assertEquals(j.notesFormat, back.notesFormat);
        assertTrue(back.mergeNotes);
        assertTrue(back.notesNewPage);
        assertEquals(j.notesSeparator, back.notesSeparator);
        assertEquals(j.lastRunAt, back.lastRunAt);
        assertEquals(j.createdAt, back.createdAt);
    }

    @Test
    void missingFieldsTakeTheirDefaults() {
        // The only key is id, not jobId, so this also pins the name the serialized form uses for
        // the job identifier.
        JobConfig back = JobConfig.fromJson(new JSONObject("{\"id\":\"j\"}"));

        assertEquals("j", back.jobId);
        assertEquals(JobConfig.JobType.BULK_DOWNLOAD, back.jobType);
        assertEquals(JobConfig.FileType.ALL, back.fileType);
        assertEquals(JobConfig.NamingMode.ORIGINAL, back.namingMode);
        assertTrue(back.groupByRecord);
        assertEquals(JobConfig.ScheduleType.IMMEDIATE, back.scheduleType);
        assertEquals(JobConfig.ScheduleMode.BUILDER, back.scheduleMode);
        assertEquals(1, back.scheduleDayOfMonth);
        assertEquals("TXT", back.notesFormat);
        assertEquals("------------------------------", back.notesSeparator);
        // Optional timestamps stay null when absent, while createdAt is still given a value, so a
        // config loaded from this sparse JSON has a creation time.
        assertNull(back.scheduledAt);
        assertNull(back.lastRunAt);
        assertNotNull(back.createdAt);
        // Absent collections come back non-null and empty; isEmpty would throw on null.
        assertTrue(back.sobjectNames.isEmpty());
    }
}
