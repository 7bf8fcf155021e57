/*
 * Drives JobScheduler end to end against a SalesforceStandIn server, which records each mail it is
 * asked to send as one JSON line in outbox.jsonl under a temporary home folder. Each test builds a
 * scheduler through scheduler(), which writes the notification settings, logs a SalesforceClient
 * in and gives that client to both the export runner and the email notifier. A test then saves a
 * job, triggers it and polls loadHistory, since the run finishes after the trigger call returns.
 */
package com.selnorio.sfdc.scheduler;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnorio.sfdc.export.ExportJobRunner;
import com.selnorio.sfdc.export2.SalesforceClient;
import com.selnorio.sfdc.mail.EmailService;
import com.selnorio.sfdc.model.Connection;
import com.selnorio.sfdc.model.JobConfig;
import com.selnorio.sfdc.model.JobRun;
import com.selnorio.sfdc.util.LicenseStore;

import standin.SalesforceStandIn;

class JobSchedulerNotificationTest {

    @TempDir Path home;
    SalesforceStandIn standIn;
    Path outbox;

    @BeforeEach void start() throws Exception {
        // Pointing sfdc.exporter.home at the temp folder first keeps jobs, history and app.json
        // out of the real home; stop clears it so later tests do not inherit it.
        System.setProperty("sfdc.exporter.home", home.toString());
        outbox = home.resolve("outbox.jsonl");
        standIn = SalesforceStandIn.start(0, outbox);
    }

    @AfterEach void stop() {
        standIn.stop();
        System.clearProperty("sfdc.exporter.home");
    }

    /** A failed scheduled run mails the configured recipients through the org, naming the job and the error. */
    @Test void failedRunSendsOneNotification() throws Exception {
        JobRun run = runFailingJob(true);

        assertEquals("SCHEDULED", run.source);
        assertEquals(JobRun.RunStatus.EXCEPTION, run.status);
        // The mail file may appear after the history record, so this polls up to 100 times at 100
        // ms, about ten seconds, before reading it.
        for (int i = 0; i < 100 && !Files.exists(outbox); i++) Thread.sleep(100);
        List<String> sent = Files.readAllLines(outbox);
        assertEquals(1, sent.size());
        JSONObject mail = new JSONObject(sent.get(0));
        String text = mail.toString();
        assertTrue(text.contains("Job Broken list view failed"), text);
        // The error text sits inside a JSON string in the mail, where each double quote is written
        // as a backslash and a quote, so the expected text is escaped the same way.
        assertTrue(text.contains("Error: " + run.errorMessage.replace("\"", "\\\"")), text);
        assertTrue(text.contains("ops@acme.example") && text.contains("boss@acme.example"), text);
    }

    @Test void notificationsOffSendNothing() throws Exception {
        JobRun run = runFailingJob(false);

        assertEquals(JobRun.RunStatus.EXCEPTION, run.status);
        // Waiting a second gives a mail that should not be sent time to appear before its absence
        // is asserted.
        Thread.sleep(1000);
        assertFalse(Files.exists(outbox));
    }

    /** Cron day and month names read as their numbers (SUN=0 … SAT=6, JAN=1 … DEC=12), on Friday 11 December 2026. */
    @Test void cronNamesMatchTheirDaysAndMonths() {
        LocalDate friday = LocalDate.of(2026, 12, 11);
        // getValue numbers Monday 1 to Sunday 7; modulo 7 turns Sunday into 0 and leaves the rest,
        // fitting the range 0 to 6 passed below, so a Friday gives 5 and December gives 12.
        int dow = friday.getDayOfWeek().getValue() % 7, month = friday.getMonthValue();
        assertTrue(JobScheduler.matchesCronField("FRI", dow, 0, 6));
        assertFalse(JobScheduler.matchesCronField("SUN-THU", dow, 0, 6));
        assertFalse(JobScheduler.matchesCronField("MON-FRI", dow + 1, 0, 6)); // Saturday
        assertTrue(JobScheduler.matchesCronField("dec", month, 1, 12));
        assertFalse(JobScheduler.matchesCronField("JAN-MAR", month, 1, 12));
    }

