/*
 * Holds the validated inputs of a DSNTIAUL unload. The builder collects raw values with defaults,
 * and build calls the private constructor, which checks each field in turn and throws
 * IllegalArgumentException at the first failure, so any built request is valid and immutable.
 * Required names are trimmed, job, plan and device names and dataset names are checked against the
 * patterns below, free-text fields are rejected when they contain line breaks, and the SQL is
 * resolved from sql or schema plus table, given a terminating ';' and checked against the SYSIN
 * card-image limits.
 */
package com.ixterio.mainframe.unload;

import java.util.regex.Pattern;

/**
 * Everything needed to generate and run a DSNTIAUL unload job. Only
 * {@code db2Subsystem}, one SQL source, {@code sysrec00DatasetName},
 * {@code syspunchDatasetName} and {@code dsnLoadLib} are required; all other
 * fields have defaults.
 *
 * <p>The SQL source is one of:
 * <ul>
 *   <li>{@code sql} — supplied directly (takes priority); or</li>
 *   <li>{@code schema} + {@code table} — from which the {@code sql} text is
 *       derived as {@code SELECT * FROM <schema>.<table>}.</li>
 * </ul>
 * At least one of these sources must be provided; it is validated at build
 * time. The resolved {@link #getSql()} always holds the effective SQL statement.
 */
public final class UnloadRequest {

    // --- Required ---
    private final String db2Subsystem;
    /**
     * Defaults to DSNTIAUL in the builder, so it fails only when set to null, blank or an invalid
     * name.
     */
    private final String plan;

    // --- SQL source (either sql or schema+table is required) ---
    private final String schema;
    private final String table;
    /**
     * Holds the resolved statement ending in ';', not the raw builder value.
     */
    private final String sql;

    // --- Dataset assignment ---
    private final String sysrec00DatasetName;
    private final String syspunchDatasetName;
    private final String spaceUnit;
    private final int primarySpace;
    private final int secondarySpace;
    /**
     * Null or blank as given when unset, otherwise a trimmed, validated JCL name.
     */
    private final String deviceUnit;

    // --- JOB card ---
    private final String jobName;
    private final String jobClass;
    private final String msgClass;
    /**
     * Neither trimmed nor pattern-checked; only line breaks are rejected, and its width is checked
     * later on the rendered JCL.
     */
    private final String accountingInfo;
    private final String programmerName;
    private final String notify;

    // --- STEPLIB ---
    private final String dsnLoadLib;
    /**
     * Null or blank as given when unset, otherwise a trimmed, validated dataset name.
     */
    private final String dsnExitLib;

    private UnloadRequest(Builder b) {
        // Required fields must be provided and non-blank.
        this.db2Subsystem = singleLine(required(b.db2Subsystem, "db2Subsystem"), "db2Subsystem");
        // Nothing upper-cases these names, so "user.unload" is rejected while "USER.UNLOAD"
        // passes.
        this.sysrec00DatasetName = datasetName(required(b.sysrec00DatasetName, "sysrec00DatasetName"), "sysrec00DatasetName");
        this.syspunchDatasetName = datasetName(required(b.syspunchDatasetName, "syspunchDatasetName"), "syspunchDatasetName");
        // Checks run in this order, so when several fields are bad the message names the first one
        // reached.
        this.plan = jclName(required(b.plan, "plan"), "plan");

        // Optional string fields default to their builder defaults when not set.
        this.schema = singleLine(b.schema, "schema");
        this.table = singleLine(b.table, "table");
        this.sql = resolveSql(b);

        // Only line breaks are rejected here; null passes.
        this.spaceUnit = singleLine(b.spaceUnit, "spaceUnit");
        // Copied with no range check, so zero or negative sizes reach the template model
        // unchanged.
        this.primarySpace = b.primarySpace;
        this.secondarySpace = b.secondarySpace;
        // A blank value is kept as given, neither trimmed nor nulled; DsntiaulUnloadService maps
        // only null to "".
        this.deviceUnit = hasContent(b.deviceUnit) ? jclName(b.deviceUnit.trim(), "deviceUnit") : b.deviceUnit;

        // With the default DSNTIAUL this passes; a lowercase name such as "myjob" fails the
        // pattern.
        this.jobName = jclName(required(b.jobName, "jobName"), "jobName");
        this.jobClass = singleLine(b.jobClass, "jobClass");
        this.msgClass = singleLine(b.msgClass, "msgClass");
        this.accountingInfo = singleLine(b.accountingInfo, "accountingInfo");
        this.programmerName = singleLine(b.programmerName, "programmerName");
        this.notify = singleLine(b.notify, "notify");

        this.dsnLoadLib = datasetName(required(b.dsnLoadLib, "dsnLoadLib"), "dsnLoadLib");
        // Same treatment as deviceUnit: blank passes through unchanged, anything else must be a
        // valid dataset name.
        this.dsnExitLib = hasContent(b.dsnExitLib) ? datasetName(b.dsnExitLib.trim(), "dsnExitLib") : b.dsnExitLib;
    }

