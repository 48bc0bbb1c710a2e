/*
 * Produces unload results without a host: unload trims and upper-cases the request's SYSREC00
 * name, returns bytes seeded under that key, and otherwise builds two text rows naming the schema
 * and table. Every result reports a new job in OUTPUT status with CC 0000 and a two-line JCL
 * echoing the job name, subsystem and SQL; nothing is submitted or checked beyond what
 * UnloadRequest already validated.
 */
package com.ixterio.mainframe.mock;

import com.ixterio.mainframe.jobs.JobInfo;
import com.ixterio.mainframe.jobs.JobStatus;
import com.ixterio.mainframe.unload.UnloadRequest;
import com.ixterio.mainframe.unload.UnloadResult;
import com.ixterio.mainframe.unload.UnloadService;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory {@link UnloadService} for tests and offline development. It returns
 * a minimal stand-in JCL and runs no job against a host — instead the SYSREC00
 * read-back returns seeded data (keyed by placeholder "dataset name"), or a
 * small synthetic row set when no data has been seeded for a given placeholder.
 */
public class MockUnloadService implements UnloadService {

    /**
     * Keys are trimmed and upper-cased by both seed and unload, so data seeded as "my.rec" is
     * found for a request naming "MY.REC".
     */
    private final Map<String, byte[]> cannedData = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    /** Seeds the bytes the mock returns when the request's SYSREC00 placeholder matches. */
    public MockUnloadService seed(String sysrec00DatasetName, byte[] data) {
        // Seeding the same name again replaces the earlier bytes; null data is rejected by
        // ConcurrentHashMap with NullPointerException.
        cannedData.put(sysrec00DatasetName.trim().toUpperCase(), data);
        return this;
    }

    /** String convenience overload; encoded as ISO-8859-1. */
    public MockUnloadService seed(String sysrec00DatasetName, String data) {
        return seed(sysrec00DatasetName, data.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public UnloadResult unload(UnloadRequest request) {
        String key = request.getSysrec00DatasetName().trim().toUpperCase();
        // The synthetic rows are built on every call as the default argument, even when seeded
        // bytes are returned.
        byte[] data = cannedData.getOrDefault(key, syntheticData(request));
        // Ids come from this instance's counter, starting at JOB00001.
        String jobId = String.format("JOB%05d", counter.incrementAndGet());
        JobInfo job = new JobInfo(request.getJobName(), jobId, JobStatus.OUTPUT, "CC 0000");
        String jcl = "//" + request.getJobName() + " JOB (MOCK) DSNTIAUL "
                + request.getDb2Subsystem() + "\n"
                + "//* " + request.getSql();
        return new UnloadResult(
                job, jcl, request.getSysrec00DatasetName(), request.getSyspunchDatasetName(), data);
    }

    private static byte[] syntheticData(UnloadRequest request) {
        // Example: schema "PAY" and table "EMP" give rows ending "(PAY.EMP)"; a request built from
        // sql alone gives "(RESULTSET)".
        String target = (request.getSchema() != null && request.getTable() != null)
                ? (request.getSchema() + "." + request.getTable())
                : "RESULTSET";
        String rows = "MOCK-UNLOAD-ROW-1 (" + target + ")\n"
                + "MOCK-UNLOAD-ROW-2 (" + target + ")\n";
        return rows.getBytes(StandardCharsets.ISO_8859_1);
    }
}
