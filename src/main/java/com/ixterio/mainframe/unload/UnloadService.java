package com.ixterio.mainframe.unload;

/**
 * Runs a DB2 unload described by an {@link UnloadRequest}.
 */
public interface UnloadService {

    /**
     * Generates and runs the unload job and reads the unloaded data back.
     *
     * @return the job, its JCL, the dataset names and the data ({@code null} when the job did not
     *         end cleanly)
     */
    UnloadResult unload(UnloadRequest request);
}
