/*
 * Runs one export job end to end: it checks the license, creates the output folder, picks a path
 * by job type (the shared ContentExporter for most types, or the rich text image and PDF loops in
 * this class), then for record-download jobs walks each selected child object and adds its counts,
 * and finally copies the totals into the JobRun. `worker` holds the exporter created by the latest
 * execute call, and cancel() acts on it from another thread. Daily-quota credits are recorded
 * through LicenseStore, either by a hook installed on the exporter or directly inside the rich
 * text loops. Child-object progress goes to statusListener; rich text progress goes to
 * progressListener.
 */
package com.selnorio.sfdc.export;

import com.selnorio.sfdc.export2.ContentExporter;
import com.selnorio.sfdc.export2.ContentExporter.Progress;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.model.PackageInfo;
import com.selnorio.sfdc.util.FileUtils;
import com.selnorio.sfdc.util.LicenseStore;
import com.selnorio.sfdc.util.RichTextPdfExporter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an export job on a {@link ContentExporter} and collects the results,
 * including child objects and rich text exports.
 */
public class ExportJobRunner {

    private static final Logger LOG = Logger.getLogger(ExportJobRunner.class.getName());

    /** Extracts the src attribute from {@code <img ...src="..."...>} tags (double or single quotes). */
    private static final Pattern IMG_SRC_PATTERN =
            Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"'][^>]*>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Extracts the refid parameter from a servlet URL (e.g. ?refid=XYZ or &refid=XYZ). */
    private static final Pattern REFID_PATTERN =
            Pattern.compile("(?:[?&]|&amp;)refid=([A-Za-z0-9_-]+)", Pattern.CASE_INSENSITIVE);

