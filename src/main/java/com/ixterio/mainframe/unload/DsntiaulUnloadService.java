/*
 * Runs a DB2 unload end to end: unload turns the request into a template model, renders the JCL,
 * rejects any line wider than 72 columns, submits it, blocks until the job finishes or the wait
 * ends, and reads SYSREC00 back as bytes only when the job ended successfully. The template
 * engine, job service and dataset service come from the caller. Apart from them the instance holds
 * only the two durations, and the configuring methods return new instances instead of changing
 * this one.
 */
package com.ixterio.mainframe.unload;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.datasets.DatasetService;
import com.ixterio.mainframe.jobs.JobInfo;
import com.ixterio.mainframe.jobs.JobService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Real {@link UnloadService} implementation: renders the {@code dsntiaul.ftl}
 * JCL template, submits it via {@link JobService}, waits for the job to finish,
 * and reads the unloaded data set back via {@link DatasetService}.
 */
public class DsntiaulUnloadService implements UnloadService {

    private static final Logger log = LoggerFactory.getLogger(DsntiaulUnloadService.class);

    public static final String TEMPLATE_NAME = "dsntiaul.ftl";

    private final JclTemplateEngine templateEngine;
    private final JobService jobService;
    private final DatasetService datasetService;
    private final Duration pollInterval;
    private final Duration timeout;

    public DsntiaulUnloadService(
            JclTemplateEngine templateEngine, JobService jobService, DatasetService datasetService) {
        // Defaults: poll every 5 seconds and stop waiting after 10 minutes.
        this(templateEngine, jobService, datasetService, Duration.ofSeconds(5), Duration.ofMinutes(10));
    }

    public DsntiaulUnloadService(
            JclTemplateEngine templateEngine,
            JobService jobService,
            DatasetService datasetService,
            Duration pollInterval,
            Duration timeout) {
        this.templateEngine = templateEngine;
        this.jobService = jobService;
        this.datasetService = datasetService;
        this.pollInterval = pollInterval;
        this.timeout = timeout;
    }

    public DsntiaulUnloadService pollInterval(Duration pollInterval) {
        // Returns a copy with the new interval and leaves the receiver unchanged, so the returned
        // instance must be the one kept.
        return new DsntiaulUnloadService(templateEngine, jobService, datasetService, pollInterval, timeout);
    }

    public DsntiaulUnloadService timeout(Duration timeout) {
        return new DsntiaulUnloadService(templateEngine, jobService, datasetService, pollInterval, timeout);
    }

    @Override
    public UnloadResult unload(UnloadRequest request) {
        // The keys set in toModel must match the names the template refers to.
        String jcl = templateEngine.render(TEMPLATE_NAME, toModel(request));
        // SYSIN is read as 80-byte card images with columns 73-80 ignored, so no
        // JCL line (including a long TABLESPACE/TABLE('schema.table') line) may
        // exceed 72 columns.
        requireWithin72Columns(jcl);
        log.debug("Generated DSNTIAUL JCL for {}.{}:\n{}", request.getSchema(), request.getTable(), jcl);

        JobInfo submitted = jobService.submit(jcl);
        // Waits on the name and id reported by submit, not the request's job name; how a timeout
        // ends the wait depends on the JobService.
        JobInfo completed =
                jobService.waitForCompletion(submitted.getJobName(), submitted.getJobId(), pollInterval, timeout);

        byte[] unloadedData = null;
        // On any other outcome unloadedData stays null, so callers must check the result's data
        // for null.
        if (completed.completedSuccessfully()) {
            // The binary read returns the unloaded bytes without any text conversion.
            unloadedData = datasetService.readSequentialBinary(request.getSysrec00DatasetName());
        } else {
            log.warn(
                    "Unload job {}({}) did not end cleanly ({}); skipping SYSREC00 read-back",
                    completed.getJobName(),
                    completed.getJobId(),
                    completed.getReturnCode().orElse("unknown RC"));
        }

        return new UnloadResult(
                completed, jcl, request.getSysrec00DatasetName(), request.getSyspunchDatasetName(), unloadedData);
    }

    /**
     * Fails fast if the rendered JCL has any line longer than 72 columns, which
     * would otherwise be truncated and surface only as an opaque DSNTIAUL
     * failure. Guards both free-text fields interpolated raw into the card image
     * (e.g. {@code accountingInfo}, {@code programmerName}) and the SQL text itself.
     */
    private static void requireWithin72Columns(String jcl) {
        // Only "\n" splits lines, so a "\r" left in the JCL counts toward a line's width. Example:
        // a line of 73 characters throws, one of 72 passes.
        for (String line : jcl.split("\n", -1)) {
            if (line.length() > UnloadRequest.SYSIN_MAX_COLUMNS) {
                throw new MainframeException(
                        "Generated JCL line exceeds 72 columns; shorten the request field(s) on this line: '"
                                + line + "'");
            }
        }
    }

    static Map<String, Object> toModel(UnloadRequest r) {
        // Optional fields such as accountingInfo or notify may hold null here; only dsnExitLib and
        // deviceUnit are replaced by "".
        Map<String, Object> model = new HashMap<>();
        model.put("jobName", r.getJobName());
        model.put("accountingInfo", r.getAccountingInfo());
        // Only programmerName is escaped: O'NEIL becomes O''NEIL, adding one column per quote to
        // the rendered line.
        model.put("programmerName", escapeJclString(r.getProgrammerName()));
        model.put("jobClass", r.getJobClass());
        model.put("msgClass", r.getMsgClass());
        model.put("notify", r.getNotify());
        model.put("db2Subsystem", r.getDb2Subsystem());
        model.put("plan", r.getPlan());
        model.put("dsnLoadLib", r.getDsnLoadLib());
        // Null becomes "" before reaching the template; a blank value is passed through as given.
        model.put("dsnExitLib", r.getDsnExitLib() == null ? "" : r.getDsnExitLib());
        model.put("sysrec00", r.getSysrec00DatasetName());
        model.put("syspunch", r.getSyspunchDatasetName());
        model.put("deviceUnit", r.getDeviceUnit() == null ? "" : r.getDeviceUnit());
        model.put("spaceUnit", r.getSpaceUnit());
        model.put("primarySpace", r.getPrimarySpace());
        model.put("secondarySpace", r.getSecondarySpace());
        model.put("sql", r.getSql());
        return model;
    }

    /**
     * Escapes a single quote as a doubled quote, and returns "" for a missing
     * value so the surrounding statement stays valid.
     */
    private static String escapeJclString(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("'", "''");
    }
}