    /**
     * A valid JCL name: 1-8 characters from {@code A-Z 0-9 @ # $}, not
     * starting with a digit. Applies to the job name, the plan and the device unit.
     */
    private static final Pattern JCL_NAME = Pattern.compile("[A-Z@#$][A-Z0-9@#$]{0,7}");

    /**
     * A single dataset-name qualifier: 1-8 characters from
     * {@code A-Z 0-9 @ # $ -}, not starting with a digit or hyphen.
     */
    private static final Pattern DSN_QUALIFIER = Pattern.compile("[A-Z@#$][A-Z0-9@#$\\-]{0,7}");

    /** Maximum dataset-name length (44 characters including the dots). */
    private static final int DSN_MAX_LENGTH = 44;

    /**
     * SYSIN card images are 80 characters but columns 73-80 are ignored, so only
     * the first 72 columns carry SQL. Every SQL line must therefore fit in 72 columns.
     */
    static final int SYSIN_MAX_COLUMNS = 72;

    /**
     * Resolves the effective SQL statement. An explicit {@code sql} takes priority;
     * otherwise {@code schema} and {@code table} must both be present, from which a
     * {@code SELECT *} statement is built. A trailing ';' is appended if absent,
     * before validation so it counts toward its line's width.
     */
    private static String resolveSql(Builder b) {
        String sql;
        // An explicit sql wins even when schema and table are also set; leading and trailing
        // whitespace is trimmed.
        if (hasContent(b.sql)) {
            sql = b.sql.trim();
        } else if (hasContent(b.schema) && hasContent(b.table)) {
            // Example: schema "PAY" and table "EMP" give "SELECT * FROM PAY.EMP;" after the ';'
            // step; only one of the two is not enough.
            sql = "SELECT * FROM " + b.schema.trim() + "." + b.table.trim();
        } else {
            throw new IllegalArgumentException(
                    "Either 'sql' or both 'schema' and 'table' must be supplied");
        }
        // Because the ';' is added first, a last line of exactly 72 characters without it becomes
        // 73 and fails validation.
        if (!sql.endsWith(";")) {
            sql = sql + ";";
        }
        return validateSql(sql);
    }

    /**
     * Validates the final SQL text against the SYSIN card-image rules: line breaks
     * must be {@code \n} (no {@code \r}), no line may reach past column 72, and no
     * line may start with {@code //} or {@code /*}, which would terminate the SYSIN
     * instream data.
     */
    private static String validateSql(String sql) {
        // Checked before splitting, so CRLF text fails with this message and not with a width
        // error.
        if (sql.indexOf('\r') >= 0) {
            throw new IllegalArgumentException(
                    "UnloadRequest 'sql' must use \\n line endings (no carriage returns)");
        }
        // The -1 limit keeps trailing empty strings; empty lines pass both checks, and length
        // counts chars, not bytes.
        for (String line : sql.split("\n", -1)) {
            if (line.length() > SYSIN_MAX_COLUMNS) {
                throw new IllegalArgumentException(
                        "UnloadRequest 'sql' line exceeds " + SYSIN_MAX_COLUMNS + " characters (SYSIN is"
                                + " read as 80-byte card images; SQL must stay within columns 1-72; a terminating"
                                + " ';' is appended if missing). Split the statement across shorter lines."
                                + " Offending line: '" + line + "'");
            }
            // Only the very start of a line counts: an indented "  //" line passes.
            if (line.startsWith("//") || line.startsWith("/*")) {
                throw new IllegalArgumentException(
                        "UnloadRequest 'sql' line must not start with '//' or '/*' (either would"
                                + " terminate the SYSIN instream data). Offending line: '" + line + "'");
            }
        }
        return sql;
    }

