/*
 * Example, not a test: does a caller's part against a z/OSMF (or the stand-in in stubs/zosmf).
 * It writes, reads and lists a dataset, submits a job and prints its output, then runs a DSNTIAUL
 * unload with the FreeMarker engine and prints the JCL and the bytes read back. The README gives
 * the command that runs it.
 */
import com.ixterio.mainframe.connection.ZosConnectionConfig;
import com.ixterio.mainframe.datasets.DatasetService;
import com.ixterio.mainframe.datasets.ZoweDatasetService;
import com.ixterio.mainframe.jobs.JobInfo;
import com.ixterio.mainframe.jobs.JobService;
import com.ixterio.mainframe.jobs.ZoweJobService;
import com.ixterio.mainframe.unload.DsntiaulUnloadService;
import com.ixterio.mainframe.unload.FreemarkerJclTemplateEngine;
import com.ixterio.mainframe.unload.UnloadRequest;
import com.ixterio.mainframe.unload.UnloadResult;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class MainframeExample {

    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("usage: MainframeExample HOST PORT USER PASSWORD [TRUSTSTORE_PATH [TRUSTSTORE_PASSWORD]]");
            System.exit(2);
        }
        ZosConnectionConfig config = new ZosConnectionConfig();
        config.setHost(args[0]);
        config.setPort(args[1]);
        config.setUser(args[2]);
        config.setPassword(args[3]);
        if (args.length > 4) {
            config.setTrustStorePath(args[4]);
        }
        if (args.length > 5) {
            config.setTrustStorePassword(args[5]);
        }
        String hlq = config.getUser().toUpperCase();

        DatasetService datasets = new ZoweDatasetService(config);
        datasets.writeSequential(hlq + ".EXAMPLE.DATA", "HELLO FROM THE EXAMPLE\n");
        System.out.print("Read " + hlq + ".EXAMPLE.DATA: " + datasets.readSequential(hlq + ".EXAMPLE.DATA"));
        System.out.println("Datasets at " + hlq + ".**:");
        for (Map<String, String> row : datasets.listDatasets(hlq + ".**")) {
            System.out.println("  " + row);
        }

        JobService jobs = new ZoweJobService(config);
        JobInfo submitted = jobs.submit("//EXAMPLE JOB (ACCT),'EXAMPLE',CLASS=A,MSGCLASS=X\n"
                + "//STEP1    EXEC PGM=IEFBR14\n");
        JobInfo done = jobs.waitForCompletion(submitted.getJobName(), submitted.getJobId(),
                Duration.ofSeconds(1), Duration.ofMinutes(2));
        System.out.println("Job: " + done);
        System.out.print(jobs.getOutput(done.getJobName(), done.getJobId()));

        UnloadRequest request = UnloadRequest.builder()
                .db2Subsystem("DB2P")
                .schema("PAY")
                .table("EMP")
                .sysrec00DatasetName(hlq + ".UNLOAD.SYSREC00")
                .syspunchDatasetName(hlq + ".UNLOAD.SYSPUNCH")
                .build();
        // The stand-in runs no DB2, so SYSREC00 is written here as DSNTIAUL would leave it.
        datasets.writeSequential(request.getSysrec00DatasetName(), "00001SMITH     \n00002JONES     \n");
        UnloadResult result = new DsntiaulUnloadService(new FreemarkerJclTemplateEngine(), jobs, datasets)
                .pollInterval(Duration.ofSeconds(1))
                .unload(request);
        System.out.print("Unload JCL:\n" + result.getJcl());
        System.out.println("Unload job: " + result.getJob());
        byte[] data = result.getData();
        System.out.print(data == null ? "No data: the job did not end cleanly\n"
                : "SYSREC00 (" + data.length + " bytes):\n" + new String(data, StandardCharsets.ISO_8859_1));
    }
}
