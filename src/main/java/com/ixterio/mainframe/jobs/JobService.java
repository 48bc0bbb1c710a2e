package com.ixterio.mainframe.jobs;

import java.time.Duration;

/**
 * Submission, monitoring, and output retrieval for z/OS batch jobs via z/OSMF.
 */
public interface JobService {

    /** Submits the given JCL text and returns its identity and initial status. */
    JobInfo submit(String jcl);

    /** Retrieves the current status of a job. */
    JobInfo getStatus(String jobName, String jobId);

    /**
     * Polls until the job reaches {@link JobStatus#OUTPUT} (complete), then
     * returns its final {@link JobInfo}.
     *
     * @param pollInterval how long to wait between status checks
     * @param timeout      maximum total time to wait before giving up
     * @throws com.ixterio.mainframe.MainframeException if the timeout elapses first
     */
    JobInfo waitForCompletion(String jobName, String jobId, Duration pollInterval, Duration timeout);

    /**
     * Retrieves all spool output for a completed job, concatenated in spool-file
     * order and labelled by DD name. Intended to be called once the job has
     * completed (see {@link #waitForCompletion}).
     */
    String getOutput(String jobName, String jobId);
}
