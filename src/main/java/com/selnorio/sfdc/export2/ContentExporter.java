/*
 * Exports file bodies and notes from a remote org to a local directory, choosing queries and
 * folders from a JobConfig. export() dispatches on the job's file type, and each export routine
 * follows the same path: build a SOQL query, run it through the client, then download each
 * record's body into a file named and placed by the naming and grouping settings. ContentDocuments
 * and Attachments download on fixed thread pools that cancel() can shut down. Documents,
 * StaticResources and notes download one at a time. Notes can be written as plain text, DOCX
 * through Apache POI, or PDF through the nested PdfWriter. Every routine returns an ExportStats,
 * and phases are combined with merge(). In incremental mode a marker file in the output directory
 * holds the start time of the last run that completed with no failures, and later queries then ask
 * only for records created after it.
 */
package com.selnorio.sfdc.export2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.util.FileUtils;

public class ContentExporter {

    private static final Logger logger = Logger.getLogger(ContentExporter.class.getName());

    /**
     * Runs every query and body download; worker threads of the download pools call it
     * concurrently.
     */
    private final SalesforceClient client;
    /**
     * Volatile so that a cancel() from another thread is seen by the submitting loops and by
     * worker tasks that have not started yet.
     */
    private volatile boolean cancelled = false;
    /**
     * Pools that are running right now, so cancel() can stop them; a copy-on-write list lets
     * cancel() iterate while export threads add and remove pools.
     */
    private final List<ExecutorService> executors = new CopyOnWriteArrayList<>();

    /**
     * Called with a new Progress after each finished item; in the pooled exporters it runs on
     * worker threads, so calls can arrive concurrently and out of order.
     */
    public Consumer<Progress> progressListener;
    /**
     * Runs before each item is handled; in the pooled exporters an IllegalStateException thrown
     * here is treated as a request to cancel.
     */
    public Runnable beforeItemHook;

    /**
     * A null hook means nothing runs before each item.
     */
    private void runHook() {
        if (beforeItemHook != null) beforeItemHook.run();
    }

    public ContentExporter(SalesforceClient client) {
        this.client = client;
    }

    /**
     * Setting the flag first stops new submissions; shutdownNow then interrupts running tasks and
     * drops queued ones in every registered pool.
     */
    public final void cancel() {
        cancelled = true;
        executors.forEach(ExecutorService::shutdownNow);
    }

    /**
     * Entry point for file exports; notes have their own public methods and do not go through this
     * switch.
     */
    public final ExportStats export(JobConfig job) throws Exception {
        // Taken before any query runs, so a record created while this run is in progress still
        // passes the CreatedDate > marker filter on the next run.
        Instant currentRun = Instant.now();

        // An explicit lastRunAt on the job wins; the marker is read from the top-level output
        // directory, before withSubdir adds the type folder.
        if (job.incrementalMode && job.lastRunAt == null) {
            job.lastRunAt = readLastRun(job.outputDirectory);
        }

        // Each single-type case writes into a folder named after the object type, so for example
        // FILES goes to <output>/ContentDocument.
        ExportStats result = switch (job.fileType) {
            case FILES              -> exportContentDocuments(withSubdir(job, "ContentDocument"));
            case ATTACHMENTS        -> exportAttachments(withSubdir(job, "Attachment"), 0);
            case STATIC_RESOURCES   -> exportObjects(withSubdir(job, "StaticResource"), "StaticResource");
            case DOCUMENTS          -> exportObjects(withSubdir(job, "Document"), "Document");
            case FILES_AND_ATTACHMENTS -> exportFilesAndAttachments(job);
            case ALL                -> exportAll(job);
        };

        // The marker only moves forward after a run that was not cancelled and had no failed item,
        // so items missed by a failed run are retried next time.
        if (job.incrementalMode && !cancelled && result.failed == 0) {
            writeLastRun(job.outputDirectory, currentRun);
        }

        return result;
    }