    private static String required(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "UnloadRequest '" + field + "' must not be null or blank");
        }
        // Returns the trimmed value, so required fields are stored without surrounding blanks.
        return value.trim();
    }

    private static boolean hasContent(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** Rejects values containing line breaks, which would split a JCL statement; null passes. */
    private static String singleLine(String value, String field) {
        // Both "\n" and "\r" are rejected; empty and blank strings pass and are returned
        // untrimmed.
        if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
            throw new IllegalArgumentException(
                    "UnloadRequest '" + field + "' must not contain line breaks");
        }
        return value;
    }

    private static String jclName(String value, String field) {
        // matches requires the whole string: "PAYROLL1" passes, while "1PAY", "PAYROLL12" and
        // lowercase names fail.
        if (!JCL_NAME.matcher(value).matches()) {
            throw new IllegalArgumentException(
                    "UnloadRequest '" + field
                            + "' must be a valid JCL name (1-8 characters from A-Z 0-9 @ # $, not starting with a digit), was: '"
                            + value + "'");
        }
        return value;
    }

    private static String datasetName(String value, String field) {
        // Length is checked first and counts the dots: 44 characters pass, 45 fail.
        if (value.length() > DSN_MAX_LENGTH) {
            throw new IllegalArgumentException(
                    "UnloadRequest '" + field + "' exceeds " + DSN_MAX_LENGTH + " characters, was: '" + value + "'");
        }
        // The -1 limit keeps empty qualifiers, so "A..B" or a trailing dot produces an empty
        // qualifier that fails the pattern.
        for (String qualifier : value.split("\\.", -1)) {
            if (!DSN_QUALIFIER.matcher(qualifier).matches()) {
                throw new IllegalArgumentException(
                        "UnloadRequest '" + field
                                + "' is not a valid dataset name (qualifiers are 1-8 characters from A-Z 0-9 @ # $ -, not starting with a digit or hyphen), was: '"
                                + value + "'");
            }
        }
        return value;
    }

    public String getDb2Subsystem() { return db2Subsystem; }
    public String getPlan() { return plan; }
    public String getSchema() { return schema; }
    public String getTable() { return table; }

    /** Effective SQL statement — always non-null when the request is valid. */
    public String getSql() { return sql; }

    public String getSysrec00DatasetName() { return sysrec00DatasetName; }
    public String getSyspunchDatasetName() { return syspunchDatasetName; }
    public String getSpaceUnit() { return spaceUnit; }
    public int getPrimarySpace() { return primarySpace; }
    public int getSecondarySpace() { return secondarySpace; }
    public String getDeviceUnit() { return deviceUnit; }

    public String getJobName() { return jobName; }
    public String getJobClass() { return jobClass; }
    public String getMsgClass() { return msgClass; }
    public String getAccountingInfo() { return accountingInfo; }
    public String getProgrammerName() { return programmerName; }
    public String getNotify() { return notify; }

    public String getDsnLoadLib() { return dsnLoadLib; }
    public String getDsnExitLib() { return dsnExitLib; }

    public static Builder builder() { return new Builder(); }

    /**
     * Mutable and unsynchronized; unset fields keep the defaults below, and each build call
     * validates the current values and returns a new request.
     */
    public static final class Builder {
        /**
         * Like the two SYSREC00 and SYSPUNCH names, this has no default and must be set before
         * build.
         */
        private String db2Subsystem;
        private String plan = "DSNTIAUL";
        private String schema;
        private String table;
        private String sql;
        private String sysrec00DatasetName;
        private String syspunchDatasetName;
        private String spaceUnit = "CYL";
        private int primarySpace = 10;
        private int secondarySpace = 5;
        private String deviceUnit;
        private String jobName = "DSNTIAUL";
        private String jobClass = "A";
        private String msgClass = "X";
        private String accountingInfo = "(ACCT)";
        private String programmerName = "DB2 UNLOAD";
        /**
         * Passes singleLine unchanged and reaches the template model as given.
         */
        private String notify = "&SYSUID";
        private String dsnLoadLib = "DSN.SDSNLOAD";
        private String dsnExitLib;

        /**
         * Private, so instances come only from UnloadRequest.builder().
         */
        private Builder() {}

        public Builder db2Subsystem(String db2Subsystem) { this.db2Subsystem = db2Subsystem; return this; }
        public Builder plan(String plan) { this.plan = plan; return this; }

        /** Optional: schema name. Combined with {@link #table} to build the SQL when {@code sql} is omitted. */
        public Builder schema(String schema) { this.schema = schema; return this; }

        /** Optional: table name. Combined with {@link #schema} to build the SQL when {@code sql} is omitted. */
        public Builder table(String table) { this.table = table; return this; }

        /** Full SQL statement (e.g. {@code "SELECT * FROM schema.tabname"}). Takes priority over {@code schema}/{@code table}. */
        public Builder sql(String sql) { this.sql = sql; return this; }

        public Builder sysrec00DatasetName(String sysrec00DatasetName) { this.sysrec00DatasetName = sysrec00DatasetName; return this; }
        public Builder syspunchDatasetName(String syspunchDatasetName) { this.syspunchDatasetName = syspunchDatasetName; return this; }
        public Builder spaceUnit(String spaceUnit) { this.spaceUnit = spaceUnit; return this; }
        public Builder primarySpace(int primarySpace) { this.primarySpace = primarySpace; return this; }
        public Builder secondarySpace(int secondarySpace) { this.secondarySpace = secondarySpace; return this; }
        public Builder deviceUnit(String deviceUnit) { this.deviceUnit = deviceUnit; return this; }
        public Builder jobName(String jobName) { this.jobName = jobName; return this; }
        public Builder jobClass(String jobClass) { this.jobClass = jobClass; return this; }
        public Builder msgClass(String msgClass) { this.msgClass = msgClass; return this; }
        public Builder accountingInfo(String accountingInfo) { this.accountingInfo = accountingInfo; return this; }
        public Builder programmerName(String programmerName) { this.programmerName = programmerName; return this; }
        public Builder notify(String notify) { this.notify = notify; return this; }
        public Builder dsnLoadLib(String dsnLoadLib) { this.dsnLoadLib = dsnLoadLib; return this; }
        public Builder dsnExitLib(String dsnExitLib) { this.dsnExitLib = dsnExitLib; return this; }

        public UnloadRequest build() {
            // All validation runs here; on the first bad field an exception is thrown and no
            // request is created.
            return new UnloadRequest(this);
        }
    }
}
