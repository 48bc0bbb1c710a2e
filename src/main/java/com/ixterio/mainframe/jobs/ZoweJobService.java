/*
 * Submits JCL, reads job status and collects spool output through two SDK objects that are bound
 * once to one connection at construction. Each status read becomes a JobInfo via toJobInfo.
 * waitForCompletion repeats getStatus, sleeping between checks, until the status is complete or a
 * deadline passes. Unlike the dataset service, this class keeps no config and does not log in
 * again on an expired session. Every SDK failure becomes MainframeException.
 */
package com.ixterio.mainframe.jobs;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.connection.ZosConnectionConfig;
import com.ixterio.mainframe.connection.ZosConnectionProvider;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zowe.client.sdk.core.ZosConnection;
import zowe.client.sdk.zosjobs.methods.JobGet;
import zowe.client.sdk.zosjobs.methods.JobSubmit;
import zowe.client.sdk.zosjobs.model.Job;
import zowe.client.sdk.zosjobs.model.JobFile;

/**
 * {@link JobService} backed by the Zowe Client SDK for Java
 * ({@code zowe.client.sdk.zosjobs.methods.JobSubmit} / {@code JobGet}).
 *
 * <p>All SDK failures are wrapped in {@link MainframeException}.
 */
public class ZoweJobService implements JobService {

    private static final Logger log = LoggerFactory.getLogger(ZoweJobService.class);

    /**
     * Both are final and share one connection, so an instance never changes session.
     */
    private final JobSubmit jobSubmit;
    private final JobGet jobGet;

    /** Creates a service from a config, letting {@link ZosConnectionProvider} reuse a cached token or perform a fresh login. */
    public ZoweJobService(ZosConnectionConfig config) {
        this(ZosConnectionProvider.create(config));
    }

    /** Creates a service from a pre-authenticated connection. */
    public ZoweJobService(ZosConnection connection) {
        this.jobSubmit = new JobSubmit(connection);
        this.jobGet = new JobGet(connection);
    }

    @Override
    public JobInfo submit(String jcl) {
        log.debug("Submitting JCL ({} chars)", jcl.length());
        try {
            // Both optional arguments are passed as null; the returned Job is converted by
            // toJobInfo like any status read.
            Job job = jobSubmit.submitByJcl(jcl, null, null);
            JobInfo info = toJobInfo(job);
            log.info("Submitted job {}({})", info.getJobName(), info.getJobId());
            return info;
        } catch (Exception e) {
            throw new MainframeException("Failed to submit JCL job", e);
        }
    }

    @Override
    public JobInfo getStatus(String jobName, String jobId) {
        try {
            return toJobInfo(jobGet.getStatus(jobName, jobId));
        } catch (Exception e) {
            throw new MainframeException(
                    "Failed to get status of job " + jobName + "(" + jobId + ")", e);
        }
    }

    @Override
    public JobInfo waitForCompletion(String jobName, String jobId, Duration pollInterval, Duration timeout) {
        // The deadline uses the monotonic nanoTime clock, so changes to the wall clock neither
        // shorten nor extend the wait.
        long deadline = System.nanoTime() + timeout.toNanos();
        // A zero, negative or sub-millisecond interval becomes 1 ms, so the loop never spins
        // without sleeping; 500 microseconds gives toMillis 0 and then 1.
        long pollMillis = Math.max(1, pollInterval.toMillis());
        log.debug("Waiting for job {}({}) to complete (poll={}, timeout={})",
                jobName, jobId, pollInterval, timeout);
        while (true) {
            // Status is read before the deadline is checked, so even a zero timeout makes one
            // call, and a job already finished is returned instead of timing out; a failing status
            // read ends the wait with its exception.
            JobInfo info = getStatus(jobName, jobId);
            if (info.getStatus().isComplete()) {
                log.info("Job {}({}) completed: {}", jobName, jobId,
                        info.getReturnCode().orElse("no return code"));
                return info;
            }
            // The wait can overrun the timeout by up to one poll interval plus one status request.
            if (System.nanoTime() >= deadline) {
                throw new MainframeException("Timed out after " + timeout
                        + " waiting for job " + jobName + "(" + jobId + ") to complete"
                        + "; last status=" + info.getStatus());
            }
            sleep(pollMillis);
        }
    }

    @Override
    public String getOutput(String jobName, String jobId) {
        log.debug("Retrieving spool output for job {}({})", jobName, jobId);
        try {
            List<JobFile> spoolFiles = jobGet.getSpoolFiles(jobName, jobId);
            StringBuilder out = new StringBuilder();
            for (JobFile file : spoolFiles) {
                // Each spool file gets a header such as //SYSPRINT (step=STEP1, id=2) followed by
                // its content.
                out.append("//").append(file.getDdName())
                        .append(" (step=").append(file.getStepName())
                        .append(", id=").append(file.getId()).append(")\n");
                out.append(jobGet.getSpoolContent(file));
                // Content that lacks a trailing newline gets one, so the next header always starts
                // on its own line.
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
            }
            return out.toString();
        } catch (Exception e) {
            throw new MainframeException(
                    "Failed to retrieve output for job " + jobName + "(" + jobId + ")", e);
        }
    }

    // ===================== Internals =====================

    private static JobInfo toJobInfo(Job job) {
        return new JobInfo(job.getJobName(), job.getJobId(),
                JobStatus.fromZosmf(job.getStatus()), job.getRetCode());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so code further up the stack can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new MainframeException("Interrupted while waiting for job completion", e);
        }
    }
}
