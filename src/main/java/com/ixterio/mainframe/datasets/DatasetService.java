package com.ixterio.mainframe.datasets;

import java.util.List;
import java.util.Map;

/**
 * Read/write access to classic (non-Unix) MVS datasets on z/OSMF: sequential
 * datasets, PDS/PDSE members, and dataset listings.
 *
 * <p>Text content is exchanged as {@link String}; binary datasets use the
 * {@code byte[]} variants.
 */
public interface DatasetService {

    /** Reads a sequential dataset and returns its content as text. */
    String readSequential(String datasetName);

    /** Writes the given text content to a sequential dataset. */
    void writeSequential(String datasetName, String content);

    /** Reads a single member of a partitioned dataset and returns its content as text. */
    String readMember(String pdsName, String memberName);

    /** Writes the given text content to a member of a partitioned dataset. */
    void writeMember(String pdsName, String memberName, String content);

    /**
     * Lists the datasets matching an HLQ-style pattern ({@code HLQ.*} or {@code HLQ.**}).
     *
     * @return one map per dataset with keys {@code dsname}, {@code dsorg}, {@code volser},
     *         {@code recfm}, {@code lrecl} and {@code dsntp}
     */
    List<Map<String, String>> listDatasets(String level);

    /**
     * Lists members of a partitioned dataset.
     *
     * @return one map per member with key {@code member}
     */
    List<Map<String, String>> listMembers(String pdsName);

    // ================= Binary datasets =================

    /**
     * Reads a sequential dataset in binary mode and returns its raw bytes.
     * No code-page conversion is applied — the dataset content is returned
     * byte-for-byte.
     */
    byte[] readSequentialBinary(String datasetName);

    /** Reads a member of a partitioned dataset in binary mode; see {@link #readSequentialBinary(String)}. */
    byte[] readMemberBinary(String pdsName, String memberName);
}