    /**
     * Returns null, which means a full export, when there is no directory, no marker, or text that
     * Instant.parse cannot read.
     */
    private static Instant readLastRun(String outputDirectory) {
        try {
            if (outputDirectory == null || outputDirectory.isBlank()) return null;
            var marker = Path.of(outputDirectory).resolve(".sfdc_last_run");
            if (!Files.exists(marker)) return null;
            return Instant.parse(Files.readString(marker).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Failure to write the marker is only logged, so a finished export is never reported as failed
     * because of it.
     */
    private static void writeLastRun(String outputDirectory, Instant instant) {
        try {
            if (outputDirectory == null || outputDirectory.isBlank()) return;
            var dir = Path.of(outputDirectory);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(".sfdc_last_run"), instant.toString());
        } catch (Exception e) {
            logger.warning("Could not write last-run timestamp: " + e.getMessage());
        }
    }

    /**
     * Runs the ContentDocument and Attachment phases at the same time on two threads; each phase
     * also opens its own 4-thread pool, so up to eight downloads can run at once.
     */
    private ExportStats exportFilesAndAttachments(JobConfig job) throws Exception {
        var base = Path.of(job.outputDirectory);
        // Both type folders are created before either task starts.
        Files.createDirectories(base.resolve("ContentDocument"));
        Files.createDirectories(base.resolve("Attachment"));

        ExecutorService exec = Executors.newFixedThreadPool(2);
        var futureFiles = CompletableFuture.supplyAsync(() -> {
            // Checked exceptions are wrapped so the supplier compiles; join() later rethrows them
            // wrapped in a CompletionException.
            try { return exportContentDocuments(withSubdir(job, "ContentDocument")); }
            catch (Exception e) { throw new RuntimeException(e); }
        }, exec);
        var futureAttachments = CompletableFuture.supplyAsync(() -> {
            // Phase 1 lets a progress listener tell attachment progress apart from file progress,
            // which reports phase 0.
            try { return exportAttachments(withSubdir(job, "Attachment"), 1); }
            catch (Exception e) { throw new RuntimeException(e); }
        }, exec);

        // allOf completes only after both tasks finish; if either failed, join throws and the
        // other phase's stats are not returned.
        try { CompletableFuture.allOf(futureFiles, futureAttachments).join(); }
        finally { exec.shutdown(); }

        var combined = new ExportStats();
        merge(combined, futureFiles.join());
        merge(combined, futureAttachments.join());
        // Total is recounted from finished items, so records skipped after a cancel are not
        // counted; for example, 10 downloaded and 2 failed gives a total of 12.
        combined.total = combined.downloaded + combined.failed;
        return combined;
    }

    /**
     * Runs the four phases one after another in this order; every phase reports progress as phase
     * 0.
     */
    private ExportStats exportAll(JobConfig job) throws Exception {
        var combined = new ExportStats();
        merge(combined, exportContentDocuments(withSubdir(job, "ContentDocument")));
        merge(combined, exportAttachments(withSubdir(job, "Attachment"), 0));
        merge(combined, exportObjects(withSubdir(job, "Document"), "Document"));
        merge(combined, exportObjects(withSubdir(job, "StaticResource"), "StaticResource"));
        combined.total = combined.downloaded + combined.failed;
        return combined;
    }

    /**
     * Adds counts, bytes and errors from src into target; total is left for the caller to set.
     */
    public static void merge(ExportStats target, ExportStats src) {
        target.downloaded += src.downloaded;
        target.failed     += src.failed;
        target.bytes      += src.bytes;
        target.errors.addAll(src.errors);
    }

    /**
     * Builds a copy of the job that differs only in its output folder, so the caller's JobConfig
     * is not changed; fields not copied here, such as notesSeparator and notesNewPage, keep
     * whatever a new JobConfig starts with.
     */
    private static JobConfig withSubdir(JobConfig parent, String subdir) {
        JobConfig j = new JobConfig();
        j.jobId           = parent.jobId;
        j.connectionId    = parent.connectionId;
        j.jobType         = parent.jobType;
        j.fileType        = parent.fileType;
        // The list object is shared with the parent job, not copied.
        j.recordIds       = parent.recordIds;
        j.sobjectNames    = parent.sobjectNames;
        j.filterSoql      = parent.filterSoql;
        // For example, an output directory of /out and a subdir of Attachment gives
        // /out/Attachment.
        j.outputDirectory = Path.of(parent.outputDirectory).resolve(subdir).toString();
        j.namingMode      = parent.namingMode;
        j.groupByRecord   = parent.groupByRecord;
        j.groupFolderMode = parent.groupFolderMode;
        j.incrementalMode = parent.incrementalMode;
        j.lastRunAt       = parent.lastRunAt;
        j.notesFormat     = parent.notesFormat;
        j.mergeNotes      = parent.mergeNotes;
        j.csvFilePath     = parent.csvFilePath;
        j.csvObjectName   = parent.csvObjectName;
        j.listViewId      = parent.listViewId;
        return j;
    }

    /**
     * Queries ContentDocuments and downloads each one's latest version on a 4-thread pool,
     * returning counts once every task has finished or the wait has timed out.
     */
    private ExportStats exportContentDocuments(JobConfig job) throws Exception {
        var stats = new ExportStats();
        var base = Path.of(job.outputDirectory);

        String soql;
        // With record IDs the query goes through ContentDocumentLink, so a document linked to two
        // requested records comes back twice and is saved once under each record's folder.
        if (!job.recordIds.isEmpty()) {
            String idList = inClause(job.recordIds);
            var sb = new StringBuilder(
                "SELECT LinkedEntityId, LinkedEntity.Name, ContentDocument.Id, " +
                "ContentDocument.Title, ContentDocument.FileExtension, ContentDocument.ContentSize " +
                "FROM ContentDocumentLink WHERE LinkedEntityId IN (" + idList + ")");
            if (!job.filterSoql.isBlank()) sb.append(" AND (").append(job.filterSoql).append(")");
            if (job.incrementalMode && job.lastRunAt != null)
                sb.append(" AND ContentDocument.CreatedDate > ").append(job.lastRunAt.toString());
            soql = sb.toString();
        } else {
            // Without record IDs there is no LinkedEntityId, so resolveTargetDir gets blank name
            // and ID and every file goes straight into the base folder.
            var sb = new StringBuilder(
                "SELECT Id, Title, FileExtension, ContentSize FROM ContentDocument");
            var conditions = new ArrayList<String>();
            if (!job.filterSoql.isBlank()) conditions.add("(" + job.filterSoql + ")");
            if (job.incrementalMode && job.lastRunAt != null)
                conditions.add("CreatedDate > " + job.lastRunAt.toString());
            if (!conditions.isEmpty()) sb.append(" WHERE ").append(String.join(" AND ", conditions));
            soql = sb.toString();
        }

        logger.info("Querying: " + soql);
        var results = client.query(soql);
        var records = results.optJSONArray("records");
        // An empty result returns all-zero stats with total 0, and no pool is created.
        if (records == null || records.isEmpty()) {
            logger.info("No content documents found matching criteria");
            return stats;
        }

        int total = records.length();
        stats.total = total;
        // An initial report with zero done lets a listener show the total before any download
        // ends.
        reportProgress(0, 0, total, 0);

        var exec = Executors.newFixedThreadPool(4);
        // Registered so cancel() can reach this pool; it is removed again once the wait ends.
        executors.add(exec);
        var completed = new AtomicInteger();
        var failed    = new AtomicInteger();
        var totalBytes = new AtomicLong();

        var futures = new ArrayList<Future<?>>();
        // Holds a cancellation raised by the hook so it can be rethrown only after the pool has
        // drained and the stats are filled.
        IllegalStateException cancelledEx = null;
        for (int i = 0; i < total; i++) {
            try {
                if (cancelled) break;
                runHook();
            } catch (IllegalStateException e) {
                cancelled = true;
                cancelledEx = e;
                break;
            }
            var record = records.getJSONObject(i);
            final int idx = i;
            futures.add(exec.submit(() -> {
                // A task that starts after cancel() skips its download and is counted as neither
                // done nor failed.
                if (cancelled) return;
                try {
                    long bytes = downloadContentDocument(record, base, job);
                    totalBytes.addAndGet(bytes);
                    int done = completed.incrementAndGet();
                    // incrementAndGet gives each finished task its own count from 1 to total, but
                    // reports from different threads may reach the listener out of order.
                    reportProgress(0, done, total, totalBytes.get());
                } catch (Exception e) {
                    failed.incrementAndGet();
                    String msg = "Error downloading record " + idx + ": " + e.getMessage();
                    logger.warning(msg);
                    // The errors list is a plain ArrayList shared by all tasks, so additions are
                    // serialized on it.
                    synchronized (stats.errors) { stats.errors.add(msg); }
                }
            }));
        }

        exec.shutdown();
        // Waits up to two hours; after that the counts are read as they stand, even if tasks are
        // still running.
        exec.awaitTermination(2L, TimeUnit.HOURS);
        executors.remove(exec);

        stats.downloaded = completed.get();
        stats.failed     = failed.get();
        stats.bytes      = totalBytes.get();
        // Thrown after the stats fields are set; the caller gets the exception, not the stats
        // object.
        if (cancelledEx != null) throw cancelledEx;
        return stats;
    }

    /**
     * Accepts either a ContentDocumentLink row with a nested ContentDocument, or a plain
     * ContentDocument row, and returns the byte count reported by the client.
     */
    private long downloadContentDocument(org.json.JSONObject linkRecord, Path base, JobConfig job) throws Exception {
        org.json.JSONObject cdRecord;
        if (linkRecord.optJSONObject("ContentDocument") != null) {
            cdRecord = linkRecord.optJSONObject("ContentDocument");
        } else {
            cdRecord = linkRecord;
        }

        String title    = cdRecord.optString("Title", "unnamed");
        String fileExt  = cdRecord.optString("FileExtension", "");
        // Empty for plain ContentDocument rows, which leads to the ungrouped base folder.
        String entityId = linkRecord.optString("LinkedEntityId", "");

        String entityName = "";
        if (linkRecord.optJSONObject("LinkedEntity") != null)
            entityName = linkRecord.optJSONObject("LinkedEntity").optString("Name", "");

        String docId = cdRecord.optString("Id", "");
        // The body is fetched from the latest ContentVersion, so one extra query runs per
        // document.
        String cvId = findLatestVersionId(docId);
        if (cvId == null) throw new IOException("Could not get ContentVersion for " + docId);

        String fileName = contentFileName(job, title, fileExt, docId);

        // The folder follows the linked record; for example, with grouping by name a document
        // linked to Acme goes to <base>/Acme.
        Path dirPath = resolveTargetDir(base, job, entityName, entityId);
        Files.createDirectories(dirPath);
        // uniquePath picks the destination inside the folder, so two documents with the same title
        // end up as separate files.
        Path dest = FileUtils.uniquePath(dirPath, fileName);
        FileUtils.ensureParentDirs(dest);

        String endpoint = "/services/data/v62.0/sobjects/ContentVersion/" + cvId + "/VersionData";
        // A one-element array lets the callback lambda store the count; the last value it passes
        // becomes the return value.
        long[] written = {0};
        try (var outputStream = new BufferedOutputStream(Files.newOutputStream(dest,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            // The try-with-resources closes and flushes the buffered stream before the count is
            // returned.
            client.downloadFile(endpoint, outputStream, b -> written[0] = b);
        }

        return written[0];
    }

    /**
     * Returns null when no latest version exists or the query fails, and an empty string when the
     * row has no Id.
     */
    private String findLatestVersionId(String contentDocumentId) {
        try {
            String soql = "SELECT Id FROM ContentVersion WHERE ContentDocumentId = '" +
                    escapeQuotes(contentDocumentId) + "' AND IsLatest = true LIMIT 1";
            var result = client.query(soql);
            var records = result.optJSONArray("records");
            if (records == null || records.isEmpty()) return null;
            return records.getJSONObject(0).optString("Id", "");
        } catch (Exception e) {
            logger.warning("Could not get ContentVersion for " + contentDocumentId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Same pooled flow as exportContentDocuments, applied to Attachment rows; phase is 0 when run
     * alone or in exportAll and 1 when run next to the file phase.
     */
    private ExportStats exportAttachments(JobConfig job, int phase) throws Exception {
        var stats = new ExportStats();
        var base = Path.of(job.outputDirectory);

        var sb = new StringBuilder(
            "SELECT Id, Name, ParentId, Parent.Name, BodyLength FROM Attachment");
        var conditions = new ArrayList<String>();
        // Here the record IDs filter on ParentId, while exportObjects filters Id itself.
        if (!job.recordIds.isEmpty())
            conditions.add("ParentId IN (" + inClause(job.recordIds) + ")");
        if (!job.filterSoql.isBlank())
            conditions.add("(" + job.filterSoql + ")");
        if (job.incrementalMode && job.lastRunAt != null)
            conditions.add("CreatedDate > " + job.lastRunAt.toString());
        if (!conditions.isEmpty()) sb.append(" WHERE ").append(String.join(" AND ", conditions));
        String soql = sb.toString();

        logger.info("Querying attachments: " + soql);
        var results = client.query(soql);
        var records = results.optJSONArray("records");
        if (records == null || records.isEmpty()) {
            logger.info("No attachments found matching criteria");
            return stats;
        }

        int total = records.length();
        stats.total = total;
        // Progress from this exporter carries the caller's phase number, so parallel phases can be
        // told apart.
        reportProgress(phase, 0, total, 0);

        var exec = Executors.newFixedThreadPool(4);
        executors.add(exec);
        var completed  = new AtomicInteger();
        var failed     = new AtomicInteger();
        var totalBytes = new AtomicLong();

        var futures = new ArrayList<Future<?>>();
        IllegalStateException cancelledEx = null;
        for (int i = 0; i < total; i++) {
            try {
                if (cancelled) break;
                runHook();
            } catch (IllegalStateException e) { cancelledEx = e; cancelled = true; break; }
            var record = records.getJSONObject(i);
            final int idx = i;
            futures.add(exec.submit(() -> {
                if (cancelled) return;
                try {
                    long bytes = downloadAttachment(record, base, job);
                    totalBytes.addAndGet(bytes);
                    int done = completed.incrementAndGet();
                    reportProgress(phase, done, total, totalBytes.get());
                } catch (Exception e) {
                    failed.incrementAndGet();
                    String msg = "Error downloading attachment " + idx + ": " + e.getMessage();
                    logger.warning(msg);
                    synchronized (stats.errors) { stats.errors.add(msg); }
                }
            }));
        }

        exec.shutdown();
        exec.awaitTermination(2L, TimeUnit.HOURS);
        executors.remove(exec);

        stats.downloaded = completed.get();
        stats.failed     = failed.get();
        stats.bytes      = totalBytes.get();
        if (cancelledEx != null) throw cancelledEx;
        return stats;
    }

    /**
     * Splits the attachment name into base and extension, downloads the body into a unique file,
     * and returns the byte count reported by the client.
     */
    private long downloadAttachment(org.json.JSONObject record, Path base, JobConfig job) throws Exception {
        String id        = record.optString("Id", "");
        String name      = record.optString("Name", "unnamed");
        String parentId  = record.optString("ParentId", "");
        // Falls back to the parent ID when the row has no Parent object, but a Parent with no Name
        // gives an empty name.
        String parentName = parentId;
        if (record.optJSONObject("Parent") != null)
            parentName = record.optJSONObject("Parent").optString("Name", "");

        int dot;
        // The dot is found once while evaluating this line and reused for the extension; dot > 0
        // keeps a leading-dot name such as ".env" whole with no extension, and "a.tar.gz" splits
        // into "a.tar" and "gz".
        String baseName = (dot = name.lastIndexOf('.')) > 0 ? name.substring(0, dot) : name;
        String fileExt  = dot > 0 ? name.substring(dot + 1) : "";
        String fileName = contentFileName(job, baseName, fileExt, id);

        Path dirPath = resolveTargetDir(base, job, parentName, parentId);
        Files.createDirectories(dirPath);
        Path dest = FileUtils.uniquePath(dirPath, fileName);
        FileUtils.ensureParentDirs(dest);

        String endpoint = "/services/data/v62.0/sobjects/Attachment/" + id + "/Body";
        long[] written = {0};
        try (var outputStream = new BufferedOutputStream(Files.newOutputStream(dest,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
            client.downloadFile(endpoint, outputStream, b -> written[0] = b);
        }

        return written[0];
    }

    /**
     * Sequential exporter for objects whose body is served at /Body; Documents are grouped by
     * folder, Attachments by parent, and any other type goes to the base folder.
     */
    private ExportStats exportObjects(JobConfig job, String sobjectName) throws Exception {
        var stats = new ExportStats();
        var base = Path.of(job.outputDirectory);

        // Adjust fields based on SObject
        String fields;
        switch (sobjectName) {
            case "StaticResource" -> fields = "Id, Name, ContentType, BodyLength";
            case "Document"       -> fields = "Id, Name, FolderId, Folder.Name, BodyLength";
            case "Attachment"     -> fields = "Id, Name, ParentId, Parent.Name, BodyLength";
            default -> fields = "Id, Name";
        }

        var sb = new StringBuilder("SELECT " + fields + " FROM " + sobjectName);
        var conditions = new ArrayList<String>();
        if (!job.recordIds.isEmpty()) conditions.add("Id IN (" + inClause(job.recordIds) + ")");
        if (!job.filterSoql.isBlank()) conditions.add("(" + job.filterSoql + ")");
        if (job.incrementalMode && job.lastRunAt != null)
            conditions.add("CreatedDate > " + job.lastRunAt.toString());
        if (!conditions.isEmpty()) sb.append(" WHERE ").append(String.join(" AND ", conditions));
        String soql = sb.toString();

        logger.info("Querying: " + soql);
        var results = client.query(soql);
        var records = results.optJSONArray("records");
        if (records == null || records.isEmpty()) return stats;

        int total = records.length();
        stats.total = total;

        // Stops between items once cancelled; an item already downloading runs to the end.
        for (int i = 0; i < total && !cancelled; i++) {
            // Runs outside the per-item try, so an exception from the hook leaves this method at
            // once without returning stats.
            runHook();
            var record = records.getJSONObject(i);
            try {
                String name = record.optString("Name", "file_" + i);
                String parentName = "";
                String parentId   = "";
                if ("Attachment".equals(sobjectName)) {
                    // Only the fields chosen for this object type are read here, since only those
                    // were selected by the query.
                    parentName = record.optJSONObject("Parent") != null ? record.optJSONObject("Parent").optString("Name","") : "";
                    parentId   = record.optString("ParentId","");
                } else if ("Document".equals(sobjectName)) {
                    parentName = record.optJSONObject("Folder") != null ? record.optJSONObject("Folder").optString("Name","") : "";
                    parentId   = record.optString("FolderId","");
                }

                // Extension from name for non-ContentDocument types
                int dot;
                String baseName = (dot = name.lastIndexOf('.')) > 0 ? name.substring(0, dot) : name;
                String ext      = dot > 0 ? name.substring(dot + 1) : "";
                String fileName = contentFileName(job, baseName, ext, record.optString("Id",""));

                Path dirPath = resolveTargetDir(base, job, parentName, parentId);
                Files.createDirectories(dirPath);
                Path dest = FileUtils.uniquePath(dirPath, fileName);

                // record.get throws when Id is missing; the catch below counts that row as failed.
                String endpoint = "/services/data/v62.0/sobjects/" + sobjectName + "/" + record.get("Id") + "/Body";
                try (var os = new BufferedOutputStream(Files.newOutputStream(dest,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
                    client.downloadFile(endpoint, os, null);
                }
                stats.downloaded++;
                // Bytes are taken from the written file's size, since no count callback is passed
                // to downloadFile.
                stats.bytes += Files.size(dest);
                reportProgress(0, stats.downloaded, total, stats.bytes);
            } catch (Exception e) {
                stats.failed++;
                stats.errors.add("Error on " + sobjectName + " " + record.optString("Id","") + ": " + e.getMessage());
                logger.warning(e.getMessage());
            }
        }

        return stats;
    }

    /**
     * Minimal PDF 1.4 writer: text only, Helvetica and Helvetica-Bold, fixed pages of 595 by 842
     * points, built in memory and written to disk in one call.
     */
    static final class PdfWriter {

        /**
         * A pageBreak line carries no text; it ends the current page.
         */
        record PdfLine(String text, boolean bold, boolean pageBreak) {
            /**
             * Shorthand for an ordinary line that does not force a new page.
             */
            PdfLine(String text, boolean bold) { this(text, bold, false); }
        }

        /**
         * Splits lines into pages, writes the catalog, the page tree, two fonts, and a page plus a
         * content stream for each page, then an xref table of byte offsets and the trailer.
         */
        static void write(List<PdfLine> lines, Path dest) throws IOException {
            final int LINES_PER_PAGE = 44;
            List<List<PdfLine>> pages = new ArrayList<>();
            List<PdfLine> cur = new ArrayList<>();
            for (PdfLine l : lines) {
                // A break line ends a non-empty page and is itself dropped; on an empty page it
                // falls through and is kept as a blank line. With no breaks, 100 lines make pages
                // of 44, 44 and 12.
                if (l.pageBreak && !cur.isEmpty()) {
                    pages.add(cur);
                    cur = new ArrayList<>();
                    continue;
                } else if (cur.size() >= LINES_PER_PAGE) {
                    pages.add(cur);
                    cur = new ArrayList<>();
                }
                cur.add(l);
            }
            if (!cur.isEmpty()) pages.add(cur);
            // Empty input still gives one blank page, so the page tree is never empty.
            if (pages.isEmpty()) pages.add(new ArrayList<>());

            int n = pages.size();
            // Objects 1 to 4 are fixed, and page i uses objects 5+2i and 6+2i; for example, 2
            // pages give objects 1 to 8 and an xref of 9 entries.
            int total = 4 + 2 * n;
            var out = new ByteArrayOutputStream(8192);
            // Indexed by object number; slot 0 is unused because object 0 is the free head of the
            // xref list.
            long[] off = new long[total + 1];

            writeAscii(out, "%PDF-1.4\n");

            off[1] = out.size();
            writeAscii(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

            off[2] = out.size();
            // Lists each page object; for 2 pages this builds [5 0 R 7 0 R].
            var kids = new StringBuilder("[");
            for (int i = 0; i < n; i++) {
                if (i > 0) kids.append(' ');
                kids.append(5 + 2 * i).append(" 0 R");
            }
            kids.append(']');
            writeAscii(out, "2 0 obj\n<< /Type /Pages /Kids " + kids + " /Count " + n + " >>\nendobj\n");

            off[3] = out.size();
            writeAscii(out, "3 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>\nendobj\n");

            off[4] = out.size();
            writeAscii(out, "4 0 obj\n<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>\nendobj\n");

            // PDF measures y from the bottom edge, so the first baseline is at 792, 50 points
            // below the top; with 16.5 leading, the 44th line sits at 792 - 43 * 16.5 = 82.5.
            float startY = 842 - 50;
            int   fontSize = 11;
            float leading  = 16.5f;
            for (int i = 0; i < n; i++) {
                int pageObj    = 5 + 2 * i;
                int contentObj = 6 + 2 * i;
                var pl = pages.get(i);

                // Each page's text starts in the regular font at 11 points from (50, 792); T*
                // moves down by the TL leading after every line.
                var cs = new StringBuilder();
                cs.append("BT\n");
                cs.append("/F1 ").append(fontSize).append(" Tf\n");
                cs.append(50).append(' ').append((int) startY).append(" Td\n");
                cs.append(leading).append(" TL\n");
                String curFont = "F1";
                // A Tf operator is written only when the font changes, for example before and
                // after the bold title line.
                for (PdfLine l : pl) {
                    String fontName = l.bold ? "F2" : "F1";
                    if (!fontName.equals(curFont)) {
                        cs.append('/').append(fontName).append(' ').append(fontSize).append(" Tf\n");
                        curFont = fontName;
                    }
                    cs.append('(').append(escapePdf(l.text)).append(") Tj\n");
                    cs.append("T*\n");
                }
                cs.append("ET\n");
                // Encoded as ISO-8859-1 to match the WinAnsi fonts; escapePdf has already replaced
                // characters that have no byte here.
                byte[] csBytes = cs.toString().getBytes(StandardCharsets.ISO_8859_1);

                off[pageObj] = out.size();
                writeAscii(out, pageObj + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                        "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + contentObj + " 0 R >>\nendobj\n");

                off[contentObj] = out.size();
                // Length must equal the stream's byte count, which is why the content is encoded
                // to bytes before this header is written.
                writeAscii(out, contentObj + " 0 obj\n<< /Length " + csBytes.length + " >>\nstream\n");
                out.write(csBytes);
                writeAscii(out, "\nendstream\nendobj\n");
            }

            // The xref offset is recorded just before the table so startxref can point at it.
            long xrefPos = out.size();
            writeAscii(out, "xref\n0 " + (total + 1) + "\n");
            writeAscii(out, "0000000000 65535 f \n");
            for (int i = 1; i <= total; i++) {
                // Every entry must be exactly 20 bytes, which the 10-digit zero-padded offset, the
                // fixed generation and the space before the newline provide.
                writeAscii(out, String.format("%010d 00000 n \n", off[i]));
            }

            // Size counts object 0 as well, so it is one more than the highest object number.
            writeAscii(out, "trailer\n<< /Size " + (total + 1) + " /Root 1 0 R >>\n");
            writeAscii(out, "startxref\n" + xrefPos + "\n%%EOF\n");

            Files.write(dest, out.toByteArray());
        }

        /**
         * Title in bold, one blank line, then the body split on newlines and wrapped; split with
         * -1 keeps trailing empty lines.
         */
        static List<PdfLine> layoutText(String title, String body) {
            var lines = new ArrayList<PdfLine>();
            lines.add(new PdfLine(title, true));
            lines.add(new PdfLine("", false));
            for (String ln : body.split("\n", -1)) {
                for (String w : wrapLine(ln)) lines.add(new PdfLine(w, false));
            }
            return lines;
        }

        /**
         * Each note gets a bold title, an optional date line, a blank line and the wrapped body;
         * between notes goes either a page-break marker or a separator surrounded by blank lines.
         */
        static List<PdfLine> layoutNotes(List<NoteEntry> entries, boolean newPage, String separator) {
            var lines = new ArrayList<PdfLine>();
            for (int i = 0; i < entries.size(); i++) {
                if (i > 0) {
                    if (newPage) {
                        lines.add(new PdfLine("", false, true));
                    } else {
                        lines.add(new PdfLine("", false));
                        lines.add(new PdfLine(separator, false));
                        lines.add(new PdfLine("", false));
                    }
                }
                var e = entries.get(i);
                lines.add(new PdfLine(e.title, true));
                if (!e.date.isBlank()) lines.add(new PdfLine("Date: " + e.date, false));
                lines.add(new PdfLine("", false));
                for (String ln : e.body.split("\n", -1)) {
                    for (String w : wrapLine(ln)) lines.add(new PdfLine(w, false));
                }
            }
            return lines;
        }

        /**
         * Greedy word wrap at 90 characters; a single word longer than 90 stays whole on its own
         * line.
         */
        private static List<String> wrapLine(String line) {
            final int W = 90;
            // A line that fits is returned as is, including an empty one, so blank lines survive
            // in the output.
            if (line.length() <= W) return List.of(line.isEmpty() ? "" : line);
            var out = new ArrayList<String>();
            var words = line.split(" ", -1);
            var sb = new StringBuilder();
            for (String w : words) {
                int add = sb.length() > 0 ? 1 + w.length() : w.length();
                // For example, a 60-character word followed by a 40-character word needs 60 + 41 =
                // 101 > 90, so the second word starts a new line.
                if (sb.length() > 0 && sb.length() + add > W) {
                    out.add(sb.toString());
                    sb = new StringBuilder(w);
                } else {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(w);
                }
            }
            if (sb.length() > 0) out.add(sb.toString());
            return out.isEmpty() ? List.of("") : out;
        }

        /**
         * Makes text safe inside a PDF string literal: backslash and parentheses are escaped
         * because they delimit the literal, and carriage returns are dropped.
         */
        private static String escapePdf(String s) {
            if (s == null || s.isEmpty()) return "";
            var sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                // Characters past 0xFF cannot be encoded in ISO-8859-1, so each becomes a question
                // mark.
                if (c > 0xFF) { sb.append('?'); continue; }
                if (c == '\\') sb.append("\\\\");
                else if (c == '(') sb.append("\\(");
                else if (c == ')') sb.append("\\)");
                else if (c == '\r') continue;
                else sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Every structural part of the file is ASCII, so ISO-8859-1 encodes it one byte per
         * character and out.size() stays a true byte offset.
         */
        private static void writeAscii(OutputStream out, String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Exports latest-version notes (file type SNOTE) either one file per note or merged by linked
     * record, downloading each body and stripping its HTML.
     */
    public final ExportStats exportNotes(JobConfig job) throws Exception {
        var stats = new ExportStats();
        var base = Path.of(job.outputDirectory);

        String soql;
        // With record IDs a semi-join on ContentDocumentLink limits the notes to those linked to
        // the given records; both branches always have at least two conditions, so WHERE is never
        // empty.
        if (!job.recordIds.isEmpty()) {
            var sb = new StringBuilder();
            sb.append("SELECT Id, Title, ContentDocumentId, CreatedDate, LastModifiedDate FROM ContentVersion WHERE ");
            var conditions = new ArrayList<String>();
            conditions.add("ContentDocument.FileType = 'SNOTE'");
            conditions.add("IsLatest = true");
            conditions.add("ContentDocumentId IN (SELECT ContentDocumentId FROM ContentDocumentLink " +
                    "WHERE LinkedEntityId IN (" + inClause(job.recordIds) + "))");
            if (!job.filterSoql.isBlank()) conditions.add("(" + job.filterSoql + ")");
            if (job.incrementalMode && job.lastRunAt != null)
                conditions.add("CreatedDate > " + job.lastRunAt.toString());
            sb.append(String.join(" AND ", conditions));
            soql = sb.toString();
        } else {
            var conditions = new ArrayList<String>();
            conditions.add("ContentDocument.FileType = 'SNOTE'");
            conditions.add("IsLatest = true");
            if (!job.filterSoql.isBlank()) conditions.add("(" + job.filterSoql + ")");
            if (job.incrementalMode && job.lastRunAt != null)
                conditions.add("CreatedDate > " + job.lastRunAt.toString());
            soql = "SELECT Id, Title, ContentDocumentId, CreatedDate, LastModifiedDate FROM ContentVersion WHERE "
                    + String.join(" AND ", conditions);
        }

        var results = client.query(soql);
        var records = results.optJSONArray("records");
        if (records == null || records.isEmpty()) return stats;

        int total = records.length();
        stats.total = total;

        // Merge mode hands the query rows and this stats object to exportNoteGroups, which fills
        // in and returns the same object.
        if (job.mergeNotes) {
            return exportNoteGroups(records, base, job, stats);
        }

        // One file per note
        for (int i = 0; i < total && !cancelled; i++) {
            runHook();
            var record = records.getJSONObject(i);
            try {
                String title = record.optString("Title", "Note_" + i);
                String cvId  = record.optString("Id", "");
                // A row without an Id counts as failed but adds no error message.
                if (cvId == null || cvId.isBlank()) { stats.failed++; continue; }

                String fileName = noteFileName(job, title, cvId);
                // Notes do not follow their linked record here; with grouping on in name mode they
                // all go into a folder called Notes, otherwise into the base folder.
                Path dirPath = resolveTargetDir(base, job, "Notes", "");
                Files.createDirectories(dirPath);
                Path dest = FileUtils.uniquePath(dirPath, fileName);

                String endpoint = "/services/data/v62.0/sobjects/ContentVersion/" + cvId + "/VersionData";
                var baos = new ByteArrayOutputStream();
                client.downloadFile(endpoint, baos, null);
                // The body is held in memory so its HTML can be stripped before the file is
                // written in the chosen format.
                String text = stripHtml(baos.toString(StandardCharsets.UTF_8));

                writeNoteFile(title, text, dest, job.notesFormat);
                stats.downloaded++;
                stats.bytes += Files.size(dest);
            } catch (Exception e) {
                stats.failed++;
                stats.errors.add("Note download error: " + e.getMessage());
            }
        }

        return stats;
    }

    /**
     * Exports classic Note records, whose body comes back in the query itself, so no per-note
     * download is needed.
     */
    public final ExportStats exportClassicNotes(JobConfig job) throws Exception {
        var stats = new ExportStats();
        var base = Path.of(job.outputDirectory);

        var sb = new StringBuilder("SELECT Id, Title, Body, ParentId, Parent.Name, CreatedDate FROM Note");
        var conditions = new ArrayList<String>();
        if (!job.recordIds.isEmpty()) conditions.add("ParentId IN (" + inClause(job.recordIds) + ")");
        if (!job.filterSoql.isBlank()) conditions.add("(" + job.filterSoql + ")");
        if (job.incrementalMode && job.lastRunAt != null)
            conditions.add("CreatedDate > " + job.lastRunAt.toString());
        if (!conditions.isEmpty()) sb.append(" WHERE ").append(String.join(" AND ", conditions));

        String soql = sb.toString();
        logger.info("Querying classic notes: " + soql);

        org.json.JSONObject results;
        // A failed query is logged and treated as if no notes were found, returning empty stats.
        try {
            results = client.query(soql);
        } catch (Exception e) {
            logger.info("Classic Note query skipped: " + e.getMessage());
            return stats;
        }

        var records = results.optJSONArray("records");
        if (records == null || records.isEmpty()) {
            logger.info("No classic Note records found");
            return stats;
        }

        int total = records.length();
        stats.total = total;
        reportProgress(0, 0, total, 0);

        // Notes are grouped by parent in the order each parent first appears, and one file is
        // written per parent.
        if (job.mergeNotes) {
            // Group by ParentId
            var grouped = new LinkedHashMap<String, List<org.json.JSONObject>>();
            var parentNames = new LinkedHashMap<String, String>();
            for (int i = 0; i < records.length(); i++) {
                org.json.JSONObject nd = records.getJSONObject(i);
                // Rows without a ParentId share one group, and its file name is built from the key
                // "_unknown".
                String parentId = nd.optString("ParentId", "_unknown");
                String parentName = nd.optJSONObject("Parent") != null ? nd.optJSONObject("Parent").optString("Name", parentId) : parentId;
                grouped.computeIfAbsent(parentId, k -> new ArrayList<>()).add(nd);
                parentNames.putIfAbsent(parentId, parentName);
            }

            stats.total = records.length();
            reportProgress(0, 0, records.length(), 0);
            Path dirPath = resolveTargetDir(base, job, "Notes", "");
            Files.createDirectories(dirPath);

            for (var entry : grouped.entrySet()) {
                if (cancelled) break;
                String parentId = entry.getKey();
                String parentName = parentNames.getOrDefault(parentId, parentId);
                var notesList = entry.getValue();

                String fileName = groupFileName(job, parentName, parentId);
                Path dest = FileUtils.uniquePath(dirPath, fileName);

                var entries = new ArrayList<NoteEntry>();
                for (org.json.JSONObject nd : notesList) {
                    runHook();
                    // In merge mode no item is counted as failed; an exception from writing a
                    // group's file leaves the method.
                    entries.add(new NoteEntry(nd.optString("Title",""), nd.optString("CreatedDate",""), nd.optString("Body","")));
                    stats.downloaded++;
                    reportProgress(0, stats.downloaded, total, stats.bytes);
                }
                // The byte count in progress reports lags one group behind, because bytes are
                // added only after each group's file is written.
                writeNotes(entries, dest, job);
                stats.bytes += Files.size(dest);
            }
            // Set to the number of notes actually written, so after a cancel it is smaller than
            // the query result.
            stats.total = stats.downloaded + stats.failed;
        } else {
            for (int i = 0; i < records.length() && !cancelled; i++) {
                runHook();
                var record = records.getJSONObject(i);
                try {
                    String title    = record.optString("Title", "Note_" + i);
                    String body     = record.optString("Body", "");
                    String recId    = record.optString("Id", "");
                    String fileName = noteFileName(job, title, recId);
                    Path dirPath = resolveTargetDir(base, job, "Notes", "");
                    Files.createDirectories(dirPath);
                    Path dest = FileUtils.uniquePath(dirPath, fileName);
                    writeNoteFile(title, body != null ? body : "", dest, job.notesFormat);
                    stats.downloaded++;
                    stats.bytes += Files.size(dest);
                    reportProgress(0, stats.downloaded, total, stats.bytes);
                } catch (Exception e) {
                    stats.failed++;
                    stats.errors.add("Classic note error [" + i + "]: " + e.getMessage());
                }
            }
        }

        return stats;
    }

    /**
     * Groups ContentVersion notes by the requested record each is linked to, then downloads every
     * body and writes one merged file per group.
     */
    private ExportStats exportNoteGroups(org.json.JSONArray records, Path base, JobConfig job, ExportStats stats) throws Exception {
        var fileLinks = new HashMap<String, String[]>();
        // Links are looked up only when record IDs were given; without them, or if the lookup
        // fails, every note falls into the single "_all" group.
        if (!job.recordIds.isEmpty()) {
            var cdDocIds = new ArrayList<String>();
            for (int i = 0; i < records.length(); i++) {
                String cdDocId = records.getJSONObject(i).optString("ContentDocumentId", "");
                if (!cdDocId.isBlank()) cdDocIds.add(cdDocId);
            }
            if (!cdDocIds.isEmpty()) {
                try {
                    String linkSoql = "SELECT ContentDocumentId, LinkedEntityId, LinkedEntity.Name " +
                            "FROM ContentDocumentLink " +
                            "WHERE ContentDocumentId IN (" +
                            cdDocIds.stream().map(id -> "'" + escapeQuotes(id) + "'").collect(Collectors.joining(",")) + ") " +
                            "AND LinkedEntityId IN (" + inClause(job.recordIds) + ")";
                    var linkResults = client.query(linkSoql).optJSONArray("records");
                    if (linkResults != null) {
                        for (int i = 0; i < linkResults.length(); i++) {
                            var ld = linkResults.getJSONObject(i);
                            String cdDocId    = ld.optString("ContentDocumentId", "");
                            String entityId   = ld.optString("LinkedEntityId", "");
                            String entityName = ld.optJSONObject("LinkedEntity") != null
                                    ? ld.optJSONObject("LinkedEntity").optString("Name", entityId) : entityId;
                            // A note linked to several requested records keeps only the last link
                            // returned, so it appears in one group only.
                            fileLinks.put(cdDocId, new String[]{entityId, entityName});
                        }
                    }
                } catch (Exception e) {
                    logger.warning("ContentDocumentLink lookup failed: " + e.getMessage());
                }
            }
        }

        var grouped = new LinkedHashMap<String, List<org.json.JSONObject>>();
        var groupNames = new LinkedHashMap<String, String>();
        for (int i = 0; i < records.length(); i++) {
            org.json.JSONObject nd = records.getJSONObject(i);
            String cdDocId    = nd.optString("ContentDocumentId", "");
            String[] link     = fileLinks.get(cdDocId);
            // Notes with no known link go to "_all", named merged_notes.
            String groupId    = link != null ? link[0] : "_all";
            String groupName  = link != null ? link[1] : "merged_notes";
            grouped.computeIfAbsent(groupId, k -> new ArrayList<>()).add(nd);
            groupNames.putIfAbsent(groupId, groupName);
        }

        stats.total = records.length();
        reportProgress(0, 0, records.length(), 0);
        Path dirPath = resolveTargetDir(base, job, "Notes", "");
        Files.createDirectories(dirPath);

        for (var entry : grouped.entrySet()) {
            if (cancelled) break;
            String groupId    = entry.getKey();
            String groupName  = groupNames.getOrDefault(groupId, "merged_notes");
            var cvList        = entry.getValue();

            // The "_all" file gets a millisecond timestamp in its name; others use groupFileName,
            // for example Note_Acme.pdf in name mode.
            String fileName   = "_all".equals(groupId)
                    ? "merged_notes_" + System.currentTimeMillis() + "." + extensionFor(job.notesFormat)
                    : groupFileName(job, groupName, groupId);
            Path dest         = FileUtils.uniquePath(dirPath, fileName);

            var entries = new ArrayList<NoteEntry>();
            for (org.json.JSONObject cv : cvList) {
                String title = cv.optString("Title", "");
                String cvId  = cv.optString("Id", "");
                // A row without an Id is counted as failed and left out of the group's file.
                if (cvId.isBlank()) { stats.failed++; continue; }
                String endpoint = "/services/data/v62.0/sobjects/ContentVersion/" + cvId + "/VersionData";
                runHook();
                var baos = new ByteArrayOutputStream();
                // No per-item try here: a failed download ends the whole method and leaves any
                // group files not yet written.
                client.downloadFile(endpoint, baos, null);
                String text = stripHtml(baos.toString(StandardCharsets.UTF_8));
                entries.add(new NoteEntry(title, cv.optString("CreatedDate", ""), text));
                stats.downloaded++;
                reportProgress(0, stats.downloaded, records.length(), stats.bytes);
            }

            writeNotes(entries, dest, job);
            stats.bytes += Files.size(dest);
        }
        // Recounts total from the items handled, so notes skipped by a cancel are not counted.
        stats.total = stats.downloaded + stats.failed;
        return stats;
    }

    /**
     * Format is matched without regard to case: "PDF" and "DOC" pick those writers, and any other
     * value writes the text as UTF-8.
     */
    private static void writeNoteFile(String title, String content, Path dest, String format) throws IOException {
        switch (format.toUpperCase()) {
            case "PDF"  -> writePdf(title, content, dest);
            case "DOC"  -> writeDocx(title, content, dest);
            default     -> Files.writeString(dest, content, StandardCharsets.UTF_8);
        }
    }

    /**
     * PDF and DOCX fall back to 30 dashes when the separator is null or blank; plain text handles
     * its own default.
     */
    private static void writeNotes(List<NoteEntry> entries, Path dest, JobConfig job) throws IOException {
        String sep = (job.notesSeparator != null && !job.notesSeparator.isBlank())
                ? job.notesSeparator : "------------------------------";
        switch (job.notesFormat.toUpperCase()) {
            case "PDF"  -> writePdfNotes(entries, dest, job.notesNewPage, sep);
            case "DOC"  -> writeDocxNotes(entries, dest, job.notesNewPage, sep);
            default     -> writeTextNotes(entries, dest, job);
        }
    }

    private static void writePdf(String title, String content, Path dest) throws IOException {
        PdfWriter.write(PdfWriter.layoutText(title, content), dest);
    }

    private static void writePdfNotes(List<NoteEntry> entries, Path dest, boolean newPage, String separator) throws IOException {
        PdfWriter.write(PdfWriter.layoutNotes(entries, newPage, separator), dest);
    }

    /**
     * Writes the title as a bold 14-point paragraph followed by one paragraph per body line.
     */
    private static void writeDocx(String title, String content, Path dest) throws IOException {
        try (var doc = new XWPFDocument(); var os = Files.newOutputStream(dest)) {
            writeDocxTitle(doc, title);
            writeDocxBody(doc, content);
            doc.write(os);
        }
    }

    /**
     * Between entries adds either a page break or a separator paragraph, then the title, an italic
     * 10-point date when present, and the body.
     */
    private static void writeDocxNotes(List<NoteEntry> entries, Path dest, boolean newPage, String separator) throws IOException {
        try (var doc = new XWPFDocument(); var os = Files.newOutputStream(dest)) {
            for (int i = 0; i < entries.size(); i++) {
                var e = entries.get(i);
                if (i > 0) {
                    if (newPage) {
                        doc.createParagraph().createRun().addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
                    } else {
                        // Separator line
                        var sepRun = doc.createParagraph().createRun();
                        sepRun.setText(separator);
                    }
                }
                writeDocxTitle(doc, e.title);
                if (!e.date.isBlank()) {
                    var dateRun = doc.createParagraph().createRun();
                    dateRun.setText("Date: " + e.date);
                    dateRun.setItalic(true);
                    dateRun.setFontSize(10);
                }
                writeDocxBody(doc, e.body);
            }
            doc.write(os);
        }
    }

    /**
     * The title is one bold 14-point run in its own paragraph.
     */
    private static void writeDocxTitle(XWPFDocument doc, String title) {
        var run = doc.createParagraph().createRun();
        run.setText(title);
        run.setBold(true);
        run.setFontSize(14);
    }

    /**
     * One 11-point paragraph per line; a blank line becomes a single space so the paragraph still
     * holds text.
     */
    private static void writeDocxBody(XWPFDocument doc, String body) {
        for (String line : body.split("\n", -1)) {
            var run = doc.createParagraph().createRun();
            run.setText(line.isBlank() ? " " : line);
            run.setFontSize(11);
        }
    }

    /**
     * Writes Title and Date lines and the body for each entry, with the separator only between
     * entries, never after the last.
     */
    private static void writeTextNotes(List<NoteEntry> entries, Path dest, JobConfig job) throws IOException {
        // A form feed marks a new page; a blank separator is kept here as is, unlike in the PDF
        // and DOCX writers, and only null falls back to dashes.
        String sep = job.notesNewPage
                ? "\f"
                : "\n" + (job.notesSeparator != null ? job.notesSeparator : "------------------------------") + "\n\n";
        var sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            sb.append("Title: ").append(e.title).append("\n");
            sb.append("Date: ").append(e.date).append("\n");
            sb.append(e.body).append("\n");
            if (i < entries.size() - 1) sb.append(sep);
        }
        Files.writeString(dest, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * RECORD_ID naming uses the record ID, any other mode the title; the extension follows the
     * notes format, for example "Meeting" with PDF gives Meeting.pdf.
     */
    private static String noteFileName(JobConfig job, String title, String id) {
        String ext  = extensionFor(job.notesFormat);
        String base = job.namingMode == JobConfig.NamingMode.RECORD_ID
                ? FileUtils.sanitizeFileName(id)
                : FileUtils.sanitizeFileName(title);
        return base + "." + ext;
    }

    /**
     * Like noteFileName, but name mode adds a Note_ prefix, so the parent Acme in DOC format gives
     * Note_Acme.docx.
     */
    private static String groupFileName(JobConfig job, String name, String id) {
        String ext = extensionFor(job.notesFormat);
        return job.namingMode == JobConfig.NamingMode.RECORD_ID
                ? FileUtils.sanitizeFileName(id) + "." + ext
                : "Note_" + FileUtils.sanitizeFileName(name) + "." + ext;
    }

    /**
     * Maps a notes format to a file extension without regard to case; DOC gives docx, and any
     * other value falls back to txt.
     */
    private static String extensionFor(String format) {
        return switch (format.toUpperCase()) {
            case "PDF" -> "pdf";
            case "DOC" -> "docx";
            default    -> "txt";
        };
    }

    /**
     * One note to render: title, date text as returned by the query (may be blank), and plain-text
     * body.
     */
    static record NoteEntry(String title, String date, String body) {}

    /**
     * Removes anything between angle brackets, then decodes a fixed set of entities; null gives an
     * empty string.
     */
    private static String stripHtml(String html) {
        if (html == null) return "";
        return html.replaceAll("<[^>]+>", "")
                   .replaceAll("&nbsp;", " ")
                   .replaceAll("&lt;",   "<")
                   .replaceAll("&gt;",   ">")
                   .replaceAll("&quot;", "\"")
                   .replaceAll("&#39;",  "'")
                   .replaceAll("&apos;", "'")
                   .replaceAll("&amp;",  "&"); // last, so "&amp;lt;" stays "&lt;"
    }

    /**
     * Builds a comma-separated list of quoted IDs, for example ["a", "b'c"] gives 'a','b\'c'; an
     * empty list gives an empty string, so callers check for that first.
     */
    private static String inClause(List<String> ids) {
        var sb = new StringBuilder();
        for (String id : ids) {
            if (!sb.isEmpty()) sb.append(",");
            sb.append("'").append(escapeQuotes(id)).append("'");
        }
        return sb.toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again; O'Brien becomes O\'Brien.
     */
    private static String escapeQuotes(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns the base folder when grouping is off or both name and ID are blank; otherwise BY_ID
     * uses the ID, and any other mode uses the name, falling back to the ID. For example, name
     * Acme and ID 001 give <base>/Acme, or <base>/001 in BY_ID mode.
     */
    private static Path resolveTargetDir(Path base, JobConfig job, String recordName, String recordId) {
        if (!job.groupByRecord || (recordName.isBlank() && recordId.isBlank())) return base;
        String folder = job.groupFolderMode == JobConfig.GroupFolderMode.BY_ID
                ? recordId
                : (recordName.isBlank() ? recordId : recordName);
        return FileUtils.resolveInside(base, FileUtils.sanitizeFileName(folder));
    }

    /**
     * The extension is added only when the sanitized base does not already end with it, so both
     * "report" and "report.pdf" with extension pdf give report.pdf.
     */
    private static String contentFileName(JobConfig job, String originalTitle, String extension, String contentDocId) {
        var base = job.namingMode == JobConfig.NamingMode.RECORD_ID
                ? FileUtils.sanitizeFileName(contentDocId)
                : FileUtils.sanitizeFileName(originalTitle);
        if (!extension.isBlank() && !base.endsWith("." + extension)) base += "." + extension;
        return base;
    }

    /**
     * Does nothing when no listener is set.
     */
    private void reportProgress(int phase, int completed, int total, long bytes) {
        if (progressListener == null) return;
        progressListener.accept(new Progress(phase, completed, total, bytes));
    }

    /**
     * Phase is 0 for most exports and 1 for attachments when they run next to the file phase;
     * bytes is the running total for that phase.
     */
    public record Progress(int phase, int completed, int total, long bytes) {}

    /**
     * Mutable counters for one export or one combined run; merge() adds phases together.
     */
    public static final class ExportStats {
        public int  downloaded;
        public int  failed;
        public int  total;
        public long bytes;
        /**
         * One message per failed item; the pooled exporters add to it under its own lock.
         */
        public List<String> errors = new ArrayList<>();
    }
}
