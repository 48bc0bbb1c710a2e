package com.ixterio.mainframe.unload;

import com.ixterio.mainframe.jobs.JobInfo;

/**
 * The immutable outcome of an unload: the completed job, the JCL it ran, the SYSREC00 and
 * SYSPUNCH dataset names, and the unloaded bytes.
 */
public final class UnloadResult {

    private final JobInfo job;
    private final String jcl;
    private final String sysrec00DatasetName;
    private final String syspunchDatasetName;
    private final byte[] data;

    public UnloadResult(JobInfo job, String jcl, String sysrec00DatasetName,
                        String syspunchDatasetName, byte[] data) {
        this.job = job;
        this.jcl = jcl;
        this.sysrec00DatasetName = sysrec00DatasetName;
        this.syspunchDatasetName = syspunchDatasetName;
        this.data = data == null ? null : data.clone();
    }

    public JobInfo getJob() {
        return job;
    }

    public String getJcl() {
        return jcl;
    }

    public String getSysrec00DatasetName() {
        return sysrec00DatasetName;
    }

    public String getSyspunchDatasetName() {
        return syspunchDatasetName;
    }

    /** The unloaded SYSREC00 bytes, or {@code null} when the job did not end cleanly. */
    public byte[] getData() {
        return data == null ? null : data.clone();
    }
}
