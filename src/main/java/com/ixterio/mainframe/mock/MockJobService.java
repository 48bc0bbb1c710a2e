/*
 * Simulates job submission: submit checks the JCL, takes the job name from the first JOB
 * statement, assigns the next sequential job id and records the job as already in OUTPUT status
 * with the return code configured at that moment. The status, wait and output calls find a
 * submission by job id alone, ignore the job name argument, and throw for ids this instance did
 * not issue. The output is fixed text built around the stored JCL.
 */
package com.ixterio.mainframe.mock;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.jobs.JobInfo;
import com.ixterio.mainframe.jobs.JobService;
import com.ixterio.mainframe.jobs.JobStatus;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory {@link JobService} for tests and offline development. It never
 * runs anything: a submitted job completes immediately with a configurable
 * return code, and {@link #getOutput} returns a canned JESMSGLG/JESJCL spool
 * echoing the submitted JCL. Empty JCL is rejected.
 *
 * <p>Thread-safe: a single instance is safely shared across concurrent callers
 * (each {@link #submit} gets a unique job id).
 */
public class MockJobService implements JobService {

    /**
     * A JOB statement's name field starts at column 3 ({@code //}) with no
     * whitespace between the slashes and the name.
     */
    private static final Pattern JOB_CARD =
            Pattern.compile("^//(\\S{1,8})\\s+JOB\\b", Pattern.MULTILINE);

    /** A submitted job plus the JCL it was submitted with. */
    private static final class Submission {
        final JobInfo info;
        final String jcl;

        Submission(JobInfo info, String jcl) {
            this.info = info;
            this.jcl = jcl;
        }
    }

    /**
     * Job id to submission; entries are never removed, so every job stays queryable for the life
     * of the instance.
     */
    private final Map<String, Submission> submissions = new ConcurrentHashMap<>();
    /**
     * Each instance counts on its own, and MockUnloadService keeps a separate counter, so the same
     * job id can come from two services.
     */
    private final AtomicInteger counter = new AtomicInteger();

    /** Return code reported for every job (default {@code CC 0000}). */
    private volatile String returnCode = "CC 0000";

    /** Configures the return code the mock reports for subsequently submitted jobs. */
    public MockJobService returnCode(String returnCode) {
        // Being volatile makes the new value visible to other threads, and jobs already submitted
        // keep the code captured when they were created.
        this.returnCode = returnCode;
        return this;
    }

    @Override
    public JobInfo submit(String jcl) {
        if (jcl == null || jcl.trim().isEmpty()) {
            throw new MainframeException("Cannot submit empty JCL");
        }
        // Example: "//PAYROLL1 JOB (ACCT)" yields PAYROLL1, while a nine-character name such as
        // "//PAYROLL12 JOB" does not match and falls back to MOCKJOB.
        String jobName = parseJobName(jcl);
        // incrementAndGet starts at 1, so ids run JOB00001, JOB00002 and so on; past 99999 the
        // number simply widens, giving JOB100000.
        String jobId = String.format("JOB%05d", counter.incrementAndGet());
        JobInfo info = new JobInfo(jobName, jobId, JobStatus.OUTPUT, returnCode);
        // Stored before returning, so the id can be queried as soon as the caller has it.
        submissions.put(jobId, new Submission(info, jcl));
        return info;
    }

    @Override
    public JobInfo getStatus(String jobName, String jobId) {
        // Only jobId is used; a wrong jobName still returns the stored job.
        return lookup(jobId).info;
    }

    @Override
    public JobInfo waitForCompletion(String jobName, String jobId, Duration pollInterval, Duration timeout) {
        // Submitted jobs complete instantly in the mock.
        return lookup(jobId).info;
    }

    @Override
    public String getOutput(String jobName, String jobId) {
        Submission submission = lookup(jobId);
        // The header uses the job name parsed at submit time, which may differ from the jobName
        // argument.
        return "//" + submission.info.getJobName() + " (" + jobId + ") "
                + submission.info.getReturnCode().orElse("") + "\n"
                + "//JESMSGLG\n"
                + "  J E S 2  J O B  L O G  (MOCK)\n"
                + "//JESJCL\n"
                + submission.jcl + "\n"
                + "//SYSPRINT\n"
                + "  MOCK EXECUTION COMPLETED\n";
    }

    private Submission lookup(String jobId) {
        Submission submission = submissions.get(jobId);
        if (submission == null) {
            throw new MainframeException("Unknown job id: " + jobId);
        }
        return submission;
    }

    private static String parseJobName(String jcl) {
        Matcher m = JOB_CARD.matcher(jcl);
        // MULTILINE lets the JOB statement sit on any line, and find stops at the first one in the
        // text.
        return m.find() ? m.group(1) : "MOCKJOB";
    }
}
