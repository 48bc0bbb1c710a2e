/*
 * Keeps sequential datasets and partitioned-dataset members in two concurrent maps, keyed by names
 * that normalize trims and upper-cases on every read, write and listing call. Writes store the
 * text as given, reads look it up again and throw MainframeException when it is absent, and the
 * binary reads re-encode that text as bytes. listDatasets merges both key sets, filters them with
 * a regex built from a dslevel pattern and reports each name as PO or PS, while listMembers lists
 * one PDS. A PDS exists here only once its first member has been written, so readMember and
 * listMembers fail on any PDS that has no written member yet.
 */
package com.ixterio.mainframe.mock;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.datasets.DatasetService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * In-memory {@link DatasetService} for tests and offline development. Seed it
 * with fixture content, then use it wherever the real service would be used;
 * nothing reaches a host.
 */
public class MockDatasetService implements DatasetService {

    /**
     * Normalized sequential name to content; the same name may also be a key in partitioned, since
     * the two maps are independent.
     */
    private final Map<String, String> sequential = new ConcurrentHashMap<>();

    /** pdsName -> (member -> content) */
    private final Map<String, Map<String, String>> partitioned = new ConcurrentHashMap<>();

    @Override
    public String readSequential(String datasetName) {
        String content = sequential.get(normalize(datasetName));
        if (content == null) {
            throw new MainframeException("Sequential dataset not found: " + datasetName);
        }
        return content;
    }

    @Override
    public void writeSequential(String datasetName, String content) {
        // ConcurrentHashMap rejects null values, so a null content fails with NullPointerException
        // instead of being stored; writing the same name again replaces the earlier content.
        sequential.put(normalize(datasetName), content);
    }

    @Override
    public String readMember(String pdsName, String memberName) {
        Map<String, String> members = partitioned.get(normalize(pdsName));
        // The member name is normalized too, so "mem1" finds "MEM1"; a missing PDS and a missing
        // member both end in the same not-found error below.
        String content = (members == null) ? null : members.get(normalize(memberName));
        if (content == null) {
            throw new MainframeException(
                    "PDS member not found: " + pdsName + "(" + memberName + ")");
        }
        return content;
    }

    @Override
    public void writeMember(String pdsName, String memberName, String content) {
        // computeIfAbsent creates the member map atomically on the first write, so concurrent
        // first writes to one PDS share a single map.
        partitioned
                .computeIfAbsent(normalize(pdsName), k -> new ConcurrentHashMap<>())
                .put(normalize(memberName), content);
    }

    @Override
    public List<Map<String, String>> listDatasets(String level) {
        Pattern pattern = dslevelToPattern(normalize(level));
        // TreeSet gives a deterministic, alphabetical listing.
        TreeSet<String> names = new TreeSet<>(sequential.keySet());
        // A name held in both maps appears once in the set and is reported as PO below.
        names.addAll(partitioned.keySet());
        List<Map<String, String>> rows = new ArrayList<>();
        for (String name : names) {
            // Example: level "TEST.*" matches "TEST.DATA" but not "TEST.DATA.OLD", while "TEST.**"
            // matches both; when nothing matches, the result is an empty list rather than an
            // error.
            if (!pattern.matcher(name).matches()) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put("dsname", name);
            row.put("dsorg", partitioned.containsKey(name) ? "PO" : "PS");
            // The mock has no catalog to source these attributes from, so they
            // are empty rather than fabricated.
            row.put("volser", "");
            row.put("recfm", "");
            row.put("lrecl", "");
            row.put("dsntp", "");
            rows.add(row);
        }
        return rows;
    }

    @Override
    public List<Map<String, String>> listMembers(String pdsName) {
        Map<String, String> members = partitioned.get(normalize(pdsName));
        if (members == null) {
            throw new MainframeException("PDS not found: " + pdsName);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        // TreeMap gives a deterministic, alphabetical listing.
        for (String name : new TreeMap<>(members).keySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("member", name);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Translates a {@code dslevel} filter pattern into a regex: {@code *}
     * matches any run of characters within a single qualifier (no dots) and
     * {@code **} matches across qualifiers.
     */
    private static Pattern dslevelToPattern(String level) {
        // The -1 limit keeps empty trailing parts, so a level of "A." yields a final empty
        // qualifier that matches only an empty string after the dot.
        String[] parts = level.split("\\.", -1);
        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append("\\.");
            }
            String part = parts[i];
            // A '*' inside a part such as "AB*" matches any run of characters within that
            // qualifier, as a whole-qualifier "*" does; the rest of the part is quoted.
            if (part.equals("**")) {
                // ".*" can span dots and can also be empty, but the dot appended before it is
                // still required, so "HLQ.**" matches "HLQ.X.Y" and not "HLQ" on its own.
                regex.append(".*");
            } else if (part.equals("*")) {
                regex.append("[^.]*");
            } else {
                regex.append(Pattern.quote(part).replace("*", "\\E[^.]*\\Q"));
            }
        }
        return Pattern.compile(regex.append("$").toString());
    }

    @Override
    public byte[] readSequentialBinary(String datasetName) {
        // ISO-8859-1 maps each char from U+0000 to U+00FF to one byte of the same value, so seeded
        // text comes back byte for byte; chars above U+00FF become '?'.
        return readSequential(datasetName).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public byte[] readMemberBinary(String pdsName, String memberName) {
        return readMember(pdsName, memberName).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Convenience seeding helper; returns this for fluent test setup. */
    public MockDatasetService seedSequential(String datasetName, String content) {
        writeSequential(datasetName, content);
        return this;
    }

    /** Convenience seeding helper; returns this for fluent test setup. */
    public MockDatasetService seedMember(String pdsName, String memberName, String content) {
        writeMember(pdsName, memberName, content);
        return this;
    }

    private static String normalize(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("dataset/member name must not be null or blank");
        }
        // Example: " my.data " becomes "MY.DATA"; blank names are rejected before any map access,
        // so no lookup ever uses an empty key, and toUpperCase follows the default locale.
        return name.trim().toUpperCase();
    }
}
