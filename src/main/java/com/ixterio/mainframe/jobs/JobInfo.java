/*
 * Holds one job's name, id, status and completion code as an immutable value, with equality over
 * all four fields, and decides success from the completion-code text alone.
 */
package com.ixterio.mainframe.jobs;

import java.util.Objects;
import java.util.Optional;

/**
 * An immutable view of a job's identity, status, and completion code as reported
 * by z/OSMF.
 */
public final class JobInfo {

    private final String jobName;
    private final String jobId;
    private final JobStatus status;
    /** Completion code string, e.g. {@code "CC 0000"}; may be null. */
    private final String returnCode;

    public JobInfo(String jobName, String jobId, JobStatus status, String returnCode) {
        this.jobName = jobName;
        this.jobId = jobId;
        // A null status becomes UNKNOWN, so getStatus never returns null.
        this.status = status == null ? JobStatus.UNKNOWN : status;
        this.returnCode = returnCode;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobId() {
        return jobId;
    }

    public JobStatus getStatus() {
        return status;
    }

    /** The completion code (e.g. {@code "CC 0000"}), or empty if none was reported. */
    public Optional<String> getReturnCode() {
        return Optional.ofNullable(returnCode);
    }

    /**
     * True only when the completion code contains {@code CC 0000} (case-insensitive).
     * Fails closed: a null return code is NOT treated as success, and codes such as
     * {@code "ABEND S0C7"} resolve to false.
     */
    public boolean completedSuccessfully() {
        // This is a substring match on the uppercased code: "cc 0000" passes, "CC 0004" fails, and
        // status is never consulted.
        return returnCode != null
                && returnCode.toUpperCase().contains("CC 0000");
    }

    @Override
    public String toString() {
        return "JobInfo{jobName=" + jobName + ", jobId=" + jobId + ", status=" + status
                + ", returnCode=" + returnCode + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JobInfo)) {
            return false;
        }
        JobInfo jobInfo = (JobInfo) o;
        // status is compared with == because enum constants are singletons; null names, ids or
        // codes count as equal to each other.
        return Objects.equals(jobName, jobInfo.jobName)
                && Objects.equals(jobId, jobInfo.jobId)
                && status == jobInfo.status
                && Objects.equals(returnCode, jobInfo.returnCode);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal objects always hash alike.
        return Objects.hash(jobName, jobId, status, returnCode);
    }
}
