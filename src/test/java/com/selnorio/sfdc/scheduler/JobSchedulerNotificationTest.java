package com.selnorio.sfdc.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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

        assertEquals("SCHEDULED", run.logPath);
        assertEquals(JobRun.RunStatus.EXCEPTION, run.status);
        for (int i = 0; i < 100 && !Files.exists(outbox); i++) Thread.sleep(100);
        List<String> sent = Files.readAllLines(outbox);
        assertEquals(1, sent.size());
        JSONObject mail = new JSONObject(sent.get(0));
        String text = mail.toString();
        assertTrue(text.contains("Job Broken list view failed"), text);
        assertTrue(text.contains("Error: " + run.errorMessage.replace("\"", "\\\"")), text);
        assertTrue(text.contains("ops@acme.example") && text.contains("boss@acme.example"), text);
    }

    @Test void notificationsOffSendNothing() throws Exception {
        JobRun run = runFailingJob(false);

        assertEquals(JobRun.RunStatus.EXCEPTION, run.status);
        Thread.sleep(1000);
        assertFalse(Files.exists(outbox));
    }

    private JobRun runFailingJob(boolean notify) throws Exception {
        LicenseStore store = LicenseStore.getInstance();
        store.settings.put("notif_on_failure", notify);
        store.settings.put("notif_to_emails", "ops@acme.example");
        store.settings.put("notif_cc_emails", "boss@acme.example");
        store.settings.put("notif_subject", "Job {jobName} failed");
        store.settings.put("notif_body", "Error: {error}");
        store.save("app.json", store.settings);

        Connection c = new Connection();
        c.instanceUrl = standIn.url();
        SalesforceClient client = new SalesforceClient(c);
        client.loginWithSoap("alice@acme.example", "alicePass1", "ALICETOKEN");
        JobScheduler scheduler = new JobScheduler();
        scheduler.downloadService = new ExportJobRunner(client);
        scheduler.notifier = new EmailService(client);

        JobConfig job = new JobConfig();
        job.jobName = "Broken list view";
        job.jobType = JobConfig.JobType.LIST_VIEW_DOWNLOAD;
        job.sobjectNames.add("Account");
        job.listViewId = "00B000000000000ZZZ";
        job.outputDirectory = home.resolve("exports").toString();
        job.scheduleType = JobConfig.ScheduleType.DAILY;
        job.scheduleTime = "23:59";
        scheduler.saveJob(job);
        scheduler.runJobNow(job.jobId);

        for (int i = 0; i < 100; i++) {
            List<JobRun> runs = scheduler.loadHistory(job.jobId);
            if (!runs.isEmpty()) return runs.get(0);
            Thread.sleep(100);
        }
        throw new AssertionError("the run left no history record");
    }
}