    /** Matches ORIGINAL_ format rendition tokens and captures the file extension (e.g. ORIGINAL_jpg). */
    private static final Pattern ORIGINAL_RENDITION_PATTERN =
            Pattern.compile("rendition=ORIGINAL_([A-Za-z]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Used by every query in this class and handed to each new ContentExporter, so parent queries,
     * child queries and exporter downloads share one connection.
     */
    private final SalesforceClient client;
    /**
     * Replaced on each execute call; it is volatile so that cancel() on another thread sees the
     * exporter most recently stored.
     */
    private volatile ContentExporter worker;

    /**
     * Optional source of the current license. When null, no license checks
     * or daily limits are applied.
     */
    public LicenseManager licenseProvider;

    /** Optional callback for progress updates of the current job. */
    private volatile Consumer<Progress> progressListener;

    /**
     * Optional listener notified when a child object download starts, completes or fails.
     */
    public Consumer<ProgressEvent> statusListener;

    /** Progress event for a single child-object download step. */
    public record ProgressEvent(String objectName, ExportStatus status) {
        /**
         * For each child object, RUNNING is sent first, followed by exactly one of COMPLETED or
         * FAILED.
         */
        public enum ExportStatus { RUNNING, COMPLETED, FAILED }
    }

    /**
     * Only the client is fixed here; the exporter, listeners and license provider are set later.
     */
    public ExportJobRunner(SalesforceClient client) {
        this.client = client;
    }

    /**
     * Checks the license status and provides user-friendly error messages.
     * Throws IllegalStateException with an appropriate message if not allowed.
     */
    public final void assertExportAllowed() {
        // With no provider, every export is allowed and none of the checks below run.
        if (licenseProvider == null) return; // No license checking configured
        // This check uses validateLicense, while the quota code further down reads cachedLicense.
        PackageInfo lic = licenseProvider.validateLicense();
        // A non-null listingUrl blocks the export before published status or expiry are checked,
        // and its text is placed in the message.
        if (lic.listingUrl != null) {
            throw new IllegalStateException("Export blocked -" + lic.listingUrl
                  + "\nPlease contact Acme support to renew your subscription.");
        }
        // An export goes ahead only when the license is published and not expired; every other
        // case falls through to an exception.
        if (lic.published && !lic.isExpired()) return; // Valid published package

        // Build user-friendly error message
        String msg;
        // An expired license reports its expiry text. A license that is not expired but also not
        // published gets the generic "not active" message.
        if (lic.isExpired()) {
            msg = "your subscription has expired (valid until " + lic.expiryText() + ")";
        } else {
            msg = "your subscription is not active";
        }
        throw new IllegalStateException("Export blocked -" + msg
                  + "\nPlease contact Acme support.");
    }

    /**
     * Records one download against the daily quota for non-pro plans that have a limit.
     *
     * @throws IllegalStateException if recording the download fails.
     */
    public final void reserveCredits() {
        // Without a provider, no download is recorded.
        if (licenseProvider == null) return;
        PackageInfo lic = licenseProvider.cachedLicense();
        long limit = lic.dailyLimit;
        // A limit of zero or less means no quota, and a plan named "pro" in any letter case is
        // exempt. For example, dailyLimit 50 with name "Basic" records a download, while
        // dailyLimit 50 with name "PRO" returns here.
        if (limit <= 0 || "pro".equalsIgnoreCase(lic.name)) return;
        try {
            // The limit is passed with every recording. An IOException from the store is rethrown
            // as an IllegalStateException with the same message, which stops the caller.
            LicenseStore.getInstance().recordDailyDownload(limit);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Execute the job synchronously on the calling thread.
     *
     * @param job      The job configuration
     * @param run      The run record to update with final stats
     * @param onProgress Optional callback for progress updates
     */
    public final void execute(JobConfig job, JobRun run, Consumer<Progress> onProgress) throws Exception {
        
        // Enforce rules before any I/O happens.
        assertExportAllowed();

        // Null and blank paths are both rejected before the file system is touched.
        if (job.outputDirectory == null || job.outputDirectory.isBlank())
            throw new IllegalArgumentException("Output directory is required.");

        Path outputDir = Path.of(job.outputDirectory);
        // Creates any missing parent folders and succeeds if the folder already exists.
        Files.createDirectories(outputDir);

        // Kept here because the rich text loops report their own progress instead of going through
        // the exporter.
        this.progressListener = onProgress;
        // A new exporter is built for every call, so the state and hooks from an earlier job are
        // not carried over.
        worker = new ContentExporter(client);
        // With a null callback, the exporter's own progressListener value is left as it is.
        if (onProgress != null) {
            worker.progressListener = onProgress;
        }
        // Non-pro plans with a daily limit record one download per item the exporter fetches.
        if (licenseProvider != null) {
            PackageInfo lic = licenseProvider.cachedLicense();
            long dl = lic.dailyLimit;
            // Same quota rule as reserveCredits: a positive limit and a plan not named "pro".
            if (dl > 0 && !"pro".equalsIgnoreCase(lic.name)) {
                // If getting the store or installing the hook throws, the exception is ignored and
                // the export runs without a quota hook.
                try {
                    var store = LicenseStore.getInstance();
                    // The exporter calls this hook; each call records one download against dl, and
                    // an IOException escapes as an IllegalStateException from inside the exporter.
                    worker.beforeItemHook = () -> {
                        try {
                            store.recordDailyDownload(dl);
                        } catch (IOException e) {
                            throw new IllegalStateException(e.getMessage(), e);
                        }
                    };
                } catch (Exception ignored) {}
            }
        }

        // Current license, used for per-image credits in rich text exports.
        PackageInfo licInfo = licenseProvider != null ? licenseProvider.cachedLicense() : null;

        // Each branch yields the stats for the main selection; the child-object step below adds
        // its counts to this same object.
        ContentExporter.ExportStats stats = switch (job.jobType) {
            case NOTES_DOWNLOAD -> {
                // For notes the CSV is optional. When one is given, its IDs replace any recordIds
                // already on the job.
                if (job.csvFilePath != null && !job.csvFilePath.isBlank()) {
                    Path csv = Path.of(job.csvFilePath);
                    if (!Files.exists(csv)) {
                        throw new java.io.FileNotFoundException("CSV file not found: " + csv);
                    }
                    job.recordIds = readRecordIds(csv);
                }
                ContentExporter.ExportStats s = new ContentExporter.ExportStats();
                // A chosen object narrows the notes to its records' notes; the filter narrows the notes themselves
                if (job.recordIds.isEmpty() && !job.sobjectNames.isEmpty()) {
                    // Only the first selected object is queried, with no WHERE clause, and every
                    // Id it returns becomes a record ID. A record without Id adds an empty string,
                    // because optString defaults to "".
                    String idSoql = "SELECT Id FROM " + job.sobjectNames.get(0);
                    org.json.JSONArray idRecords = client.query(idSoql).optJSONArray("records");
                    job.recordIds = new java.util.ArrayList<>();
                    if (idRecords != null)
                        for (int i = 0; i < idRecords.length(); i++) job.recordIds.add(idRecords.getJSONObject(i).optString("Id", ""));
                    // If the object has no records, the job ends with empty stats instead of
                    // exporting notes with no ID restriction.
                    if (job.recordIds.isEmpty()) yield s;
                }
                // ContentNote
                ContentExporter.merge(s, worker.exportNotes(job));
                // Note (classic notes)
                ContentExporter.merge(s, worker.exportClassicNotes(job));
                // total is recomputed as downloaded + failed across both note kinds, replacing
                // whatever total the merges produced.
                s.total = s.downloaded + s.failed;
                yield s;
            }
            case CSV_DOWNLOAD -> {
                // Unlike the notes path, a CSV path is required here.
                if (job.csvFilePath == null || job.csvFilePath.isBlank()) {
                    throw new IllegalArgumentException(
                            "CSV file path is required for CSV download jobs.");
                }
                Path csv = Path.of(job.csvFilePath);
                if (!Files.exists(csv)) {
                    throw new java.io.FileNotFoundException("CSV file not found: " + csv);
                }

                job.recordIds = readRecordIds(csv);

                // A null object name becomes "", which is then treated as a file object below.
                String objName = job.csvObjectName != null ? job.csvObjectName.trim() : "";
                // For "__PARENT__" and other objects the CSV IDs stay in recordIds; for the
                // file objects themselves (or no object name) they become an Id filter.
                boolean isKnownObject = objName.equals("__PARENT__")
                    || (!objName.isEmpty() && !Set.of("ContentDocument", "ContentVersion",
                        "Attachment", "StaticResource", "Document", "ContentNote").contains(objName));
                // Example: objName "ContentVersion", IDs [A, B] and filterSoql "Title LIKE 'x%'"
                // give "(Title LIKE 'x%') AND Id IN ('A','B')", and recordIds is emptied. With
                // objName "Account" or "__PARENT__", the IDs stay in recordIds and the filter is
                // left untouched.
                if (!isKnownObject && !job.recordIds.isEmpty()) {
                    // Convert CSV IDs → SOQL WHERE clause.
                    StringBuilder idList = new StringBuilder();
                    for (int i = 0; i < job.recordIds.size(); i++) {
                        if (i > 0) idList.append(",");
                        idList.append("'").append(job.recordIds.get(i)).append("'");
                    }
                    String idFilter = "Id IN (" + idList + ")";
                    job.filterSoql = job.filterSoql != null && !job.filterSoql.isBlank()
                        ? "(" + job.filterSoql + ") AND " + idFilter : idFilter;
                    // Emptied so that the exporter receives the CSV IDs only through the Id
                    // filter.
                    job.recordIds = new java.util.ArrayList<>();
                }
                yield worker.export(job);
            }
            case LIST_VIEW_DOWNLOAD -> {
                // Only the first selected object is used, and both it and the list view ID must be
                // non-blank.
                String obj = job.sobjectNames.isEmpty() ? "" : job.sobjectNames.get(0);
                String lvId = job.listViewId;
                if (obj.isBlank() || lvId == null || lvId.isBlank()) {
                    throw new IllegalArgumentException("List view job requires an object name and a list view ID.");
                }
                // The client supplies the list view's own query; a blank result is rejected before
                // any records are fetched.
                String lvSoql = client.listViewSoql(obj, lvId);
                if (lvSoql.isBlank()) throw new IllegalStateException("List view returned an empty SOQL query.");
                LOG.info("List view SOQL: " + lvSoql);
                org.json.JSONArray lvRecords = client.query(lvSoql).optJSONArray("records");
                List<String> lvIds = new java.util.ArrayList<>();
                if (lvRecords != null) {
                    for (int i = 0; i < lvRecords.length(); i++) {
                        String rid = lvRecords.getJSONObject(i).optString("Id", "");
                        // Records without an Id are dropped.
                        if (!rid.isBlank()) lvIds.add(rid);
                    }
                }
                LOG.info("List view returned " + lvIds.size() + " record IDs for " + obj);
                // The list view's IDs replace any existing recordIds. The filter is cleared so
                // that only these IDs narrow the export.
                job.recordIds  = lvIds;
                job.filterSoql = "";
                yield worker.export(job);
            }
            case BULK_DOWNLOAD -> {
                String bulkSoql = job.filterSoql;
                // Only the first selected object is used as the bulk target.
                String bulkObj  = job.sobjectNames.isEmpty() ? null : job.sobjectNames.get(0);
                // When recordIds is already populated, skip the re-query.
                // Only pre-filter when an object is chosen and recordIds is empty.
                if (job.recordIds.isEmpty()
                        && bulkObj != null && !bulkObj.isBlank()) {
                    // Example: bulkObj "Case" with filter "Status = 'New'" gives "SELECT Id FROM
                    // Case WHERE Status = 'New'"; with a blank filter the query selects every Id
                    // in Case.
                    String idSoql = "SELECT Id FROM " + bulkObj
                            + (bulkSoql != null && !bulkSoql.isBlank() ? " WHERE " + bulkSoql : "");
                    LOG.info("Bulk pre-filter query: " + idSoql);
                    org.json.JSONArray idRecords = client.query(idSoql).optJSONArray("records");
                    List<String> filteredIds = new java.util.ArrayList<>();
                    if (idRecords != null) {
                        for (int i = 0; i < idRecords.length(); i++) {
                            String rid = idRecords.getJSONObject(i).optString("Id", "");
                            if (!rid.isBlank()) filteredIds.add(rid);
                        }
                    }
                    LOG.info("Bulk pre-filter returned " + filteredIds.size()
                            + " record IDs for " + bulkObj);
                    job.recordIds  = filteredIds;
                    job.filterSoql = ""; // cleared in favour of recordIds
                    // When the pre-filter matches nothing, empty stats are returned and the
                    // exporter is never called.
                    if (filteredIds.isEmpty()) yield new ContentExporter.ExportStats();
                }
                // When recordIds was already set or no object was chosen, the job goes to the
                // exporter unchanged, filter included.
                yield worker.export(job);
            }
            // This path does not use the exporter. Credits are recorded inside the rich text loops
            // instead, per image or per record and field.
            case RICH_TEXT_DOWNLOAD -> exportRichText(job, licInfo);
            // Every other job type, including RECORD_DOWNLOAD, goes straight to the exporter.
            default -> worker.export(job);
        };

        // ── Child object downloads (parent/child bundling) ─────────────────
        // After the parent files are downloaded, walk each selected child object.
        // For every child:
        //   • detect the lookup field pointing to the parent
        //   • find records whose lookup field = any of the parent record IDs
        //   • download those records via the same worker as a nested sub-export
        //   • if groupByRecord: create one folder per parent record, named via groupFolderMode
        //             else:   all child files land in <outputDirectory>/<childObject>
        if (job.jobType == JobConfig.JobType.RECORD_DOWNLOAD
                && job.includeChildren
                && !job.childObjectNames.isEmpty()
                && !job.recordIds.isEmpty()) {

            // The first selected object is the parent
            String parentObjectName = job.sobjectNames.isEmpty() ? null : job.sobjectNames.get(0);

            // The child step runs only for record-download jobs that have children selected and a
            // non-empty recordIds after the switch. The first selected object is treated as the
            // parent, and without one nothing below runs.
            if (parentObjectName != null) {
                // Query parent record names once so we can use them as folder names
                Map<String, String> parentIdToName = job.groupByRecord
                        ? queryRecordNames(parentObjectName, job.recordIds)
                        : Collections.emptyMap();

                // Each child is handled on its own. An exception while processing one child is
                // caught below, counted, and the loop moves on to the next child.
                for (String childObject : job.childObjectNames) {
                    emitStatus(childObject, ProgressEvent.ExportStatus.RUNNING);
                    try {
                        // Find the lookup/master-detail field linking child → parent
                        String linkField = findLookupField(parentObjectName, childObject);
                        if (linkField == null) {
                            throw new IllegalStateException(
                                    "No lookup field found from " + childObject + " to " + parentObjectName);
                        }

                        ContentExporter.ExportStats childStats;

                        // Flat mode: a single query covers all parent IDs, and a single sub-export
                        // runs per child object.
                        if (!job.groupByRecord) {
                            // ── All child files into one folder per child object ──────────────
                            String childSoql = "SELECT Id FROM " + childObject
                                    + " WHERE " + linkField + " IN (" + quoteIdList(job.recordIds) + ")";
                            // Example: linkField "AccountId" and parents [A, B] give "SELECT Id
                            // FROM Contact WHERE AccountId IN ('A', 'B')".
                            org.json.JSONArray childRecords = client.query(childSoql).optJSONArray("records");
                            List<String> childIds = new java.util.ArrayList<>();
                            if (childRecords != null)
                                for (int i = 0; i < childRecords.length(); i++) {
                                    String id = childRecords.getJSONObject(i).optString("Id", "");
                                    if (!id.isBlank()) childIds.add(id);
                                }
                            // A child with no matching records adds zero counts but is still
                            // reported as COMPLETED.
                            if (childIds.isEmpty()) {
                                childStats = new ContentExporter.ExportStats();
                            } else {
                                // childJob copies only some of the parent settings; the output
                                // folder is set right after. For example, outputDirectory "/out"
                                // and childObject "Contact" give "/out/Contact".
                                JobConfig childJob = childJob(job, childIds, childObject);
                                childJob.outputDirectory = Path.of(job.outputDirectory).resolve(childObject).toString();
                                // The sub-export is always run with groupByRecord false; folder
                                // grouping is done only by this loop.
                                childJob.groupByRecord = false;
                                childStats = worker.export(childJob);
                            }
                        } else {
                            // ── Per-parent-record grouping: one folder per parent record ───────
                            ContentExporter.ExportStats accumulated = new ContentExporter.ExportStats();

                            // Grouped mode runs one query and at most one sub-export per parent
                            // ID, so N parents can mean N queries for each child object.
                            for (String parentId : job.recordIds) {
                                // Determine child parent-folder name based on groupFolderMode
                                String groupFolder;
                                // BY_ID names the folder after the ID. Any other mode uses the
                                // Name from queryRecordNames, falling back to the ID when the name
                                // is missing or blank.
                                if (job.groupFolderMode == JobConfig.GroupFolderMode.BY_ID) {
                                    groupFolder = FileUtils.sanitizeFileName(parentId);
                                } else {
                                    // Example: parent 001X with Name "North / East" gets a folder
                                    // made from the sanitized name; if Name is "" or the lookup
                                    // failed, the folder comes from "001X".
                                    String name = parentIdToName.getOrDefault(parentId, parentId);
                                    groupFolder = FileUtils.sanitizeFileName(
                                            !name.isBlank() ? name : parentId);
                                }

                                // Find child records pointing to this specific parent
                                String childSoql = "SELECT Id FROM " + childObject
                                        + " WHERE " + linkField + " = '" + parentId + "'";
                                // Each query matches children of this one parent only, by equality
                                // on the link field.
                                org.json.JSONArray childRecords = client.query(childSoql).optJSONArray("records");
                                List<String> childIds = new java.util.ArrayList<>();
                                if (childRecords != null)
                                    for (int i = 0; i < childRecords.length(); i++) {
                                        String id = childRecords.getJSONObject(i).optString("Id", "");
                                        if (!id.isBlank()) childIds.add(id);
                                    }
                                // A parent with no children gets no folder and adds nothing to the
                                // counts.
                                if (childIds.isEmpty()) continue;

                                // The output goes to outputDirectory/groupFolder/childObject. Two
                                // parents whose sanitized names are the same write into the same
                                // folder.
                                JobConfig childJob = childJob(job, childIds, childObject);
                                // Output path: parentDir/groupFolder/childObjectName/
                                childJob.outputDirectory = Path.of(job.outputDirectory)
                                        .resolve(groupFolder).resolve(childObject).toString();
                                childJob.groupByRecord = false;

                                // Counts are added field by field here, keeping each sub-export's
                                // own total rather than recomputing it.
                                ContentExporter.ExportStats gs = worker.export(childJob);
                                accumulated.downloaded += gs.downloaded;
                                accumulated.failed     += gs.failed;
                                accumulated.total      += gs.total;
                                accumulated.bytes      += gs.bytes;
                                accumulated.errors.addAll(gs.errors);
                            }
                            childStats = accumulated;
                        }

                        // Merge child stats into parent stats
                        stats.downloaded += childStats.downloaded;
                        // The child counts are added to the same stats object that the switch
                        // produced, so the run record reflects both parent and child counts.
                        stats.failed     += childStats.failed;
                        stats.total      += childStats.total;
                        stats.bytes      += childStats.bytes;
                        stats.errors.addAll(childStats.errors);
                        // COMPLETED is sent only after the counts are merged.
                        emitStatus(childObject, ProgressEvent.ExportStatus.COMPLETED);

                    } catch (Exception e) {
                        LOG.warning("Child object download failed [" + childObject + "]: " + e.getMessage());
                        // A failed child object adds exactly one to failed and one to total,
                        // whatever number of files it held. In grouped mode, counts gathered for
                        // that child before the exception are not merged.
                        stats.failed++;
                        stats.total++;
                        stats.errors.add("Child '" + childObject + "' failed: " + e.getMessage());
                        emitStatus(childObject, ProgressEvent.ExportStatus.FAILED);
                    }
                }
            }
        }

        // The final counts go into the run record, including any counts added by children.
        run.totalFiles        = stats.total;
        run.successCount      = stats.downloaded;
        run.errorCount        = stats.failed;
        run.bytesTransferred  = stats.bytes;
        // errorMessage is set only when errors exist; otherwise it is left unchanged. At most the
        // first 20 errors are kept, one per line, so 35 errors store the first 20.
        if (!stats.errors.isEmpty()) {
            // Store up to 20 errors in the run record
            run.errorMessage = String.join("\n", stats.errors.subList(0, Math.min(stats.errors.size(), 20)));
        }
    }

    /**
     * Cancel the currently running export from another thread.
     */
    public void cancel() {
        // Does nothing before the first execute call. After that, it always targets the exporter
        // created by the most recent call.
        if (worker != null) worker.cancel();
    }

    // ── Rich Text export ─────────────────────────────────────────────────────

    /**
     * Exports rich-text image fields for Rich Text Download jobs.
     *
     * <p>Folder layout: {@code parentDir/<RecordId>/<FieldName>/image_N.ext}
     *
     * <p>Image download (in order):
     * <ol>
     *   <li>The {@code refid} parameter of the HTML {@code <img src="...">} attribute is used with
     *       the RichTextImageFields REST API:
     *       {@code GET /services/data/v62.0/sobjects/{Object}/{RecId}/richTextImageFields/{Field}/{refid}}
     *       Images without a refid are skipped and counted as failed.
     *   <li>If the REST call fails and the src is an http URL, that URL is fetched directly.
     * </ol>
     */
    private ContentExporter.ExportStats exportRichText(JobConfig job, PackageInfo licInfo) throws Exception {
        // PDF mode is handled entirely by the other method; everything below is for image export.
        if (job.richTextExportMode == JobConfig.RichTextExportMode.PDF) {
            return exportRichTextPdf(job, licInfo);
        }

        String obj = job.sobjectNames.isEmpty() ? null : job.sobjectNames.get(0);
        List<String> richFields = job.richTextFields;
        if (obj == null || obj.isBlank()) throw new IllegalArgumentException("Rich Text export requires an object selection.");
        if (richFields == null || richFields.isEmpty()) throw new IllegalArgumentException("Rich Text export requires at least one rich text field.");

        // Example: fields [Body__c, Notes__c] on Case give "SELECT Id, Body__c, Notes__c FROM
        // Case", with filterSoql appended as the WHERE clause.
        String fields = "Id, " + String.join(", ", richFields);
        String soql   = "SELECT " + fields + " FROM " + obj;
        String where  = job.filterSoql;
        if (where != null && !where.isBlank()) soql += " WHERE " + where;

        LOG.info("Rich text query: " + soql);
        org.json.JSONArray records = client.query(soql).optJSONArray("records");
        // With no records array, empty stats are returned and no folders are created.
        if (records == null) return new ContentExporter.ExportStats();
        LOG.info("Rich text: " + records.length() + " records returned");

        // Non-pro plans with a daily limit spend one daily credit per image.
        boolean unlimited = (licInfo != null && "pro".equalsIgnoreCase(licInfo.name));
        // Without license info the limit is 0, so no credits are recorded.
        long dailyLimit   = (licInfo != null) ? licInfo.dailyLimit : 0L;

        Path outputDir = Path.of(job.outputDirectory);
        ContentExporter.ExportStats stats = new ContentExporter.ExportStats();

        int nRecords = records.length();
        for (int i = 0; i < nRecords; i++) {
            org.json.JSONObject rec = records.getJSONObject(i);
            String recordId = rec.optString("Id", "");
            // Records without an Id are skipped and not counted.
            if (recordId.isBlank()) continue;

            for (String field : richFields) {
                Object fieldVal = rec.opt(field);
                // Missing fields and JSON nulls are logged and skipped without counting anything.
                if (fieldVal == null || fieldVal == org.json.JSONObject.NULL) {
                    LOG.info("Rich text: " + obj + "[" + recordId + "]." + field + " is null/empty");
                    continue;
                }
                String html = fieldVal.toString();
                if (html.isBlank()) {
                    LOG.info("Rich text: " + obj + "[" + recordId + "]." + field + " is blank");
                    continue;
                }
                LOG.info("Rich text: " + obj + "[" + recordId + "]." + field
                        + " HTML snippet: " + html.substring(0, Math.min(300, html.length())));

                // Extract every <img src="..."> from the HTML
                int imgIndex = 0;
                // imgIndex starts at zero for every record and field, so each folder numbers its
                // images from image_1.
                Matcher imgMatcher = IMG_SRC_PATTERN.matcher(html);
                while (imgMatcher.find()) {
                    String rawSrc = imgMatcher.group(1);
                    LOG.info("Rich text: img src = " + rawSrc);
                    // The entity-decoded URL is used to pick the extension and for the fallback
                    // fetch. The refid is read from the raw src, whose pattern also accepts
                    // "&amp;refid=".
                    String imageUrl = rawSrc
                            .replace("&amp;",  "&")
                            .replace("&lt;",   "<")
                            .replace("&gt;",   ">")
                            .replace("&quot;", "\"");

                    // The refid is required for the RichTextImageFields REST API.
                    Matcher refidMatcher = REFID_PATTERN.matcher(rawSrc);
                    // An image without a refid raises failed but not total, and it uses no credit
                    // and no index number.
                    if (!refidMatcher.find()) {
                        LOG.warning("Rich text: no refid found in src=" + rawSrc
                                + " — skipping (unrecognised image URL format)");
                        stats.failed++;
                        stats.errors.add("Record " + recordId + " / " + field
                                + ": cannot extract refid from img src — URL format not supported: "
                                + rawSrc.substring(0, Math.min(120, rawSrc.length())));
                        continue;
                    }
                    String refid  = refidMatcher.group(1);
                    LOG.info("Rich text: refid=" + refid);

                    // One daily credit per image on non-pro plans with a limit.
                    if (!unlimited && dailyLimit > 0) {
                        // The credit is recorded before the download is tried, so a failed image
                        // still uses one. An IOException from the store ends the whole rich text
                        // export.
                        try {
                            LicenseStore.getInstance().recordDailyDownload(dailyLimit);
                        } catch (IOException e) {
                            throw new IllegalStateException(e.getMessage(), e);
                        }
                    }

                    // The folder is created before the download, so it remains even when every
                    // image in it fails.
                    Path subDir = outputDir.resolve(recordId).resolve(field);
                    Files.createDirectories(subDir);

                    // Determine file extension from the ORIGINAL_ format rendition token or URL.
                    String ext;
                    // Example: "rendition=ORIGINAL_Jpeg" gives ".jpeg". Otherwise the whole URL is
                    // scanned in the order png, jpg or jpeg, gif, svg, webp, with .png as the
                    // default; a URL containing both ".png" and ".jpg" gets ".png".
                    Matcher origMatcher = ORIGINAL_RENDITION_PATTERN.matcher(imageUrl);
                    if (origMatcher.find()) {
                        ext = "." + origMatcher.group(1).toLowerCase();
                    } else {
                        String lc = imageUrl.toLowerCase();
                        if      (lc.contains(".png"))           ext = ".png";
                        else if (lc.contains(".jpg") || lc.contains(".jpeg")) ext = ".jpg";
                        else if (lc.contains(".gif"))           ext = ".gif";
                        else if (lc.contains(".svg"))           ext = ".svg";
                        else if (lc.contains(".webp"))          ext = ".webp";
                        else                                    ext = ".png";
                    }

                    // Only images with a refid move the index. Three tags where the second has no
                    // refid produce image_1 and image_2.
                    imgIndex++;
                    Path destFile = subDir.resolve("image_" + imgIndex + ext);

                    // Primary: REST API.
                    String restUrl = client.settings.instanceUrl
                            + "/services/data/v62.0/sobjects/" + obj + "/" + recordId
                            + "/richTextImageFields/" + field + "/" + refid;
                    LOG.info("Rich text: downloading from " + restUrl);
                    // total counts every image whose download was attempted.
                    stats.total++;
                    boolean success = false;
                    try {
                        // The REST endpoint is built from the instance URL, the object, the
                        // record, the field and the refid.
                        byte[] imgBytes = client.fetchImageBytes(restUrl);
                        Files.write(destFile, imgBytes);
                        success = true;
                    } catch (Exception e) {
                        LOG.warning("Rich text: REST API failed [" + restUrl + "]: " + e.getMessage()
                                + " — trying direct servlet URL");
                        // Fallback: fetch the HTML src URL directly.
                        if (imageUrl.startsWith("http")) {
                            try {
                                // The fallback runs only for src values starting with "http", and
                                // it uses the decoded URL.
                                byte[] servletBytes = client.fetchImageBytes(imageUrl);
                                Files.write(destFile, servletBytes);
                                success = true;
                                LOG.info("Rich text: fallback servlet download succeeded for " + recordId);
                            } catch (Exception e2) {
                                LOG.warning("Rich text: fallback also failed [" + imageUrl + "]: " + e2.getMessage());
                                stats.failed++;
                                stats.errors.add("Record " + recordId + " / " + field + " image " + imgIndex
                                        + ": REST=" + e.getMessage() + "; servlet=" + e2.getMessage()
                                        + "; url=" + restUrl);
                                // Removes any partial file; an error from the delete itself is
                                // ignored.
                                try { Files.deleteIfExists(destFile); } catch (Exception ignored2) {}
                            }
                        } else {
                            stats.failed++;
                            stats.errors.add("Record " + recordId + " / " + field + " image " + imgIndex
                                    + ": " + e.getMessage() + "; url=" + restUrl);
                            try { Files.deleteIfExists(destFile); } catch (Exception ignored2) {}
                        }
                    }
                    if (success) {
                        stats.downloaded++;
                        // Bytes are taken from the file size on disk after the write.
                        try { stats.bytes += Files.size(destFile); } catch (Exception ignored2) {}
                    }

                    // The other two Progress fields are sent as 0. processed includes refid
                    // failures, so 3 saved images and 1 failure report 4.
                    if (progressListener != null) {
                        int processed = stats.downloaded + stats.failed;
                        progressListener.accept(new ContentExporter.Progress(0, processed, 0, stats.bytes));
                    }
                }
            }
        }

        return stats;
    }

    /**
     * Converts HTML rich text to one PDF file per record/field
     * using {@link RichTextPdfExporter}.
     */
    private ContentExporter.ExportStats exportRichTextPdf(JobConfig job, PackageInfo licInfo) throws Exception {
        String obj = job.sobjectNames.isEmpty() ? null : job.sobjectNames.get(0);
        List<String> richFields = job.richTextFields;
        // Same checks and query as image mode, but each non-blank field becomes one PDF.
        if (obj == null || obj.isBlank()) throw new IllegalArgumentException("Rich Text PDF export requires an object selection.");
        if (richFields == null || richFields.isEmpty()) throw new IllegalArgumentException("Rich Text PDF export requires at least one rich text field.");

        String fields = "Id, " + String.join(", ", richFields);
        String soql   = "SELECT " + fields + " FROM " + obj;
        String where  = job.filterSoql;
        if (where != null && !where.isBlank()) soql += " WHERE " + where;

        LOG.info("Rich text PDF query: " + soql);
        org.json.JSONArray records = client.query(soql).optJSONArray("records");
        if (records == null) return new ContentExporter.ExportStats();
        LOG.info("Rich text PDF: " + records.length() + " records returned");

        boolean unlimited = (licInfo != null && "pro".equalsIgnoreCase(licInfo.name));
        // Same quota rule as image mode: without license info the limit is 0 and no credits are
        // recorded.
        long dailyLimit   = (licInfo != null) ? licInfo.dailyLimit : 0L;

        Path outputDir = Path.of(job.outputDirectory);
        ContentExporter.ExportStats stats = new ContentExporter.ExportStats();

        int nRecords = records.length();
        for (int i = 0; i < nRecords; i++) {
            org.json.JSONObject rec = records.getJSONObject(i);
            String recordId = rec.optString("Id", "");
            if (recordId.isBlank()) continue;

            for (String field : richFields) {
                Object fieldVal = rec.opt(field);
                // Null and blank fields are skipped before any credit is recorded and are not
                // counted.
                if (fieldVal == null || fieldVal == org.json.JSONObject.NULL) continue;
                String html = fieldVal.toString();
                if (html.isBlank()) continue;

                // One credit is recorded per record and field PDF, before it is built, however
                // many images it holds.
                if (!unlimited && dailyLimit > 0) {
                    try {
                        LicenseStore.getInstance().recordDailyDownload(dailyLimit);
                    } catch (IOException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }

                // Downloads an embedded image: REST API by refid first, then the src URL itself.
                java.util.function.Function<String, byte[]> imgDl = (String src) -> {
                    // Captures obj, recordId and field, and returns the image bytes or null. Every
                    // exception is logged rather than thrown, so a bad image does not stop the
                    // PDF.
                    try {
                        // Only "&amp;" is decoded here, unlike image mode, which decodes four
                        // entities.
                        String imageUrl = src.replace("&amp;", "&");
                        Matcher m = REFID_PATTERN.matcher(imageUrl);
                        if (m.find()) {
                            String refid = m.group(1);
                            // The REST attempt is skipped when there are no client settings or no
                            // instance URL.
                            String base = client.settings != null ? client.settings.instanceUrl : null;
                            if (base != null) {
                                String restUrl = base + "/services/data/v62.0/sobjects/" + obj
                                        + "/" + recordId + "/richTextImageFields/" + field + "/" + refid;
                                try {
                                    return client.fetchImageBytes(restUrl);
                                } catch (Exception e) {
                                    LOG.warning("PDF img REST failed [" + restUrl + "]: " + e.getMessage());
                                }
                            }
                        }
                        // The fallback fetches the original src, not the decoded one.
                        if (src.startsWith("http")) {
                            try {
                                return client.fetchImageBytes(src);
                            } catch (Exception e2) {
                                LOG.warning("PDF img servlet failed [" + src.substring(0, Math.min(80, src.length()))
                                        + "]: " + e2.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        LOG.warning("PDF imgDl unexpected error: " + e);
                    }
                    // Reached when there is no refid and the src is not http, or when both
                    // attempts failed.
                    return null;
                };

                try {
                    // The output path is recordId/field/export.pdf, so one PDF is written per
                    // record and field.
                    Path subDir = outputDir.resolve(recordId).resolve(field);
                    Files.createDirectories(subDir);
                    Path pdfFile = subDir.resolve("export.pdf");
                    // imgDl is passed to the writer so that it can fetch the embedded images.
                    RichTextPdfExporter.write(html, null, pdfFile, imgDl);
                    stats.downloaded++;
                    try { stats.bytes += Files.size(pdfFile); } catch (Exception ignored) {}
                    LOG.info("Rich text PDF: wrote " + pdfFile);
                } catch (Exception e) {
                    String errDesc = e.getMessage() != null ? e.getMessage() : e.toString();
                    LOG.warning("Rich text PDF generation failed for " + recordId + "/" + field
                            + ": " + errDesc);
                    stats.failed++;
                    stats.errors.add("Record " + recordId + " / " + field + ": PDF error — " + errDesc);
                }
                // total counts every non-blank field, whether its PDF succeeded or failed.
                stats.total++;

                if (progressListener != null) {
                    // Same progress form as image mode: processed is downloaded plus failed, with
                    // zeros in the unused fields.
                    int processed = stats.downloaded + stats.failed;
                    progressListener.accept(new ContentExporter.Progress(0, processed, 0, stats.bytes));
                }
            }
        }
        return stats;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Reads 15/18-char Salesforce IDs from the first column of a CSV file. */
    private static List<String> readRecordIds(Path csv) throws IOException {
        List<String> ids = new java.util.ArrayList<>();
        boolean firstLine = true;
        // Files.readAllLines reads the file as UTF-8 and returns every line.
        for (String line : Files.readAllLines(csv)) {
            if (firstLine) {
                firstLine = false;
                // The first line is skipped as a header unless its first cell, trimmed and
                // unquoted, is 15 or 18 characters long. "Id,Name" gives "Id", which is 2
                // characters, so the line is skipped.
                String first = line.split(",")[0].trim().replaceAll("\"", "");
                if (first.length() != 15 && first.length() != 18) continue; // skip header
            }
            // Only the first column is read; the -1 limit keeps trailing empty cells.
            String[] cols = line.split(",", -1);
            if (cols.length > 0) {
                String id = cols[0].trim().replaceAll("\"", "");
                // Only the length is checked. A quoted "0015g00000AbCdE" is unquoted to 15
                // characters and kept; rows of other lengths are dropped.
                if (id.length() == 15 || id.length() == 18) ids.add(id);
            }
        }
        return ids;
    }

    /** Builds a minimal child JobConfig that inherits the parent's connection and file settings. */
    private static JobConfig childJob(JobConfig parent, List<String> ids, String objectName) {
        // Fields not copied stay at the JobConfig defaults; the caller then sets the output folder
        // and groupByRecord.
        JobConfig child = new JobConfig();
        child.jobId          = parent.jobId;
        child.connectionId   = parent.connectionId;
        // Children are always exported as a record download of their own IDs, run immediately.
        child.jobType        = JobConfig.JobType.RECORD_DOWNLOAD;
        child.fileType       = parent.fileType;
        child.recordIds      = ids;
        child.sobjectNames   = List.of(objectName);
        child.namingMode     = parent.namingMode;
        child.groupFolderMode = parent.groupFolderMode;
        child.scheduleType   = JobConfig.ScheduleType.IMMEDIATE;
        child.includeChildren = false; // no nested children
        return child;
    }

    /**
     * Queries {@code SELECT Id, Name FROM [objectName] WHERE Id IN (...)} and
     * returns a Map of record-id → field-value for the {@code Name} field.
     */
    private Map<String, String> queryRecordNames(String objectName, List<String> ids) {
        // A LinkedHashMap keeps the order in which the records were returned.
        Map<String, String> result = new LinkedHashMap<>();
        // With no IDs, no query is sent.
        if (ids.isEmpty()) return result;
        // Any failure is logged and the map, empty or partly filled, is returned; the caller then
        // falls back to IDs for folder names.
        try {
            String soql = "SELECT Id, Name FROM " + objectName
                    + " WHERE Id IN (" + quoteIdList(ids) + ")";
            org.json.JSONArray rs = client.query(soql).optJSONArray("records");
            if (rs != null) {
                for (int i = 0; i < rs.length(); i++) {
                    org.json.JSONObject rec = rs.getJSONObject(i);
                    // A record without Name maps to "", which the caller replaces with the ID.
                    result.put(rec.optString("Id", ""), rec.optString("Name", ""));
                }
            }
        } catch (Exception e) {
            LOG.warning("queryRecordNames failed for " + objectName + ": " + e.getMessage());
        }
        return result;
    }

    private void emitStatus(String objectName, ProgressEvent.ExportStatus status) {
        // The listener is called on the export thread, and a null listener is skipped.
        if (statusListener != null) statusListener.accept(new ProgressEvent(objectName, status));
    }

    /**
     * Describes {@code parentObject} and returns the {@code field} name for
     * the child relationship whose {@code childSObject} equals {@code childObjectName}.
     *
     * @return field name (e.g. {@code "AccountId"}) or {@code null} if not found
     */
    private String findLookupField(String parentObject, String childObjectName) {
        try {
            // Only the parent is described; the link is found in its childRelationships list.
            org.json.JSONObject desc = client.describeSObject(parentObject);
            org.json.JSONArray relationships = desc.optJSONArray("childRelationships");
            if (relationships == null) return null;
            for (int i = 0; i < relationships.length(); i++) {
                org.json.JSONObject rel = relationships.getJSONObject(i);
                // The child name is matched ignoring case. If several relationships point to the
                // same child, the first one with a non-blank field wins.
                if (childObjectName.equalsIgnoreCase(rel.optString("childSObject", ""))) {
                    String field = rel.optString("field", "");
                    if (!field.isBlank()) return field;
                }
            }
        } catch (Exception e) {
            // Errors are logged and null is returned, which the caller turns into a failed child.
            LOG.warning("findLookupField failed for " + parentObject + " → " + childObjectName + ": " + e.getMessage());
        }
        return null;
    }

    /** Formats a list of IDs as {@code '001...', '001...', ...} for use in a SOQL {@code IN} clause. */
    private static String quoteIdList(List<String> ids) {
        // Example: [A, B] gives "'A', 'B'", and an empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append("'").append(ids.get(i)).append("'");
        }
        return sb.toString();
    }

}
