/*
 * Tests DsntiaulUnloadService: the exact JCL rendered from dsntiaul.ftl, the shorter JCL when
 * optional job fields are null, reading SYSREC00 only after a clean job, the 72-column check
 * before submission, and a full run through ZosmfStandIn. Most tests pair the real
 * FreemarkerJclTemplateEngine with MockJobService and MockDatasetService. The last test starts its
 * own server and stops it in a finally block.
 */
package com.ixterio.mainframe.unload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.StandInSupport;
import com.ixterio.mainframe.connection.ZosConnectionConfig;
import com.ixterio.mainframe.datasets.ZoweDatasetService;
import com.ixterio.mainframe.jobs.ZoweJobService;
import com.ixterio.mainframe.mock.MockDatasetService;
import com.ixterio.mainframe.mock.MockJobService;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zosmf.ZosmfStandIn;

class DsntiaulUnloadServiceTest {

    /**
     * These are 44-character names, the z/OS maximum. With EXIT, the STEPLIB continuation line
     * reaches 71 columns, just inside the 72-column limit.
     */
    private static final String REC = "UNLOADHQ.A2345678.B2345678.C2345678.SYSREC00";
    private static final String PUNCH = "UNLOADHQ.A2345678.B2345678.C2345678.SYSPUNCH";
    private static final String EXIT = "DB2.SDSNEXIT.A2345678.B2345678.C2345678.D234";

    private final JclTemplateEngine engine = new FreemarkerJclTemplateEngine();

    @Test
    void rendersEachValueWhereItBelongs() {
        UnloadRequest full = UnloadRequestTest.valid().sysrec00DatasetName(REC).syspunchDatasetName(PUNCH)
                .jobName("PAYUNLD").plan("DSNTIB13").programmerName("O'NEIL").dsnExitLib(EXIT)
                .deviceUnit("SYSDA").primarySpace(1000).secondarySpace(250).build();
        // Seeding SYSREC00 lets the clean mocked job read data back, although only the JCL is
        // checked here.
        String jcl = new DsntiaulUnloadService(engine, new MockJobService(), new MockDatasetService().seedSequential(REC, "x"))
                .unload(full).getJcl();
        // The apostrophe in the programmer name is doubled inside the quoted JCL string, and 1000
        // prints with no grouping separator.
        assertEquals(String.join("\n",
                "//PAYUNLD JOB (ACCT),'O''NEIL',",
                "//             CLASS=A,MSGCLASS=X,NOTIFY=&SYSUID",
                "//UNLOAD   EXEC PGM=IKJEFT01,DYNAMNBR=20",
                "//STEPLIB  DD DISP=SHR,DSN=DSN.SDSNLOAD",
                "//         DD DISP=SHR,DSN=" + EXIT,
                "//SYSTSPRT DD SYSOUT=*",
                "//SYSPRINT DD SYSOUT=*",
                "//SYSREC00 DD DSN=" + REC + ",",
                "//            DISP=(NEW,CATLG,DELETE),",
                "//            UNIT=SYSDA,",
                "//            SPACE=(CYL,(1000,250))",
                "//SYSPUNCH DD DSN=" + PUNCH + ",",
                "//            DISP=(NEW,CATLG,DELETE),",
                "//            UNIT=SYSDA,",
                "//            SPACE=(CYL,(1000,250))",
                "//SYSTSIN  DD *",
                " DSN SYSTEM(DB2P)",
                " RUN PROGRAM(DSNTIAUL) PLAN(DSNTIB13) PARMS('SQL')",
                " END",
                "/*",
                "//SYSIN    DD *",
                "SELECT * FROM PAY.EMP;",
                "/*",
                ""), jcl);

        // Calls toModel and the engine directly, with no job service, to see what renders when the
        // optional job-statement fields are nulled.
        Map<String, Object> bare = DsntiaulUnloadService.toModel(UnloadRequestTest.valid()
                .accountingInfo(null).programmerName(null).jobClass(null).msgClass(null).notify(null).build());
        String minimal = engine.render(DsntiaulUnloadService.TEMPLATE_NAME, bare);
        // A null accounting field and programmer name still leave the comma and the empty quotes.
        // A null class, message class and notify remove the continuation line entirely.
        assertTrue(minimal.startsWith("//DSNTIAUL JOB ,''\n//UNLOAD "), minimal);
        // The valid request's defaults give no UNIT= line and no second STEPLIB DD.
        assertTrue(!minimal.contains("UNIT=") && !minimal.contains("//         DD"), minimal);

        assertThrows(MainframeException.class, () -> engine.render("missing.ftl", bare));
    }

    @Test
    void readsSysrec00BackOnlyAfterCleanCompletion() {
        UnloadRequest request = UnloadRequestTest.valid().build();
        MockDatasetService datasets = new MockDatasetService().seedSequential(request.getSysrec00DatasetName(), "ROWS");
        // CC 0008 makes the job complete unsuccessfully, so data stays null even though SYSREC00
        // holds rows. The JCL is still returned.
        UnloadResult failed = new DsntiaulUnloadService(engine, new MockJobService().returnCode("CC 0008"), datasets)
                .unload(request);
        assertEquals("CC 0008", failed.getJob().getReturnCode().orElseThrow());
        assertNull(failed.getData());
        assertTrue(failed.getJcl().startsWith("//DSNTIAUL JOB "));
    }

    @Test
    void rejectsALineOverSeventyTwoColumnsBeforeSubmitting() {
        MockJobService jobs = new MockJobService();
        // A 50-character programmer name pushes the JOB statement past 72 columns.
        UnloadRequest request = UnloadRequestTest.valid().programmerName("P".repeat(50)).build();
        MainframeException e = assertThrows(MainframeException.class,
                () -> new DsntiaulUnloadService(engine, jobs, new MockDatasetService()).unload(request));
        assertTrue(e.getMessage().contains("exceeds 72 columns"), e.getMessage());
        // MockJobService numbers jobs from JOB00001, so the missing job proves the check ran
        // before anything was submitted.
        assertThrows(MainframeException.class, () -> jobs.getStatus("DSNTIAUL", "JOB00001"));
    }

    @Test
    void unloadsEndToEndThroughZosmf() throws Exception {
        ZosmfStandIn standIn = StandInSupport.start(true);
        try {
            ZosConnectionConfig config = StandInSupport.config(standIn);
            ZoweDatasetService datasets = new ZoweDatasetService(config);
            UnloadRequest request = UnloadRequestTest.valid().build();
            // The stand-in runs no DB2: SYSREC00 is written as DSNTIAUL would leave it.
            datasets.writeSequential(request.getSysrec00DatasetName(), "00001SMITH\n00002JONES\n");

            // Polls every 100 ms with a 10 s limit, through the real job and dataset services.
            UnloadResult result = new DsntiaulUnloadService(engine, new ZoweJobService(config), datasets)
                    .pollInterval(Duration.ofMillis(100)).timeout(Duration.ofSeconds(10)).unload(request);
            assertEquals("DSNTIAUL", result.getJob().getJobName());
            assertEquals("CC 0000", result.getJob().getReturnCode().orElseThrow());
            // getBytes uses the platform charset, but the text is ASCII only, so the bytes match
            // either way.
            assertArrayEquals("00001SMITH\n00002JONES\n".getBytes(), result.getData());
            assertEquals(request.getSyspunchDatasetName(), result.getSyspunchDatasetName());
        } finally {
            standIn.stop();
        }
    }
}
