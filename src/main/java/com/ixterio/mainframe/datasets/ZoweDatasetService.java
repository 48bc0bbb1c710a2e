/*
 * Implements dataset reads, writes and listings by turning each request into a target string,
 * either a plain dataset name or PDS(MEMBER), and handing it to one of three SDK objects held in
 * fields. Every SDK call runs through withSessionRetry, which may replace those three objects via
 * bind after a 401. The lambdas read the fields when invoked, so a retry goes through the new
 * objects. Text reads decode the downloaded bytes with textCharset, binary reads return them as
 * they are, and listings flatten SDK model objects into ordered string maps. Each failure leaves
 * as MainframeException with a suffix built by zosmfDetail.
 */
package com.ixterio.mainframe.datasets;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.connection.ZosConnectionConfig;
import com.ixterio.mainframe.connection.ZosConnectionProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zowe.client.sdk.core.ZosConnection;
import zowe.client.sdk.rest.Response;
import zowe.client.sdk.rest.exception.ZosmfRequestException;
import zowe.client.sdk.zosfiles.dsn.input.DsnDownloadInputData;
import zowe.client.sdk.zosfiles.dsn.input.DsnListInputData;
import zowe.client.sdk.zosfiles.dsn.methods.DsnGet;
import zowe.client.sdk.zosfiles.dsn.methods.DsnList;
import zowe.client.sdk.zosfiles.dsn.methods.DsnWrite;
import zowe.client.sdk.zosfiles.dsn.model.Dataset;
import zowe.client.sdk.zosfiles.dsn.model.Member;
import zowe.client.sdk.zosfiles.dsn.types.AttributeType;

/**
 * {@link DatasetService} backed by the Zowe Client SDK for Java
 * ({@code zowe.client.sdk.*} — {@link DsnGet}, {@link DsnWrite}, {@link DsnList}).
 *
 * <p><b>Session-expiry self-heal:</b> reads, writes, and listings are wrapped in
 * {@link #withSessionRetry}, which on HTTP 401 invalidates the cached z/OSMF token,
 * performs a fresh login, rebinds the SDK service objects, and retries once. This only
 * applies when the service was built from a {@link ZosConnectionConfig}. Error details
 * are built by {@link #zosmfDetail}, which surfaces only the z/OSMF response
 * status/text and never the request headers.
 *
 * <p><b>Encoding:</b>
 * <ul>
 *   <li>{@code hostCcsid} present &rarr; the download request carries that encoding
 *       ({@code DsnDownloadInputData.encoding(Long)}).</li>
 *   <li>{@code hostCcsid} absent &rarr; no encoding is requested.</li>
 * </ul>
 * In both cases the returned bytes are decoded with {@code textCharset}
 * (default {@code ISO_8859_1}).
 */
public class ZoweDatasetService implements DatasetService {

    private static final Logger log = LoggerFactory.getLogger(ZoweDatasetService.class);

    /** Default decode charset. ISO-8859-1 round-trips every byte. */
    public static final Charset DEFAULT_TEXT_CHARSET = StandardCharsets.ISO_8859_1;

    /**
     * These three are not final because bind replaces them together after a session refresh; bind
     * always builds all three from one connection, so they stay paired.
     */
    private DsnGet dsnGet;
    private DsnWrite dsnWrite;
    private DsnList dsnList;
    /**
     * Null when the instance was built from a ZosConnection; withSessionRetry then rethrows a 401
     * instead of logging in again, since there is nothing to log in with.
     */
    private final ZosConnectionConfig config;
    /**
     * Null means text reads send no encoding; binary reads never use this value.
     */
    private final Long hostCcsid;
    /**
     * Never null, because the private constructor substitutes the default.
     */
    private final Charset textCharset;

    /**
     * Creates a service from a config, letting {@link ZosConnectionProvider} reuse
     * a cached token or perform a fresh login. No host CCSID is set.
     */
    public ZoweDatasetService(ZosConnectionConfig config) {
        // The null CCSID goes to the config-plus-CCSID constructor, which also picks the default
        // charset.
        this(config, null);
    }

