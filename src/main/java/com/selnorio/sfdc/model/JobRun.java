package com.selnorio.sfdc.model;

import java.time.Instant;

public final class JobRun {

    /**
     * State of a single export run.
     */

    public enum RunStatus {
        RUNNING, SUCCESS, PARTIAL, FAILED, EXCEPTION, CANCELLED
    }

    public java.lang.String runId;
    public java.lang.String jobName;
    public java.lang.String outputPath;
    public RunStatus status;
    public int recordsTotal;
    public int recordsFailed;
    public int filesDownloaded;
    public long bytesTransferred;
    public java.lang.String errorMessage;

    public Instant startedAt;

    public final Instant getStartedAt() {
        return startedAt;
    }

    public Instant finishedAt;
    public java.lang.String logPath;

    public java.lang.String owner;

    public java.lang.String triggeredBy;

}
