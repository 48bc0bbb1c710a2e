/*
 * Exercises ZosConnectionProvider against two ZosmfStandIn servers that are started once for the
 * whole class: one offers the authentication service and the other does not. The tests cover token
 * login and reuse through the shared TokenCache, fallback to basic authentication, rejection of a
 * bad password or port, the wording of certificate and TLS errors, and the mode that accepts any
 * certificate. TokenCache keys tokens by host, port and user, so each server's entries stay apart,
 * but tests that use standIn also share its cached token.
 */
package com.ixterio.mainframe.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixterio.mainframe.MainframeException;
import com.ixterio.mainframe.StandInSupport;
import com.ixterio.mainframe.datasets.ZoweDatasetService;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zowe.client.sdk.core.AuthType;
import zowe.client.sdk.core.ZosConnection;
import zosmf.ZosmfStandIn;

class ZosConnectionProviderTest {

    private static ZosmfStandIn standIn;
    /**
     * Started with the authentication service disabled, so no login against it can issue a token.
     */
    private static ZosmfStandIn noAuthService;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandInSupport.start(true);
        noAuthService = StandInSupport.start(false);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
        noAuthService.stop();
    }

    @Test
    void logsInOnceAndReusesTheCachedTokenUntilInvalidated() {
        ZosConnectionConfig config = StandInSupport.config(standIn);
        ZosConnection first = ZosConnectionProvider.create(config);
        assertEquals(AuthType.TOKEN, first.getAuthType());
        assertEquals(ZoweAuthService.JWT_COOKIE, first.getToken().getName());
        // The cache entry for localhost, this server's port and the user must hold the same value
        // that the connection carries.
        TokenCache.Token cached = TokenCache.getInstance().getToken("localhost", standIn.getPort(), StandInSupport.USER);
        assertEquals(cached.getValue(), first.getToken().getValue());

        // A second create returns the cached value instead of logging in again.
        assertEquals(cached.getValue(), ZosConnectionProvider.create(config).getToken().getValue());

        // Invalidation removes the entry, so the next create logs in and receives a different
        // value.
        ZosConnectionProvider.invalidateToken(config);
        assertNull(TokenCache.getInstance().getToken("localhost", standIn.getPort(), StandInSupport.USER));
        String fresh = ZosConnectionProvider.create(config).getToken().getValue();
        assertTrue(!fresh.equals(cached.getValue()));
    }

    @Test
    void fallsBackToBasicWithoutAuthServiceOrWithBasePath() {
        ZosConnectionConfig config = StandInSupport.config(noAuthService);
        assertEquals(AuthType.BASIC, ZosConnectionProvider.create(config).getAuthType());
        assertEquals(AuthType.BASIC, ZosConnectionProvider.create(config).getAuthType());
        // The basic-auth fallback leaves no cache entry for this server.
        assertNull(TokenCache.getInstance().getToken("localhost", noAuthService.getPort(), StandInSupport.USER));

        ZosConnectionConfig based = StandInSupport.config(standIn);
        // A base path forces basic authentication even though standIn offers the token service.
        // The dataset round trip then proves that requests under the prefix still reach the
        // server.
        based.setBasePath("/gateway/ibmzosmf");
        ZosConnection connection = ZosConnectionProvider.create(based);
        assertEquals(AuthType.BASIC, connection.getAuthType());
        assertEquals("/gateway/ibmzosmf", connection.getBasePath().orElseThrow());
        ZoweDatasetService datasets = new ZoweDatasetService(connection);
        datasets.writeSequential("IBMUSER.BASEPATH", "via base path");
        assertEquals("via base path", datasets.readSequential("IBMUSER.BASEPATH"));
    }

    @Test
    void rejectsWrongPasswordAndNonNumericPort() {
        ZosConnectionConfig config = StandInSupport.config(standIn);
        config.setPassword("WRONG");
        // Without this, a token cached by another test on the same server would be reused, and the
        // wrong password would never be sent.
        ZosConnectionProvider.invalidateToken(config);
        String message = assertThrows(MainframeException.class, () -> ZosConnectionProvider.create(config)).getMessage();
        assertTrue(message.contains("HTTP 401"), message);

        config.setPort("44x");
        // A non-numeric port fails with IllegalArgumentException, not MainframeException.
        assertThrows(IllegalArgumentException.class, () -> ZosConnectionProvider.create(config));
    }

    @Test
    void namesTheCauseOfACertificateFailure() throws Exception {
        ZosConnectionConfig jvmDefault = StandInSupport.config(standIn);
        // With no path set, the JVM default truststore is used. It does not trust the server's
        // certificate, so the chain check fails.
        jvmDefault.setTrustStorePath(null);
        String untrusted = assertThrows(MainframeException.class, () -> ZosConnectionProvider.create(jvmDefault)).getMessage();
        assertTrue(untrusted.contains("the JVM default truststore"), untrusted);
        assertTrue(untrusted.contains("does not chain to a trusted root"), untrusted);

        ZosConnectionConfig byAddress = StandInSupport.config(standIn);
        byAddress.setHost("127.0.0.1");
        String wrongHost = assertThrows(MainframeException.class, () -> ZosConnectionProvider.create(byAddress)).getMessage();
        assertTrue(wrongHost.contains("does not match the host name '127.0.0.1'"), wrongHost);

        ZosConnectionConfig windows = StandInSupport.config(standIn);
        // The padding is kept on purpose to show the type is still recognised. Because the
        // assertion expects the Windows-only error, this test assumes it does not run on Windows.
        windows.setTrustStoreType(" windows-root ");
        String notWindows = assertThrows(MainframeException.class, () -> ZosConnectionProvider.create(windows)).getMessage();
        assertTrue(notWindows.contains("only available on Windows"), notWindows);

        // A plain socket on the loopback interface answers with a bare HTTP 400. The TLS handshake
        // therefore receives non-TLS bytes, and create must report that the port does not speak
        // TLS.
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket s = plain.accept(); OutputStream out = s.getOutputStream()) {
                    out.write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Blocks until the client sends data or closes, which keeps the socket open
                    // while the client reads the reply.
                    s.getInputStream().read();
                } catch (Exception ignored) {
                    // the client has closed
                }
            });
            answer.start();
            ZosConnectionConfig plainPort = StandInSupport.config(standIn);
            plainPort.setPort(String.valueOf(plain.getLocalPort()));
            String notTls = assertThrows(MainframeException.class, () -> ZosConnectionProvider.create(plainPort)).getMessage();
            assertTrue(notTls.contains("does not speak TLS"), notTls);
        }
    }

    @Test
    void acceptsAnyCertificateAndHostWhenNotRejecting() {
        ZosConnectionConfig config = StandInSupport.config(standIn);
        config.setHost("127.0.0.1");
        config.setTrustStorePath(null);
        config.setRejectUnauthorized(false);
        ZosConnection connection = ZosConnectionProvider.create(config);
        assertEquals(AuthType.TOKEN, connection.getAuthType());
        assertNotNull(connection.getToken());
    }
}
