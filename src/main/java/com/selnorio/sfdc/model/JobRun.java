/*
 * Records one export run: its job identity, status, file and byte counters, error text and start
 * and finish times, all in public mutable fields, with a single getter for startedAt.
 */
package com.selnorio.sfdc.model;

import java.time.Instant;

public final class JobRun {

    /**
     * State of a single export run.
     */

    public enum RunStatus {
        RUNNING, SUCCESS, PARTIAL, FAILED, EXCEPTION, CANCELLED
    }

    public String runId;
    public String jobId;
    public String jobName;
    public RunStatus status;
    public int totalFiles;
    public int successCount;
    public int errorCount;
    public long bytesTransferred;
    public String errorMessage;

    public Instant startedAt;

    public final Instant getStartedAt() {
        return startedAt;
    }

    public Instant finishedAt;
    public String source;

    public String jobTypeName;

    public String outputDirectory;

}
