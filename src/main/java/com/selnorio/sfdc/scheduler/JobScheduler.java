/*
 * Keeps export job definitions and their run history as JSON files under the app home directory,
 * and runs due jobs in the background. loadJobs fills the in-memory map jobsById from the .job
 * files and starts one daemon thread that calls checkDueJobs every 60 seconds. Each tick decides,
 * per job, from its cron expression or schedule type and its lastRunAt, whether the job is due,
 * and hands due jobs to runJobAsync. Each run gets its own daemon thread, works on a copy of the
 * job with a per-run output folder and calls runner.execute; its finally block then updates
 * lastRunAt and writes the job file and one history file. runningJobIds is shared by the tick and
 * the run threads so that a job never runs twice at once, and runner must be set before any job
 * can execute.
 */
package com.selnorio.sfdc.scheduler;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.util.FileUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Manages job persistence and scheduled execution.
 *
 * Jobs are stored as JSON files in the "jobs" folder of the app home directory.
 * Job run history is stored in its "job-history" folder.
 */
public class JobScheduler {

    private static final Logger logger = Logger.getLogger(JobScheduler.class.getName());

    /**
     * Folder holding one <jobId>.job file per job, written by persistJob and read by loadJobs.
     */
    private final Path jobsDirectory;
    /**
     * Folder holding one <runId>.json file per run of any job; every history query scans all of
     * them.
     */
    private final Path historyDirectory;
    /**
     * A single thread, so ticks of checkDueJobs never overlap; the jobs themselves run on separate
     * threads.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * In-memory source of truth for jobs, keyed by jobId; it is concurrent because the tick thread
     * iterates it while other threads add, remove or read entries.
     */
    private final Map<String, JobConfig> jobsById = new ConcurrentHashMap<>();
    /**
     * Ids of jobs that are executing now; an id is added at the start of a run thread and removed
     * in its finally block, so this set also guards against overlapping runs.
     */
    private final Set<String> runningJobIds = ConcurrentHashMap.newKeySet();
    /** Called on the EDT whenever the running-jobs set changes. */
    public volatile Runnable uiRefreshCallback;

    /** Must be set before jobs can be executed. */
    public ExportJobRunner runner;
    /** Used to send failure alerts. */
    public volatile com.selnorio.sfdc.mail.EmailService notifier;

