package com.ixterio.mainframe.mock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.jobs.JobInfo;
import com.ixterio.mainframe.jobs.JobStatus;
import com.ixterio.mainframe.unload.UnloadRequest;
import com.ixterio.mainframe.unload.UnloadResult;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MockServicesTest {

    @Test
    void datasetServiceReadsWritesAndNormalizesNames() {
        MockDatasetService ds = new MockDatasetService()
                .seedSequential(" test.data ", "line1\n")
                .seedMember("TEST.PDS", "mem1", "member text");
        ds.writeSequential("TEST.DATA.OLD", "old");

        assertEquals("line1\n", ds.readSequential("TEST.DATA"));
        assertEquals("member text", ds.readMember("test.pds", "MEM1"));
        assertThrows(MainframeException.class, () -> ds.readSequential("TEST.MISSING"));
        assertThrows(MainframeException.class, () -> ds.readMember("TEST.PDS", "NOPE"));
        assertThrows(IllegalArgumentException.class, () -> ds.readSequential(" "));
    }

    @Test
    void datasetServiceListsByDslevelAndMembers() {
        MockDatasetService ds = new MockDatasetService()
                .seedSequential("TEST.DATA", "a")
                .seedSequential("TEST.DATA.OLD", "b")
                .seedMember("TEST.PDS", "B", "b")
                .seedMember("TEST.PDS", "A", "a");

        List<Map<String, String>> oneLevel = ds.listDatasets("test.*");
        assertEquals(List.of("TEST.DATA", "TEST.PDS"), oneLevel.stream().map(r -> r.get("dsname")).toList());
        assertEquals(List.of("dsname", "dsorg", "volser", "recfm", "lrecl", "dsntp"), List.copyOf(oneLevel.get(0).keySet()));
        assertEquals("PS", oneLevel.get(0).get("dsorg"));
        assertEquals("PO", oneLevel.get(1).get("dsorg"));
        assertEquals(3, ds.listDatasets("TEST.**").size());
        assertEquals(List.of("TEST.DATA"), ds.listDatasets("t*.da*").stream().map(r -> r.get("dsname")).toList());
        assertTrue(ds.listDatasets("OTHER.*").isEmpty());

        assertEquals(List.of(Map.of("member", "A"), Map.of("member", "B")), ds.listMembers("TEST.PDS"));
        assertThrows(MainframeException.class, () -> ds.listMembers("TEST.DATA"));
    }

    @Test
    void datasetServiceReadsBinaryByteForByte() {
        String latin = "\u00e9\u00ff\u0000A";
        MockDatasetService ds = new MockDatasetService().seedSequential("BIN.DATA", latin).seedMember("BIN.PDS", "M", latin);
        byte[] expected = {(byte) 0xE9, (byte) 0xFF, 0x00, 0x41};
        assertArrayEquals(expected, ds.readSequentialBinary("BIN.DATA"));
        assertArrayEquals(expected, ds.readMemberBinary("BIN.PDS", "M"));
    }

    @Test
    void jobServiceSubmitsWithJobNameFromJobStatement() {
        MockJobService jobs = new MockJobService();
        String jcl = "//* comment\n//PAYROLL1 JOB (ACCT),'X'\n//S1 EXEC PGM=IEFBR14";
        JobInfo first = jobs.submit(jcl);
        assertEquals(new JobInfo("PAYROLL1", "JOB00001", JobStatus.OUTPUT, "CC 0000"), first);
        assertEquals("MOCKJOB", jobs.submit("//PAYROLL12 JOB\n").getJobName());

        assertEquals(first, jobs.getStatus("OTHER", "JOB00001"));
        assertEquals(first, jobs.waitForCompletion("PAYROLL1", "JOB00001", Duration.ZERO, Duration.ZERO));
        String output = jobs.getOutput("PAYROLL1", "JOB00001");
        assertTrue(output.startsWith("//PAYROLL1 (JOB00001) CC 0000\n"));
        assertTrue(output.contains("//JESJCL\n" + jcl + "\n"));
    }

    @Test
    void jobServiceReturnCodeAppliesToLaterJobsAndBadInputIsRejected() {
        MockJobService jobs = new MockJobService();
        JobInfo clean = jobs.submit("//A JOB\n");
        JobInfo failed = jobs.returnCode("CC 0008").submit("//B JOB\n");
        assertTrue(jobs.getStatus("A", clean.getJobId()).completedSuccessfully());
        assertEquals("CC 0008", failed.getReturnCode().orElseThrow());
        assertTrue(!failed.completedSuccessfully());

        assertThrows(MainframeException.class, () -> jobs.submit("  \n"));
        assertThrows(MainframeException.class, () -> jobs.submit(null));
        assertThrows(MainframeException.class, () -> jobs.getStatus("A", "JOB99999"));
        assertThrows(MainframeException.class, () -> jobs.getOutput("A", "JOB99999"));
    }

    @Test
    void unloadServiceReturnsSeededOrSyntheticData() {
        UnloadRequest.Builder request = UnloadRequest.builder().db2Subsystem("DB2P").schema("PAY").table("EMP")
                .sysrec00DatasetName("USER.SYSREC00").syspunchDatasetName("USER.SYSPUNCH");
        MockUnloadService unload = new MockUnloadService();

        UnloadResult synthetic = unload.unload(request.build());
        assertEquals("MOCK-UNLOAD-ROW-1 (PAY.EMP)\nMOCK-UNLOAD-ROW-2 (PAY.EMP)\n",
                new String(synthetic.getData(), StandardCharsets.ISO_8859_1));
        assertTrue(synthetic.getJob().completedSuccessfully());
        assertTrue(synthetic.getJcl().contains("SELECT * FROM PAY.EMP;"));
        assertEquals("USER.SYSPUNCH", synthetic.getSyspunchDatasetName());
        assertTrue(new String(unload.unload(request.schema(null).sql("SELECT 1 FROM T").build()).getData(),
                StandardCharsets.ISO_8859_1).contains("(RESULTSET)"));

        byte[] seeded = {1, 2, (byte) 0xC1};
        unload.seed(" user.sysrec00 ", seeded);
        assertArrayEquals(seeded, unload.unload(request.build()).getData());
    }
}