    /** A one-time job whose start has passed still waits for its chosen time of day, then runs. */
    @Test void oneTimeJobWaitsForItsTime() throws Exception {
        LocalTime now = LocalTime.now();
        // Hours 0 and 23 are skipped because adding or subtracting an hour there wraps past
        // midnight.
        assumeTrue(now.getHour() > 0 && now.getHour() < 23, "needs an hour either side of now");
        JobScheduler scheduler = scheduler(false);
        JobConfig job = brokenJob();
        job.scheduleType = JobConfig.ScheduleType.ONE_TIME;
        job.scheduledAt = Instant.now().minusSeconds(60);
        job.scheduleTime = now.plusHours(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        scheduler.saveJob(job);
        // scheduledAt lies a minute back but the time of day is an hour ahead, so this check must
        // start nothing; the one-second wait lets a wrongly started run leave a history record.
        scheduler.checkDueJobs();
        Thread.sleep(1000);
        assertTrue(scheduler.loadHistory(job.jobId).isEmpty());

        job.scheduleTime = now.minusHours(1).format(DateTimeFormatter.ofPattern("HH:mm"));
        // With the time of day now an hour past, the same check finds the job due, and the run
        // fails on the broken list view.
        scheduler.checkDueJobs();
        assertEquals(JobRun.RunStatus.EXCEPTION, awaitRun(scheduler, job).status);
    }

    /** An edit or a removal made while the job runs stays after the run. */
    @Test void aRunKeepsTheEditOrRemovalMadeWhileItRan() throws Exception {
        JobScheduler scheduler = scheduler(false);
        // The latch sits in a one-element array so the lambda, which can capture only effectively
        // final variables, sees the fresh latch made for the second run.
        CountDownLatch[] gate = {new CountDownLatch(1)};
        // Each status event blocks for up to ten seconds, so the run stays live long enough for
        // the edit or removal below to happen mid-run.
        scheduler.runner.statusListener = e -> { // the run waits at its child object until the gate opens
            try { gate[0].await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        };
        JobConfig job = new JobConfig();
        job.jobName = "Acme records";
        job.jobType = JobConfig.JobType.RECORD_DOWNLOAD;
        job.sobjectNames.add("Account");
        job.recordIds.add("001000000000001AAA");
        job.includeChildren = true;
        job.childObjectNames.add("Contact");
        job.outputDirectory = home.resolve("exports").toString();
        job.scheduleType = JobConfig.ScheduleType.DAILY;
        job.scheduleTime = "23:59";
        scheduler.saveJob(job);
        Path file = home.resolve("jobs").resolve(job.jobId + ".job");

        startAndHold(scheduler, job);
        // A JSON round trip yields a separate JobConfig with the same jobId, so the saved edit is
        // a different instance from the one the run started with.
        JobConfig edited = JobConfig.fromJson(job.toJson());
        edited.jobName = "Acme records (edited)";
        scheduler.saveJob(edited);
        gate[0].countDown();
        awaitRuns(scheduler, job, 1);
        // Reading the file from disk shows that the end of the run did not write the old name back
        // over the edit.
        assertEquals("Acme records (edited)", JobConfig.fromJson(new JSONObject(Files.readString(file))).jobName);

        // A counted-down latch stays open, so the second run needs a new one to hold it.
        gate[0] = new CountDownLatch(1);
        startAndHold(scheduler, job);
        scheduler.removeJob(job.jobId);
        gate[0].countDown();
        awaitRuns(scheduler, job, 2);
        assertFalse(Files.exists(file));
        assertTrue(scheduler.listJobs().isEmpty());
    }

    /** A scheduled incremental run after a failed one still exports what the failed one should have. */
    @Test void incrementalRunAfterAFailedRunExportsEverything() throws Exception {
        JobScheduler scheduler = scheduler(false);
        JobConfig job = brokenJob();
        job.incrementalMode = true;
        job.fileType = JobConfig.FileType.FILES;
        job.scheduleType = JobConfig.ScheduleType.DAILY;
        job.scheduleTime = "23:59";
        scheduler.saveJob(job);
        // The first run fails on the broken list view; the second, with a valid list view, must
        // still count all three downloads, so the failed run cannot have moved the incremental
        // starting point.
        scheduler.runJobNow(job.jobId);
        assertEquals(JobRun.RunStatus.EXCEPTION, awaitRuns(scheduler, job, 1).status);

        job.listViewId = "00B000000000002AAA"; // Technology Accounts: Acme Corp and its three files
        scheduler.saveJob(job);
        scheduler.runJobNow(job.jobId);
        JobRun run = awaitRuns(scheduler, job, 2);
        assertEquals(JobRun.RunStatus.SUCCESS, run.status, run.errorMessage);
        assertEquals(3, run.successCount); // recordsFailed holds the items downloaded
    }

    private void startAndHold(JobScheduler scheduler, JobConfig job) throws Exception {
        scheduler.runJobNow(job.jobId);
        // Polls up to 100 times at 50 ms, about five seconds, until the run reports running, so
        // the edit or removal that follows lands during the run rather than before it.
        for (int i = 0; i < 100 && !scheduler.isJobRunning(job.jobId); i++) Thread.sleep(50);
        assertTrue(scheduler.isJobRunning(job.jobId));
    }

    /** Waits for the job's n-th history record and returns the newest. */
    private JobRun awaitRuns(JobScheduler scheduler, JobConfig job, int n) throws Exception {
        // Polls up to 100 times at 100 ms for at least n records; the assertion below reports a
        // run that left none.
        for (int i = 0; i < 100 && scheduler.loadHistory(job.jobId).size() < n; i++) Thread.sleep(100);
        List<JobRun> runs = scheduler.loadHistory(job.jobId);
        assertTrue(runs.size() >= n, "the run left no history record");
        return runs.get(0);
    }

    private JobRun runFailingJob(boolean notify) throws Exception {
        JobScheduler scheduler = scheduler(notify);
        JobConfig job = brokenJob();
        job.scheduleType = JobConfig.ScheduleType.DAILY;
        job.scheduleTime = "23:59";
        scheduler.saveJob(job);
        scheduler.runJobNow(job.jobId);
        return awaitRun(scheduler, job);
    }

    private JobScheduler scheduler(boolean notify) throws Exception {
        LicenseStore store = LicenseStore.getInstance();
        // The argument switches failure mail on or off; the subject and body templates get
        // {jobName} and {error} filled in, which the first test sees as Job Broken list view
        // failed.
        store.settings.put("notif_on_failure", notify);
        store.settings.put("notif_to_emails", "ops@acme.example");
        store.settings.put("notif_cc_emails", "boss@acme.example");
        store.settings.put("notif_subject", "Job {jobName} failed");
        store.settings.put("notif_body", "Error: {error}");
        store.save("app.json", store.settings);

        Connection c = new Connection();
        c.instanceUrl = standIn.url();
        SalesforceClient client = new SalesforceClient(c);
        // The client logs in once over SOAP against the server started in start, and the runner
        // and notifier below share that session.
        client.loginWithSoap("alice@acme.example", "alicePass1", "ALICETOKEN");
        JobScheduler scheduler = new JobScheduler();
        scheduler.runner = new ExportJobRunner(client);
        scheduler.notifier = new EmailService(client);
        return scheduler;
    }

    private JobConfig brokenJob() {
        JobConfig job = new JobConfig();
        job.jobName = "Broken list view";
        job.jobType = JobConfig.JobType.LIST_VIEW_DOWNLOAD;
        job.sobjectNames.add("Account");
        // The runs in these tests fail on this list view id, and each test using brokenJob expects
        // an EXCEPTION status.
        job.listViewId = "00B000000000000ZZZ";
        job.outputDirectory = home.resolve("exports").toString();
        return job;
    }

    private JobRun awaitRun(JobScheduler scheduler, JobConfig job) throws Exception {
        return awaitRuns(scheduler, job, 1);
    }
}
