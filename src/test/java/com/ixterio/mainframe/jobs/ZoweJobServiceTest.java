/*
 * Drives ZoweJobService through a ZosmfStandIn server: submit, status, waiting for completion,
 * reading the spool output and the timeout message. The tests rely on the server finishing a job
 * only after a delay, so a status taken right after submit is not yet complete.
 */
package com.ixterio.mainframe.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.StandInSupport;

import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zosmf.ZosmfStandIn;

class ZoweJobServiceTest {

    /**
     * Two-line JCL whose JOB statement names the job PAYJOB. The same text is expected back inside
     * the JESJCL spool file.
     */
    private static final String JCL = "//PAYJOB JOB (ACCT),'PAY',CLASS=A\n//STEP1 EXEC PGM=IEFBR14\n";

    private static ZosmfStandIn standIn;
    private static JobService jobs;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandInSupport.start(true);
        jobs = new ZoweJobService(StandInSupport.config(standIn));
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void submitsWaitsAndReadsEverySpoolFile() {
        JobInfo submitted = jobs.submit(JCL);
        assertEquals("PAYJOB", submitted.getJobName());
        assertTrue(!jobs.getStatus("PAYJOB", submitted.getJobId()).getStatus().isComplete());

        // Polls every 100 ms for up to 10 s. The returned job must reach OUTPUT with CC 0000.
        JobInfo done = jobs.waitForCompletion("PAYJOB", submitted.getJobId(), Duration.ofMillis(100), Duration.ofSeconds(10));
        assertEquals(JobStatus.OUTPUT, done.getStatus());
        assertEquals("CC 0000", done.getReturnCode().orElseThrow());
        assertTrue(done.completedSuccessfully());

        String output = jobs.getOutput("PAYJOB", submitted.getJobId());
        // Spool files are joined in id order, each preceded by a header line that names the file,
        // its step and its id.
        assertTrue(output.startsWith("//JESMSGLG (step=JES2, id=2)\n"), output);
        assertTrue(output.contains("//JESJCL (step=JES2, id=3)\n" + JCL + "//JESYSMSG (step=JES2, id=4)\n"), output);
    }

    @Test
    void rejectsJclWithoutJobStatementAndUnknownJobs() {
        MainframeException e = assertThrows(MainframeException.class, () -> jobs.submit("//STEP1 EXEC PGM=IEFBR14\n"));
        // The server's reason is carried on the cause, not in the wrapping MainframeException's
        // message.
        assertTrue(e.getCause().getMessage().contains("no JOB statement"), e.getCause().getMessage());
        assertThrows(MainframeException.class, () -> jobs.getStatus("PAYJOB", "JOB99999"));
    }

    @Test
    void waitTimesOutWithTheLastStatus() {
        JobInfo submitted = jobs.submit(JCL);
        // A 20 ms poll with a 60 ms limit ends before the job completes. The message gives the
        // limit as a Duration (PT0.06S) and the last status seen.
        String message = assertThrows(MainframeException.class, () -> jobs.waitForCompletion(
                "PAYJOB", submitted.getJobId(), Duration.ofMillis(20), Duration.ofMillis(60))).getMessage();
        assertTrue(message.startsWith("Timed out after PT0.06S waiting for job PAYJOB(" + submitted.getJobId() + ")"), message);
        assertTrue(message.matches(".*last status=(INPUT|ACTIVE)"), message);
    }
}
