/*
 * Checks ZoweDatasetService against a ZosmfStandIn server. It covers text and binary round trips
 * for sequential datasets and members, listing by level and by member, error messages that carry
 * the HTTP status and the z/OSMF body, and recovery from a revoked session. One server and one
 * profile are shared by every test, so each test uses its own dataset names to keep its data
 * apart. The server's TokenCache entry is shared as well.
 */
package com.ixterio.mainframe.datasets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.StandInSupport;
import com.ixterio.mainframe.connection.TlsContextFactory;
import com.ixterio.mainframe.connection.TokenCache;
import com.ixterio.mainframe.connection.ZosConnectionConfig;
import com.ixterio.mainframe.connection.ZosConnectionProvider;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zosmf.ZosmfStandIn;

class ZoweDatasetServiceTest {

    private static ZosmfStandIn standIn;
    private static ZosConnectionConfig config;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandInSupport.start(true);
        config = StandInSupport.config(standIn);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void writesAndReadsSequentialDatasetsAndMembersAsText() {
        // The extra 1047L constructor argument must not change the text that is read back.
        DatasetService datasets = new ZoweDatasetService(config, 1047L);
        datasets.writeSequential("IBMUSER.TEXT.DATA", "LINE 1\nLINE 2\n");
        assertEquals("LINE 1\nLINE 2\n", datasets.readSequential("IBMUSER.TEXT.DATA"));

        datasets.writeMember("IBMUSER.TEXT.PDS", "MEMBER1", "MEMBER TEXT");
        assertEquals("MEMBER TEXT", datasets.readMember("IBMUSER.TEXT.PDS", "MEMBER1"));
    }

    @Test
    void readsBinaryByteForByte() {
        DatasetService datasets = new ZoweDatasetService(config);
        // The 0x7f byte and the trailing newline must come back as raw bytes, with no translation
        // or stripping.
        datasets.writeSequential("IBMUSER.BIN.DATA", "AB\u007f\n");
        datasets.writeMember("IBMUSER.BIN.PDS", "M", "XY");
        assertArrayEquals(new byte[]{'A', 'B', 0x7f, '\n'}, datasets.readSequentialBinary("IBMUSER.BIN.DATA"));
        assertArrayEquals(new byte[]{'X', 'Y'}, datasets.readMemberBinary("IBMUSER.BIN.PDS", "M"));
    }

    @Test
    void listsDatasetsByLevelAndMembers() {
        DatasetService datasets = new ZoweDatasetService(config);
        // LISTHLQ.SEQ.DEEP sits two levels below the qualifier. The single-star pattern therefore
        // leaves it out, while the double-star pattern counts all three datasets.
        datasets.writeSequential("LISTHLQ.SEQ", "a");
        datasets.writeSequential("LISTHLQ.SEQ.DEEP", "b");
        datasets.writeMember("LISTHLQ.PDS", "BETA", "b");
        datasets.writeMember("LISTHLQ.PDS", "ALPHA", "a");

        // Expects one map per dataset, sorted by name, with keys in the fixed order that the next
        // assertion checks.
        List<Map<String, String>> rows = datasets.listDatasets("LISTHLQ.*");
        assertEquals(List.of(
                Map.of("dsname", "LISTHLQ.PDS", "dsorg", "PO", "volser", "STAND1", "recfm", "FB", "lrecl", "80", "dsntp", "PDS"),
                Map.of("dsname", "LISTHLQ.SEQ", "dsorg", "PS", "volser", "STAND1", "recfm", "FB", "lrecl", "80", "dsntp", "BASIC")),
                rows);
        assertEquals(List.of("dsname", "dsorg", "volser", "recfm", "lrecl", "dsntp"), List.copyOf(rows.get(0).keySet()));
        assertEquals(3, datasets.listDatasets("LISTHLQ.**").size());

        // Members are listed by name, so ALPHA comes before BETA even though they were written in
        // the opposite order.
        assertEquals(List.of(Map.of("member", "ALPHA"), Map.of("member", "BETA")), datasets.listMembers("LISTHLQ.PDS"));
    }

    @Test
    void failuresCarryTheHttpStatusAndZosmfBody() {
        DatasetService datasets = new ZoweDatasetService(config);
        // The message starts with the operation, the dataset name and the HTTP status, and later
        // includes the JSON body from z/OSMF.
        String message = assertThrows(MainframeException.class, () -> datasets.readSequential("IBMUSER.NO.SUCH")).getMessage();
        assertTrue(message.startsWith("Failed to read dataset 'IBMUSER.NO.SUCH' [HTTP 404"), message);
        assertTrue(message.contains("z/OSMF: {") && message.contains("Data set not found: IBMUSER.NO.SUCH"), message);

        String members = assertThrows(MainframeException.class, () -> datasets.listMembers("IBMUSER.NO.PDS")).getMessage();
        assertTrue(members.contains("[HTTP 404"), members);
    }

    @Test
    void logsInAgainOnceWhenTheSessionIsRevoked() throws Exception {
        // healing is built from the profile and can log in again. fixed wraps a single connection
        // created up front, so it keeps whatever token it started with.
        DatasetService healing = new ZoweDatasetService(config);
        DatasetService fixed = new ZoweDatasetService(ZosConnectionProvider.create(config));
        healing.writeSequential("IBMUSER.HEAL", "before");
        TokenCache.Token revoked = TokenCache.getInstance().getToken("localhost", standIn.getPort(), StandInSupport.USER);
        // Revokes the session on the server while the cache still holds the old token value.
        logout(revoked);

        // The read succeeds after one new login, and the cache then holds a different token.
        assertEquals("before", healing.readSequential("IBMUSER.HEAL"));
        String current = TokenCache.getInstance().getToken("localhost", standIn.getPort(), StandInSupport.USER).getValue();
        assertTrue(!current.equals(revoked.getValue()));

        // A service bound to a fixed connection cannot renew its token, so the revoked token
        // yields HTTP 401.
        String message = assertThrows(MainframeException.class, () -> fixed.readSequential("IBMUSER.HEAL")).getMessage();
        assertTrue(message.contains("[HTTP 401"), message);
    }

    /** Logs a token out as a z/OSMF client does: DELETE on the authentication service. */
    private static void logout(TokenCache.Token token) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(
                "https://localhost:" + standIn.getPort() + "/zosmf/services/authenticate").openConnection();
        // Uses the profile's truststore so that the server certificate is accepted.
        conn.setSSLSocketFactory(TlsContextFactory.create(config).getSocketFactory());
        conn.setRequestMethod("DELETE");
        conn.setRequestProperty("Cookie", token.getName() + "=" + token.getValue());
        // z/OSMF expects this header on state-changing requests. A 204 confirms that the token was
        // logged out.
        conn.setRequestProperty("X-CSRF-ZOSMF-HEADER", "true");
        assertEquals(204, conn.getResponseCode());
        conn.disconnect();
    }
}