    /**
     * Both folders are created up front so later reads and atomic writes can assume they exist.
     * The scheduler thread is a daemon, so it does not keep the JVM alive. No tick runs until
     * loadJobs is called.
     */
    public JobScheduler() throws IOException {
        this.jobsDirectory    = FileUtils.getAppHomeDir().resolve("jobs");
        this.historyDirectory = FileUtils.getAppHomeDir().resolve("job-history");
        Files.createDirectories(jobsDirectory);
        Files.createDirectories(historyDirectory);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "job-scheduler");
            t.setDaemon(true);
            return t;
        });
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Load all .job files from disk and start the scheduler tick. */
    public void loadJobs() {
        // Only files ending in .job are read. Each bad file is logged and skipped, so one corrupt
        // job does not stop the rest from loading. If two files carry the same jobId, the file
        // read later replaces the earlier one in the map.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(jobsDirectory, "*.job")) {
            for (Path path : stream) {
                try {
                    String json = FileUtils.readText(path);
                    JobConfig job = JobConfig.fromJson(new JSONObject(json));
                    jobsById.put(job.jobId, job);
                } catch (Exception e) {
                    logger.warning("Skipping malformed job file: " + path + " — " + e.getMessage());
                }
            }
        } catch (IOException e) {
            logger.warning("Could not read jobs directory: " + e.getMessage());
        }

        // Tick at every 60 seconds to check due jobs
        scheduler.scheduleAtFixedRate(this::checkDueJobs, 30, 60, TimeUnit.SECONDS);

        // The ticks scheduled just above start 30 seconds after this call and repeat every 60
        // seconds; with one scheduler thread, a slow tick delays the next one instead of
        // overlapping it.
        logger.info("Job scheduler started. " + jobsById.size() + " jobs loaded.");
    }

    // ── Job CRUD ──────────────────────────────────────────────────────────────

    public void saveJob(JobConfig job) throws IOException {
        // A job without an id gets a fresh random UUID, written back into the caller's object, so
        // a new job can be saved and then referenced by that id.
        if (job.jobId == null || job.jobId.isBlank()) {
            job.jobId = UUID.randomUUID().toString();
        }
        // The map entry is replaced before the file is written; if persistJob throws, memory holds
        // the new job while disk keeps the old file.
        jobsById.put(job.jobId, job);
        persistJob(job);
    }

    /**
     * Removes the job from memory and from disk; an unknown id does nothing. A run already in
     * progress still finishes, but its finally block finds no stored job and skips rewriting the
     * file, so the job stays removed.
     */
    public void removeJob(String jobId) throws IOException {
        jobsById.remove(jobId);
        Files.deleteIfExists(jobsDirectory.resolve(jobId + ".job"));
    }

    /**
     * Paused jobs are skipped by checkDueJobs but can still be started with runJobNow; unknown ids
     * are ignored.
     */
    public void pauseJob(String jobId) throws IOException {
        JobConfig job = jobsById.get(jobId);
        if (job != null) { job.paused = true; persistJob(job); }
    }

    /**
     * lastRunAt is left unchanged, so the next tick judges the job exactly as it would have before
     * the pause.
     */
    public void resumeJob(String jobId) throws IOException {
        JobConfig job = jobsById.get(jobId);
        if (job != null) { job.paused = false; persistJob(job); }
    }

    /**
     * Returns a snapshot copy, so callers can iterate or sort it while jobs change underneath.
     */
    public List<JobConfig> listJobs() {
        return new ArrayList<>(jobsById.values());
    }

    /**
     * Trigger a job immediately (manual run).
     * The job still follows its configured schedule afterwards.
     */
    public void runJobNow(String jobId) {
        // Goes straight to runJobAsync and bypasses the schedule checks and the paused flag; if
        // the job is already running, the new thread exits without doing anything. The run still
        // updates lastRunAt, which moves the next scheduled run of interval-based jobs.
        JobConfig job = jobsById.get(jobId);
        if (job != null) { runJobAsync(job); }
        else logger.warning("runJobNow: job not found: " + jobId);
    }

    /** Returns true if the job is currently executing in a background thread. */
    public boolean isJobRunning(String jobId) { return runningJobIds.contains(jobId); }

    /**
     * The callback is read once into a local, so a concurrent change of the volatile field cannot
     * null it between the check and the use; it is posted to the Swing event thread, not run here.
     */
    private void notifyUiRefresh() {
        Runnable cb = uiRefreshCallback;
        if (cb != null) javax.swing.SwingUtilities.invokeLater(cb);
    }

    // ── History ───────────────────────────────────────────────────────────────

    public void saveHistory(JobRun run) throws IOException {
        // A run without an id gets one here; the id becomes the file name, so saving the same run
        // twice overwrites its single file.
        if (run.runId == null) run.runId = UUID.randomUUID().toString();
        Path historyFile = historyDirectory.resolve(run.runId + ".json");
        JSONObject o = new JSONObject();
        o.put("id", run.runId);
        o.put("jobId", run.jobId);
        o.put("jobName", run.jobName);
        // status must be non-null here, since name() is called on it.
        o.put("status", run.status.name());
        o.put("totalFiles", run.totalFiles);
        o.put("successCount", run.successCount);
        o.put("errorCount", run.errorCount);
        // The field bytesTransferred is stored under the key bytesDownloaded, and loadHistory
        // reads the same key back.
        o.put("bytesDownloaded", run.bytesTransferred);
        // Null strings and times are written as empty strings; loadHistory turns them back into
        // empty strings or null instants.
        o.put("errorMessage", run.errorMessage != null ? run.errorMessage : "");
        o.put("startedAt", run.startedAt != null ? run.startedAt.toString() : "");
        o.put("finishedAt", run.finishedAt != null ? run.finishedAt.toString() : "");
        // A run with no source is recorded as SCHEDULED.
        o.put("source", run.source != null ? run.source : "SCHEDULED");
        o.put("jobTypeName", run.jobTypeName != null ? run.jobTypeName : "");
        o.put("outputDirectory", run.outputDirectory != null ? run.outputDirectory : "");
        // Written atomically with two-space indentation, through the same helper that persistJob
        // uses.
        FileUtils.writeTextAtomic(historyFile, o.toString(2));
    }

    /**
     * Scans every history file and keeps those whose jobId matches, or all of them when jobId is
     * null; each call rereads the whole folder.
     */
    public List<JobRun> loadHistory(String jobId) {
        List<JobRun> runs = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(historyDirectory, "*.json")) {
            for (Path p : stream) {
                try {
                    JSONObject o = new JSONObject(FileUtils.readText(p));
                    // Filtering happens after parsing, so a file that fails to parse is skipped
                    // whichever job it belongs to.
                    if (jobId != null && !jobId.equals(o.optString("jobId", ""))) continue;
                    JobRun run = new JobRun();
                    run.runId             = o.optString("id", "");
                    run.jobId             = o.optString("jobId", "");
                    run.jobName           = o.optString("jobName", "");
                    // A missing status reads as SUCCESS; an unknown name makes valueOf throw, and
                    // the catch below then skips the whole file.
                    run.status            = JobRun.RunStatus.valueOf(o.optString("status", JobRun.RunStatus.SUCCESS.name()));
                    run.totalFiles        = o.optInt("totalFiles", 0);
                    run.successCount      = o.optInt("successCount", 0);
                    run.errorCount        = o.optInt("errorCount", 0);
                    run.bytesTransferred  = o.optLong("bytesDownloaded", 0L);
                    run.errorMessage      = o.optString("errorMessage", "");
                    String sa = o.optString("startedAt", "");
                    // An empty string means the time was not recorded; a malformed timestamp
                    // throws and the file is dropped.
                    run.startedAt  = sa.isEmpty() ? null : Instant.parse(sa);
                    String fa = o.optString("finishedAt", "");
                    run.finishedAt = fa.isEmpty() ? null : Instant.parse(fa);
                    run.source    = o.optString("source",         "SCHEDULED");
                    run.jobTypeName = o.optString("jobTypeName",    "");
                    run.outputDirectory = o.optString("outputDirectory", "");
                    runs.add(run);
                } catch (Exception e) {
                    // Logged only at fine level, so skipped files are normally silent.
                    logger.fine("Skipping history file: " + p);
                }
            }
        } catch (IOException e) {
            logger.warning("Error loading job history: " + e.getMessage());
        }
        // Sorts newest start first and puts runs without a start time at the end. runJobAsync
        // relies on this order when it takes the first successful run as the newest one.
        runs.sort((a, b) -> {
            if (a.getStartedAt() == null) return 1;
            if (b.getStartedAt() == null) return -1;
            return b.getStartedAt().compareTo(a.getStartedAt());
        });
        return runs;
    }

    // ── Schedule evaluation ───────────────────────────────────────────────────

    void checkDueJobs() {
        // One clock reading per tick, so every job in this pass is judged against the same
        // instant, in the system default time zone.
        Instant now = Instant.now();
        // Iterates the live view of the concurrent map; jobs added or removed during the pass may
        // or may not be seen.
        for (JobConfig job : jobsById.values()) {
            // Each job has its own try, so an error in one job's schedule is logged and the
            // remaining jobs are still checked.
            try {
                // IMMEDIATE jobs run only through runJobNow, and paused jobs never start from a
                // tick.
                if (job.paused || job.scheduleType == JobConfig.ScheduleType.IMMEDIATE) continue;
                // Skipping running jobs here stops a tick from spawning a thread that would only
                // exit on the guard in runJobAsync.
                if (runningJobIds.contains(job.jobId)) continue;

                boolean due;
                ZonedDateTime nowLocal = now.atZone(java.time.ZoneId.systemDefault());
                LocalDate today          = nowLocal.toLocalDate();
                // Minutes since local midnight, e.g. 14:05 gives 845; this is compared with the
                // scheduleTime that parseTimeMinutes converts.
                int       nowMinutesInDay = nowLocal.getHour() * 60 + nowLocal.getMinute();

                // Cron mode takes priority over scheduleType
                if (job.scheduleMode == JobConfig.ScheduleMode.CRON) {
                    // A cron job is judged only by its expression; scheduledAt and the
                    // schedule-type rules below are not consulted.
                    String expr = job.cronExpression;
                    // A blank expression means the job never runs from a tick.
                    if (expr == null || expr.isBlank()) { due = false; continue; }

                    // Check if current minute matches cron expression
                    String[] fields = expr.trim().split("\\s+");
                    boolean matches = false;
                    // An expression with fewer than five fields never matches, and fields after
                    // the fifth are ignored.
                    if (fields.length >= 5) {
                        int min  = nowLocal.getMinute();
                        int hour = nowLocal.getHour();
                        int dom  = nowLocal.getDayOfMonth();
                        int mon  = nowLocal.getMonthValue();
                        // Both Sunday=0 and Sunday=7 conventions; we treat Sunday=0 for getValue()%7
                        int dow0 = nowLocal.getDayOfWeek().getValue() % 7; // Sun=0,Mon=1,...Sat=6
                        // Day-of-week is tried in both numberings. On Sunday dow0 is 0 and dow1 is
                        // 7, so a field of 0, 7 or SUN matches; on Monday both are 1. Day-of-month
                        // and day-of-week must both match.
                        int dow1 = nowLocal.getDayOfWeek().getValue();      // Mon=1,...Sat=6,Sun=7
                        matches = matchesCronField(fields[0], min,  0, 59)
                               && matchesCronField(fields[1], hour, 0, 23)
                               && matchesCronField(fields[2], dom,  1, 31)
                               && matchesCronField(fields[3], mon,  1, 12)
                               && (matchesCronField(fields[4], dow0, 0, 6)
                                   || matchesCronField(fields[4], dow1, 1, 7));
                    }
                    if (matches) {
                        // Run at most once per calendar minute
                        Instant last = job.lastRunAt;
                        // lastRunAt is the finish time of the last run, so only a run that ended
                        // within this same local minute blocks a repeat.
                        due = last == null
                            || !last.atZone(java.time.ZoneId.systemDefault())
                                      .truncatedTo(java.time.temporal.ChronoUnit.MINUTES)
                                      .equals(nowLocal.truncatedTo(java.time.temporal.ChronoUnit.MINUTES));
                    } else {
                        due = false;
                    }
                } else if (job.scheduledAt != null && now.isBefore(job.scheduledAt)) {
                    // Any non-cron job with a future scheduledAt waits until that instant has
                    // passed.
                    due = false;
                } else {
                    switch (job.scheduleType) {
                        case ONE_TIME: {
                            // A parseable scheduleTime acts as a not-before time of day; without
                            // one, the job may start at any minute.
                            int startMin = parseTimeMinutes(job.scheduleTime);
                            if (startMin >= 0 && nowMinutesInDay < startMin) { due = false; break; }
                            // Runs once only: it needs a scheduledAt and no earlier run. A manual
                            // runJobNow sets lastRunAt and so uses up this slot, and a ONE_TIME
                            // job with no scheduledAt never runs from a tick.
                            due = job.scheduledAt != null && job.lastRunAt == null;
                            break;
                        }
                        case DAILY: {
                            Instant last = job.lastRunAt;
                            int startMin = parseTimeMinutes(job.scheduleTime);
                            if (startMin >= 0 && nowMinutesInDay < startMin) { due = false; break; }
                            // Due once per local calendar day after the start time: a run at 23:50
                            // yesterday still allows one run today once the time is reached.
                            due = last == null
                                || today.isAfter(last.atZone(java.time.ZoneId.systemDefault()).toLocalDate());
                            break;
                        }
                        case WEEKLY: {
                            Instant last = job.lastRunAt;
                            int startMin = parseTimeMinutes(job.scheduleTime);
                            if (startMin >= 0 && nowMinutesInDay < startMin) { due = false; break; }
                            // allowsDay gets the ISO day number, Mon=1 through Sun=7, which is
                            // what scheduleDaysOfWeek is compared against.
                            if (!allowsDay(job, nowLocal.getDayOfWeek().getValue())) { due = false; break; }
                            // Counts whole elapsed days, truncated. With a 09:00 start and a last
                            // run that finished Monday at 09:10, the next Monday at 09:00 gives 6
                            // days and is not due, while 09:10 gives 7, so the weekly slot follows
                            // the finish time of the previous run.
                            due = last == null || ((now.getEpochSecond() - last.getEpochSecond()) / 86400) >= 7;
                            break;
                        }
                        case BIWEEKLY: {
                            Instant last = job.lastRunAt;
                            int startMin = parseTimeMinutes(job.scheduleTime);
                            if (startMin >= 0 && nowMinutesInDay < startMin) { due = false; break; }
                            if (!allowsDay(job, nowLocal.getDayOfWeek().getValue())) { due = false; break; }
                            // Same rule as WEEKLY with a 14-day gap; with several allowed
                            // weekdays, the first allowed day at least 14 whole days after the
                            // last run is due.
                            due = last == null || ((now.getEpochSecond() - last.getEpochSecond()) / 86400) >= 14;
                            break;
                        }
                        case MONTHLY: {
                            Instant last = job.lastRunAt;
                            // A day of zero or below defaults to the 1st; a day the month lacks,
                            // such as 31 in a 30-day month, never matches in that month.
                            int day = job.scheduleDayOfMonth > 0 ? job.scheduleDayOfMonth : 1;
                            if (today.getDayOfMonth() != day) { due = false; break; }
                            int startMin = parseTimeMinutes(job.scheduleTime);
                            if (startMin >= 0 && nowMinutesInDay < startMin) { due = false; break; }
                            // The last run's date plus one month minus one day is a cutoff that
                            // today must pass: a run on day 15 gives a cutoff of day 14 of the
                            // next month, so day 15 of that month is due.
                            due = last == null
                                || today.isAfter(last.atZone(java.time.ZoneId.systemDefault())
                                   .toLocalDate().plusMonths(1).minusDays(1));
                            break;
                        }
                        case YEARLY: {
                            Instant last = job.lastRunAt;
                            int startMin = parseTimeMinutes(job.scheduleTime);
                            if (startMin >= 0 && nowMinutesInDay < startMin) { due = false; break; }
                            // There is no day-of-year setting. A run on day 10 of a month gives a
                            // cutoff of day 9 of that month a year later, and the first tick after
                            // the start time past that cutoff is due.
                            due = last == null
                                || today.isAfter(last.atZone(java.time.ZoneId.systemDefault())
                                   .toLocalDate().plusYears(1).minusDays(1));
                            break;
                        }
                        // Schedule types not handled above are never due from a tick.
                        default:
                            due = false;
                            break;
                    }
                }

                if (due) {
                    logger.info("Running scheduled job: " + job.jobName);
                    runJobAsync(job);
                }
            } catch (Exception e) {
                logger.warning("checkDueJobs error for job '" + job.jobName + "': " + e.getMessage());
            }
        }
    }

    // ── Cron field matcher — supports *, */N, N-M, comma lists ──────────────

    static boolean matchesCronField(String expr, int value, int min, int max) {
        // A bare * matches anything. Otherwise each comma-separated part is tried in turn and the
        // first hit returns true. min and max only fill in the open ends of ranges and steps;
        // values outside them are not rejected.
        if ("*".equals(expr)) return true;
        for (String part : expr.split(",")) {
            part = part.trim();
            if (part.contains("/")) {
                String[] sp = part.split("/", 2);
                String[] range = sp[0].split("-", 2); // N-M/step steps through N..M only
                int start = "*".equals(sp[0]) ? min : parseIntOr(range[0], min);
                int end   = range.length > 1 ? parseIntOr(range[1], max) : max;
                int step  = parseIntOr(sp[1], 1);
                // A zero, negative or unparseable step falls back to 1, so the loop always
                // advances.
                if (step <= 0) step = 1;
                for (int v = start; v <= end; v += step) if (v == value) return true;
            } else if (part.contains("-")) {
                String[] sp = part.split("-", 2);
                // Plain ranges include both ends, e.g. MON-FRI parses to 1-5.
                int lo = parseIntOr(sp[0], min), hi = parseIntOr(sp[1], max);
                if (value >= lo && value <= hi) return true;
            } else {
                // A single value; an unparseable one becomes -1, which no time field ever equals.
                if (parseIntOr(part, -1) == value) return true;
            }
        }
        return false;
    }

    private static int parseIntOr(String s, int defaultVal) {
        // Day and month names: SUN=0 … SAT=6, JAN=1 … DEC=12
        String name = s.trim().toUpperCase();
        // Names are looked up by position in the packed strings, and only a three-letter input at
        // an offset divisible by 3 counts. So WED at offset 9 gives 3 and MAR at offset 6 gives 3,
        // while a piece spanning two names, like UNM at offset 1, falls through.
        int day = "SUNMONTUEWEDTHUFRISAT".indexOf(name), month = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC".indexOf(name);
        if (name.length() == 3 && day % 3 == 0) return day / 3;
        if (name.length() == 3 && month % 3 == 0) return month / 3 + 1;
        // Anything else is parsed as a plain integer, and non-numbers return the caller's default.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return defaultVal; }
    }

    private static int parseTimeMinutes(String hhmm) {
        // Returns minutes after midnight, e.g. "09:30" gives 570. Null, blank or unparseable
        // input, including text without a colon, gives -1, which callers read as no start-time
        // limit.
        if (hhmm == null || hhmm.isBlank()) return -1;
        try {
            String[] p = hhmm.split(":");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception e) { return -1; }
    }

    private static boolean allowsDay(JobConfig job, int isoDay) {
        List<Integer> days = job.scheduleDaysOfWeek;
        if (days == null || days.isEmpty()) return true; // empty = all days
        return days.contains(isoDay);
    }

    // ── Job execution ─────────────────────────────────────────────────────────

    private void runJobAsync(JobConfig job) {
        // Without a runner nothing starts, nothing is written to history and lastRunAt stays
        // unchanged, so a due job is tried again on every tick.
        if (runner == null) {
            logger.warning("DownloadService not set — cannot execute scheduled job: " + job.jobName);
            return;
        }

        // The run happens on its own daemon thread, so the caller, often the single tick thread,
        // returns at once and other jobs keep being checked.
        Thread t = new Thread(() -> {
            // The add on the shared set is atomic, so when two threads start for the same job only
            // one proceeds; the other exits before anything is recorded.
            if (!runningJobIds.add(job.jobId)) return; // already running: no second run beside it
            // The UI is told about the new running job before the run starts, and again in finally
            // when it ends.
            notifyUiRefresh();

            // Give each run its own timestamped output sub-directory.
            String timestamp = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // A run started at 14:05:09 gets a folder named Automatic_Export_ followed by the date
            // digits and _140509.
            String exportFolderName = "Automatic_Export_" + timestamp;
            String originalOutDir = job.outputDirectory;
            // With no base directory set, the per-run folder name alone is used as a relative
            // path.
            String runOutputDir = (originalOutDir != null && !originalOutDir.isBlank())
                    ? Path.of(originalOutDir).resolve(exportFolderName).toString()
                    : exportFolderName;

            // Work on a clone so the stored job config isn't mutated.
            JobConfig runJob;
            try {
                // The copy is made through a JSON round trip; if that fails, the stored object
                // itself is changed, which is why finally restores its outputDirectory.
                runJob = JobConfig.fromJson(job.toJson());
            } catch (Exception cloneEx) {
                logger.warning("Job clone failed, running on original: " + cloneEx.getMessage());
                runJob = job;
            }
            // The per-run folder is set on the copy only. For incremental jobs, the copy's
            // lastRunAt becomes the start time of the first SUCCESS run in loadHistory's
            // newest-first list. PARTIAL and EXCEPTION runs are passed over, and with no
            // successful run it becomes null.
            runJob.outputDirectory = runOutputDir;
            // Incremental runs pick up after the job's last run that exported everything, not after a failed one
            if (runJob.incrementalMode) runJob.lastRunAt = loadHistory(job.jobId).stream().filter(r -> r.status == JobRun.RunStatus.SUCCESS)
                    .map(JobRun::getStartedAt).filter(Objects::nonNull).findFirst().orElse(null);

            // The run record starts in RUNNING state; source is always SCHEDULED here, including
            // for runJobNow.
            JobRun run = new JobRun();
            run.runId      = UUID.randomUUID().toString();
            run.jobId      = job.jobId;
            run.jobName = job.jobName;
            run.status     = JobRun.RunStatus.RUNNING;
            run.startedAt  = Instant.now();
            run.source     = "SCHEDULED";
            // Human-readable job type label
            String jobTypeLabel;
            JobConfig.JobType jt = job.jobType;
            // The label is stored in history. For bulk downloads the file type decides it, and job
            // types without a label fall back to the enum name.
            if (jt == null) {
                jobTypeLabel = "—";
            } else if (jt == JobConfig.JobType.BULK_DOWNLOAD) {
                JobConfig.FileType ft = job.fileType;
                jobTypeLabel = ft == JobConfig.FileType.STATIC_RESOURCES ? "Static Resources"
                             : ft == JobConfig.FileType.DOCUMENTS        ? "Documents"
                             : "Bulk Download";
            } else {
                switch (jt) {
                    case RECORD_DOWNLOAD:    jobTypeLabel = "From Records";    break;
                    case CSV_DOWNLOAD:       jobTypeLabel = "Via CSV";          break;
                    case NOTES_DOWNLOAD:     jobTypeLabel = "Notes";            break;
                    case LIST_VIEW_DOWNLOAD: jobTypeLabel = "Via List Views";   break;
                    default:                 jobTypeLabel = jt.name();
                }
            }
            run.jobTypeName = jobTypeLabel;
            run.outputDirectory = runOutputDir;

            try {
                // runner.execute fills in the counts on run; a run that returns normally is
                // PARTIAL when errorCount is above zero, otherwise SUCCESS.
                runner.execute(runJob, run, null);
                // PARTIAL if any errors were counted, otherwise SUCCESS
                run.status = run.errorCount > 0 ? JobRun.RunStatus.PARTIAL : JobRun.RunStatus.SUCCESS;
            } catch (Exception e) {
                // Any exception marks the run EXCEPTION with its message; finishedAt is set here
                // so the alert can show it, and finally sets it again.
                run.status       = JobRun.RunStatus.EXCEPTION;
                run.errorMessage = e.getMessage();
                logger.severe("Scheduled job failed: " + job.jobName + " — " + e.getMessage());
                run.finishedAt = Instant.now();

                // ── Send failure notification if enabled and configured ────────
                com.selnorio.sfdc.mail.EmailService mailer = this.notifier;
                // An alert goes out only when a notifier is set, failure alerts are enabled in the
                // LicenseStore settings and the To list is not blank.
                if (mailer != null) {
                    com.selnorio.sfdc.util.LicenseStore lic;
                    // If the settings cannot be loaded, the lambda returns early; the finally
                    // block still runs, so the run is still recorded.
                    try { lic = com.selnorio.sfdc.util.LicenseStore.getInstance(); } catch (Exception le) { return; }
                    if (lic.isNotifyOnFailure()) {
                        String mailTo = lic.getNotifToEmails();
                        if (!mailTo.isBlank()) {
                            String mailCc  = lic.getNotifCcEmails();
                            String jName   = job.jobName != null ? job.jobName : job.jobId;
                            String jError  = run.errorMessage != null ? run.errorMessage : "Unknown error";
                            String jTime   = run.finishedAt != null
                                    ? ZonedDateTime.ofInstant(run.finishedAt, java.time.ZoneId.systemDefault())
                                            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z"))
                                    : Instant.now().toString();

                            // The subject and body templates get {jobName}, {error} and {dateTime}
                            // replaced literally; the job name falls back to the job id.
                            String tSubject = lic.getNotifSubject()
                                    .replace("{jobName}",  jName)
                                    .replace("{error}",    jError)
                                    .replace("{dateTime}", jTime);
                            String tBody = lic.getNotifBody()
                                    .replace("{jobName}",  jName)
                                    .replace("{error}",    jError)
                                    .replace("{dateTime}", jTime);

                            // A blank CC list is passed as null.
                            final String fCc  = mailCc.isBlank() ? null : mailCc;

                            // Mail goes out on a separate daemon thread, so a slow mail server
                            // does not delay the finally block; a send failure is only logged.
                            Thread notifT = new Thread(() -> {
                                try {
                                    mailer.sendEmailSimple(mailTo, fCc, tSubject, tBody);
                                    logger.info("Failure notification sent for job: " + jName);
                                } catch (Exception mailEx) {
                                    logger.warning("Could not send failure notification for job '" + jName + "': " + mailEx.getMessage());
                                }
                            }, "notif-" + job.jobId.substring(0, Math.min(8, job.jobId.length())));
                            notifT.setDaemon(true);
                            notifT.start();
                        }
                    }
                }
            } finally {
                // Cleanup runs even after the early return above or an Error; the id is released
                // first, so a later tick can pick the job up again.
                runningJobIds.remove(job.jobId);
                notifyUiRefresh();
                // A status still RUNNING here means execute ended with something other than an
                // Exception, so the run is recorded as EXCEPTION.
                if (run.status == JobRun.RunStatus.RUNNING) run.status = JobRun.RunStatus.EXCEPTION;
                run.finishedAt = Instant.now();
                // Update lastRunAt on the ORIGINAL stored job; outputDirectory stays unchanged.
                job.lastRunAt        = Instant.now();
                // Restoring the base folder undoes the change made when the clone failed and the
                // run used the stored object.
                job.outputDirectory  = originalOutDir;
                // The job as stored now: an edit made during the run stays, a removed job stays removed
                JobConfig stored = jobsById.get(job.jobId);
                // saveJob may have replaced the map entry with a new object during the run, so the
                // finish time is copied onto whatever is stored now.
                if (stored != null) stored.lastRunAt = job.lastRunAt;
                try {
                    // The history file is still written when the job was removed and the job file
                    // is skipped; if persistJob throws, saveHistory is not reached and the run
                    // leaves no history file.
                    if (stored != null) persistJob(stored); // save updated lastRunAt to disk
                    saveHistory(run);
                } catch (IOException e) {
                    logger.warning("Failed to save job state: " + e.getMessage());
                }
            }
        }, "job-" + job.jobId.substring(0, 8));
        // Daemon threads, so an export in progress does not keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }

    // ── History queries ────────────────────────────────────────────────────────

    /** Return all runs whose stored source field matches {@code source}. */
    public List<JobRun> getHistoryBySource(String source) {
        // Reads every history file, then drops runs whose source differs; source must not be null.
        List<JobRun> all = loadHistory(null);
        all.removeIf(r -> !source.equals(r.source));
        return all;
    }

    /** Return the start time of the most recent successful manual run (a partial one left items behind) whose owner
     *  matches {@code ownerFilter}, or {@code null} if none found. */
    public Instant getLastSuccessTime(String ownerFilter) {
        // Only MANUAL runs count, and they are matched on jobTypeName, not jobId. max picks the
        // latest start, so list order does not matter; ownerFilter must not be null.
        return getHistoryBySource("MANUAL").stream()
            .filter(r -> ownerFilter.equals(r.jobTypeName))
            .filter(r -> r.status == JobRun.RunStatus.SUCCESS)
            .map(JobRun::getStartedAt)
            .filter(Objects::nonNull)
            .max(Comparator.naturalOrder())
            .orElse(null);
    }

    /**
     * Delete history entries.
     * @param jobId job UUID to clear history for; null = delete ALL history.
     */
    public void clearHistory(String jobId) {
        // Each history file is parsed to read its jobId, and files that cannot be read or parsed
        // are left in place; with a null jobId every readable file is deleted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(historyDirectory, "*.json")) {
            for (Path p : stream) {
                try {
                    JSONObject o = new JSONObject(FileUtils.readText(p));
                    if (jobId == null || jobId.equals(o.optString("jobId", ""))) {
                        Files.deleteIfExists(p);
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            logger.warning("Error clearing history: " + e.getMessage());
        }
    }

    /**
     * Delete history entries by source ("MANUAL" or "SCHEDULED").
     *
     * @param source "MANUAL" or "SCHEDULED"
     */
    public void clearHistoryBySource(String source) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(historyDirectory, "*.json")) {
            for (Path p : stream) {
                try {
                    JSONObject o = new JSONObject(FileUtils.readText(p));
                    // Matches the stored source exactly, so files without a source field match
                    // nothing, even though loadHistory treats a missing source as SCHEDULED.
                    if (source.equals(o.optString("source", ""))) {
                        Files.deleteIfExists(p);
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException e) {
            logger.warning("Error clearing history by source: " + e.getMessage());
        }
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    private void persistJob(JobConfig job) throws IOException {
        // The job file is named after jobId, so saving again replaces it, and removeJob deletes
        // the same path.
        Path file = jobsDirectory.resolve(job.jobId + ".job");
        FileUtils.writeTextAtomic(file, job.toJson().toString(2));
    }

}
