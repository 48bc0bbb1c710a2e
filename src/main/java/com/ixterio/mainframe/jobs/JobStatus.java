/*
 * Maps z/OSMF job status text onto four states and treats only OUTPUT as complete.
 */
package com.ixterio.mainframe.jobs;

/**
 * The lifecycle state of a z/OS job as reported by z/OSMF.
 */
public enum JobStatus {
    /** Accepted by the JES subsystem, waiting to run. */
    INPUT,
    /** Executing. */
    ACTIVE,
    /** Complete; output (including the completion code) is available. */
    OUTPUT,
    /** Status not (yet) known / not reported by z/OSMF. */
    UNKNOWN;

    /** Parses the status string z/OSMF returns ({@code INPUT}/{@code ACTIVE}/{@code OUTPUT}). */
    public static JobStatus fromZosmf(String raw) {
        if (raw == null) {
            return UNKNOWN;
        }
        // Trimming and uppercasing make " output " and "Output" both parse as OUTPUT; any other
        // text, including empty, becomes UNKNOWN.
        switch (raw.trim().toUpperCase()) {
            case "INPUT":
                return INPUT;
            case "ACTIVE":
                return ACTIVE;
            case "OUTPUT":
                return OUTPUT;
            default:
                return UNKNOWN;
        }
    }

    /** True once a job has finished and its output is retrievable. */
    public boolean isComplete() {
        // INPUT, ACTIVE and UNKNOWN all count as incomplete, so a poller keeps waiting on them.
        return this == OUTPUT;
    }
}