    /** Creates a service from a pre-authenticated connection (no host CCSID, default decode charset). */
    public ZoweDatasetService(ZosConnection connection) {
        this(connection, null, DEFAULT_TEXT_CHARSET);
    }

    /**
     * Creates a service from a config with an explicit host CCSID, using the default decode charset.
     * When {@code hostCcsid} is non-null, reads pass it to the SDK as the download encoding.
     */
    public ZoweDatasetService(ZosConnectionConfig config, Long hostCcsid) {
        // ZosConnectionProvider.create runs during construction, so connection setup happens
        // before the first request; the config is also kept for later re-logins.
        this(config, ZosConnectionProvider.create(config), hostCcsid, DEFAULT_TEXT_CHARSET);
    }

    /**
     * Creates a service from a pre-authenticated connection with an explicit host CCSID and decode charset.
     */
    public ZoweDatasetService(ZosConnection connection, Long hostCcsid, Charset textCharset) {
        // A null config turns off the 401 re-login path for this instance.
        this(null, connection, hostCcsid, textCharset);
    }

    private ZoweDatasetService(ZosConnectionConfig config, ZosConnection connection,
                               Long hostCcsid, Charset textCharset) {
        this.config = config;
        this.hostCcsid = hostCcsid;
        // A null charset falls back to ISO-8859-1 here, so callers may pass null safely to the
        // public constructor.
        this.textCharset = textCharset == null ? DEFAULT_TEXT_CHARSET : textCharset;
        bind(connection);
    }

    /** Binds (or rebinds after a session-expiry refresh) the SDK service objects to a connection. */
    private void bind(ZosConnection connection) {
        this.dsnGet = new DsnGet(connection);
        this.dsnWrite = new DsnWrite(connection);
        this.dsnList = new DsnList(connection);
    }

    /**
     * Runs {@code call}; on HTTP 401 (z/OSMF session expired/revoked) invalidates
     * the cached token, re-creates the connection, rebinds the SDK services, and
     * retries once. Only effective when constructed from a {@link ZosConnectionConfig}.
     */
    private <T> T withSessionRetry(ZosmfCall<T> call) throws Exception {
        try {
            return call.call();
        } catch (Exception e) {
            // Any failure other than a 401, or any failure when there is no config, propagates
            // unchanged; for example a 404 makes httpStatus return 404 and the exception is
            // rethrown.
            if (config == null || httpStatus(e) != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw e;
            }
            log.info("z/OSMF returned HTTP 401 - session expired or revoked; logging in again");
            // Invalidating first makes the following create log in again rather than reuse the
            // token that just drew the 401.
            ZosConnectionProvider.invalidateToken(config);
            // Rebinding replaces the fields that the callers' lambdas dereference when invoked, so
            // the retry below reaches the new connection.
            bind(ZosConnectionProvider.create(config));
            // There is exactly one retry: a failure here, including a second 401, is not caught
            // and goes to the caller's catch block.
            return call.call();
        }
    }

