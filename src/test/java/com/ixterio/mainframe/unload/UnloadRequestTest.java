package com.ixterio.mainframe.unload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UnloadRequestTest {

    static UnloadRequest.Builder valid() {
        return UnloadRequest.builder()
                .db2Subsystem("DB2P")
                .schema("PAY")
                .table("EMP")
                .sysrec00DatasetName("USER.UNLOAD.SYSREC00")
                .syspunchDatasetName("USER.UNLOAD.SYSPUNCH");
    }

    private static String rejected(UnloadRequest.Builder builder) {
        return assertThrows(IllegalArgumentException.class, builder::build).getMessage();
    }

    @Test
    void buildsSqlFromSchemaAndTableOrTakesExplicitSql() {
        UnloadRequest request = valid().build();
        assertEquals("SELECT * FROM PAY.EMP;", request.getSql());
        assertEquals("DSNTIAUL", request.getJobName());
        assertEquals("DSN.SDSNLOAD", request.getDsnLoadLib());

        assertEquals("SELECT C1 FROM T;", valid().sql("  SELECT C1 FROM T;  ").build().getSql());
        assertEquals("SELECT C1\n  FROM T;", valid().sql("SELECT C1\n  FROM T").build().getSql());
    }

    @Test
    void requiresAnSqlSource() {
        assertTrue(rejected(valid().schema(null)).contains("Either 'sql' or both 'schema' and 'table'"));
        assertTrue(rejected(valid().schema(null).table(null).sql("  ")).contains("Either 'sql'"));
    }

    @Test
    void enforcesSysinCardRules() {
        assertTrue(rejected(valid().sql("SELECT *\r\nFROM T")).contains("no carriage returns"));

        String line71 = "SELECT * FROM " + "X".repeat(57);
        assertEquals(line71 + ";", valid().sql(line71).build().getSql());
        assertTrue(rejected(valid().sql(line71 + "X")).contains("exceeds 72 characters"));

        assertTrue(rejected(valid().sql("SELECT *\n// FROM T")).contains("must not start with '//' or '/*'"));
        assertTrue(rejected(valid().sql("SELECT *\n/* FROM T")).contains("must not start with '//' or '/*'"));
    }

    @Test
    void validatesJclAndDatasetNames() {
        assertTrue(rejected(valid().jobName("1PAYROLL")).contains("'jobName' must be a valid JCL name"));
        assertTrue(rejected(valid().plan("PLANNAME9")).contains("'plan' must be a valid JCL name"));
        assertTrue(rejected(valid().deviceUnit("sysda")).contains("'deviceUnit'"));
        assertEquals("SYSDA", valid().deviceUnit(" SYSDA ").build().getDeviceUnit());

        assertTrue(rejected(valid().sysrec00DatasetName("user.unload")).contains("'sysrec00DatasetName' is not a valid"));
        assertTrue(rejected(valid().syspunchDatasetName("USER..PUNCH")).contains("'syspunchDatasetName' is not a valid"));
        assertTrue(rejected(valid().dsnLoadLib("A2345678.B2345678.C2345678.D2345678.E2345678.F"))
                .contains("'dsnLoadLib' exceeds 44 characters"));
        assertTrue(rejected(valid().dsnExitLib("DSN.1EXIT")).contains("'dsnExitLib'"));
        assertEquals("   ", valid().dsnExitLib("   ").build().getDsnExitLib());
    }

    @Test
    void namesTheFirstBadFieldAndRejectsLineBreaks() {
        assertTrue(rejected(valid().db2Subsystem(" ").plan("bad").jobName("bad"))
                .contains("'db2Subsystem' must not be null or blank"));
        assertTrue(rejected(valid().plan("bad").jobName("bad")).contains("'plan'"));
        assertTrue(rejected(valid().programmerName("DB2\nUNLOAD")).contains("'programmerName' must not contain line breaks"));
    }
}