    /** Unwraps the cause chain and returns the z/OSMF HTTP status, or -1 if unavailable. */
    private static int httpStatus(Throwable e) {
        // Walking the cause chain finds a ZosmfRequestException even when other exceptions wrap
        // it; the first one found decides the result.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ZosmfRequestException) {
                Response resp = ((ZosmfRequestException) t).getResponse();
                // A missing response and a response without a status code both give -1, which
                // never matches 401.
                return resp == null ? -1 : resp.getStatusCode().orElse(-1);
            }
        }
        return -1;
    }

    // ===================== DatasetService =====================

    @Override
    public String readSequential(String datasetName) {
        return read(datasetName);
    }

    @Override
    public void writeSequential(String datasetName, String content) {
        write(datasetName, content);
    }

    @Override
    public String readMember(String pdsName, String memberName) {
        // For pdsName A.B and member M the target is A.B(M); neither part is checked or uppercased
        // here.
        return read(memberTarget(pdsName, memberName));
    }

    @Override
    public void writeMember(String pdsName, String memberName, String content) {
        write(memberTarget(pdsName, memberName), content);
    }

    @Override
    public byte[] readSequentialBinary(String datasetName) {
        return readBinary(datasetName);
    }

    @Override
    public byte[] readMemberBinary(String pdsName, String memberName) {
        return readBinary(memberTarget(pdsName, memberName));
    }

    @Override
    public List<Map<String, String>> listDatasets(String level) {
        log.debug("Listing datasets at level {}", level);
        try {
            // Request the base attributes so dsorg, volser, recfm and lrecl are filled in.
            DsnListInputData params = new DsnListInputData.Builder()
                    .attribute(AttributeType.BASE)
                    .maxLength("0") // no limit on the number of returned entries
                    .build();
            // Only the SDK call is inside withSessionRetry; building the rows afterwards is local
            // work and is not retried.
            List<Dataset> datasets = withSessionRetry(() -> dsnList.getDatasets(level, params));
            List<Map<String, String>> rows = new ArrayList<>(datasets.size());
            for (Dataset ds : datasets) {
                // Entries with no name are dropped, so the result can be shorter than the SDK
                // list.
                if (ds.getDsname() == null) {
                    continue;
                }
                // LinkedHashMap keeps insertion order, so iterating a row yields dsname, dsorg,
                // volser, recfm, lrecl, dsntp in that order.
                Map<String, String> row = new LinkedHashMap<>();
                row.put("dsname", ds.getDsname());
                // Missing attributes become empty strings, so every row always carries all six
                // keys with non-null values.
                row.put("dsorg", nullToEmpty(ds.getDsorg()));
                row.put("volser", nullToEmpty(ds.getVol()));
                row.put("recfm", nullToEmpty(ds.getRecfm()));
                row.put("lrecl", nullToEmpty(ds.getLrectl()));
                row.put("dsntp", nullToEmpty(ds.getDsntp()));
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            // The message ends with the zosmfDetail suffix, for example " [HTTP 404 Not Found]"
            // when z/OSMF answered, or ": " plus the exception message otherwise.
            throw new MainframeException("Failed to list datasets at level '" + level + "'" + zosmfDetail(e), e);
        }
    }

    @Override
    public List<Map<String, String>> listMembers(String pdsName) {
        log.debug("Listing members of PDS {}", pdsName);
        try {
            // An empty builder sends no attribute or limit options; only each Member's name is
            // copied out.
            List<Member> members = withSessionRetry(() ->
                    dsnList.getMembers(pdsName, new DsnListInputData.Builder().build()));
            List<Map<String, String>> rows = new ArrayList<>(members.size());
            for (Member member : members) {
                String name = member.getMember();
                // Nameless members are skipped, as in listDatasets.
                if (name == null) {
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                row.put("member", name);
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            throw new MainframeException("Failed to list members of PDS '" + pdsName + "'" + zosmfDetail(e), e);
        }
    }

    // ===================== Internals =====================

    private String read(String target) {
        log.debug("Reading dataset {} (ccsid={}, charset={})", target, hostCcsid, textCharset);
        DsnDownloadInputData.Builder params = new DsnDownloadInputData.Builder();
        // Without a CCSID the request carries no encoding, but the bytes are still decoded with
        // textCharset below.
        if (hostCcsid != null) {
            params.encoding(hostCcsid);
        }
        DsnDownloadInputData input = params.build();

        // try-with-resources closes the stream even if reading or decoding fails; after a 401
        // retry the stream comes from the second call.
        try (InputStream in = withSessionRetry(() -> dsnGet.get(target, input))) {
            // With the default ISO-8859-1 each byte maps to exactly one char, so 80 bytes give an
            // 80-char string and no byte is replaced.
            return new String(in.readAllBytes(), textCharset);
        } catch (Exception e) {
            // This catch also covers IOException from readAllBytes, so stream failures also carry
            // the target name.
            throw new MainframeException("Failed to read dataset '" + target + "'" + zosmfDetail(e), e);
        }
    }

    private byte[] readBinary(String target) {
        log.debug("Reading dataset {} in binary mode", target);
        // Binary mode is set and hostCcsid is never applied, so the bytes come back unchanged and
        // textCharset plays no part.
        DsnDownloadInputData params = new DsnDownloadInputData.Builder()
                .binary(true)
                .build();

        try (InputStream in = withSessionRetry(() -> dsnGet.get(target, params))) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new MainframeException("Failed to read dataset '" + target + "' in binary mode" + zosmfDetail(e), e);
        }
    }

    private void write(String target, String content) {
        log.debug("Writing {} bytes to dataset {}", content.length(), target);
        try {
            // The write result is not needed; the lambda returns null only to fit ZosmfCall<T>.
            withSessionRetry(() -> {
                // content is passed as a String; this class applies neither hostCcsid nor
                // textCharset on the write path, unlike read.
                dsnWrite.write(target, content);
                return null;
            });
        } catch (Exception e) {
            throw new MainframeException("Failed to write dataset '" + target + "'" + zosmfDetail(e), e);
        }
    }

    /** Builds a {@code PDS(MEMBER)} target. */
    private static String memberTarget(String pdsName, String memberName) {
        // Plain concatenation: pdsName A.B and memberName X give A.B(X).
        return pdsName + "(" + memberName + ")";
    }

    /**
     * Used only for listing attributes, so row values are never null.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns a short detail string for an exception. When the z/OSMF REST call failed it
     * surfaces the response status and response phrase, which are what actually identify
     * the error server-side; otherwise it falls back to the exception message.
     *
     * <p>Credentials: the request headers are deliberately never surfaced. Only the
     * status and the response body are read.
     */
    private static String zosmfDetail(Throwable e) {
        // Only the first ZosmfRequestException in the chain is examined, because every path out of
        // the loop body after it breaks or returns.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (!(t instanceof ZosmfRequestException)) {
                continue;
            }
            Response resp = ((ZosmfRequestException) t).getResponse();
            if (resp == null) {
                // With no response there is nothing to report, so the exception-message fallback
                // below is used.
                break;
            }
            StringBuilder sb = new StringBuilder();
            int code = resp.getStatusCode().orElse(-1);
            String statusText = resp.getStatusText().orElse("");
            // The bracket appears when there is at least a code or a status text; code 500 with
            // empty text gives " [HTTP 500]", and code -1 with text Unauthorized gives " [HTTP ?
            // Unauthorized]".
            if (code != -1 || !statusText.isEmpty()) {
                sb.append(" [HTTP ").append(code != -1 ? Integer.toString(code) : "?");
                if (!statusText.isEmpty()) {
                    sb.append(' ').append(statusText);
                }
                sb.append(']');
            }
            // returns "" rather than throwing if the body is absent
            String body = resp.getResponsePhrase().map(p -> p instanceof byte[] ? new String((byte[]) p, StandardCharsets.UTF_8) : String.valueOf(p)).orElse("").trim();
            // The body is trimmed first, so a body of only whitespace adds nothing.
            if (!body.isEmpty()) {
                sb.append(" z/OSMF: ").append(body);
            }
            // If neither status nor body produced text, the loop breaks and the message fallback
            // is used.
            if (sb.length() > 0) {
                return sb.toString();
            }
            break;
        }
        // This reads the top-level exception's message, not the ZosmfRequestException's; a null or
        // empty message gives an empty suffix, while "timeout" gives ": timeout".
        String msg = e.getMessage();
        return (msg == null || msg.isEmpty()) ? "" : ": " + msg;
    }

    /** An SDK call, retried once on session expiry. */
    @FunctionalInterface
    private interface ZosmfCall<T> {
        /**
         * Declared to throw Exception so that SDK calls with checked exceptions fit as lambdas;
         * withSessionRetry rethrows them unchanged.
         */
        T call() throws Exception;
    }
}
