package com.ixterio.mainframe.connection;

import com.ixterio.mainframe.MainframeException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import kong.unirest.core.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zowe.client.sdk.core.ZosConnection;
import zowe.client.sdk.core.ZosConnectionFactory;

/**
 * Builds SDK {@link ZosConnection}s, using a z/OSMF token when one is issued and Basic auth
 * otherwise.
 */
public final class ZosConnectionProvider {

    private static final Logger log = LoggerFactory.getLogger(ZosConnectionProvider.class);

    /** Timeout of the certificate-verification handshake. */
    private static final int TLS_VERIFY_TIMEOUT_MILLIS = 10_000;

    private static final ZoweAuthService authService = new ZoweAuthService();

    /** Servers found to have no authentication service - never asked twice. */
    private static final Set<String> noTokenService = ConcurrentHashMap.newKeySet();

    private ZosConnectionProvider() {
    }

    /**
     * Builds the best available connection for the profile. It verifies the TLS certificate
     * first (when rejection is enabled), so connection errors surface here rather than from
     * deep inside an SDK call. Token auth is skipped when a basePath is set.
     *
     * @return a token connection when z/OSMF issues one, otherwise a Basic-auth connection
     */
    public static ZosConnection create(ZosConnectionConfig config) {
        int port = parsePort(config.getPort());
        String host = config.getHost();

        if (config.isRejectUnauthorized()) {
            verifyServerCertificate(config, port);
        }

        boolean hasBasePath = config.getBasePath() != null && !config.getBasePath().trim().isEmpty();
        if (config.isTokenAuth() && !hasBasePath && !noTokenService.contains(serverKey(host, port))) {
            TokenCache.Token token = authService.authenticate(config, port);
            if (token != null) {
                log.debug("Creating token connection for {}:{} ({})", host, port, token.getName());
                return ZosConnectionFactory.createTokenConnection(host, port,
                        new Cookie(token.getName(), token.getValue()));
            }
            noTokenService.add(serverKey(host, port));
        }

        log.debug("Creating basic-auth connection for {}:{}", host, port);
        if (hasBasePath) {
            return ZosConnectionFactory.createBasicConnection(host, port, config.getUser(),
                    config.getPassword(), config.getBasePath());
        }
        return ZosConnectionFactory.createBasicConnection(host, port, config.getUser(),
                config.getPassword());
    }

    /** Drops any cached authentication token for the profile. */
    public static void invalidateToken(ZosConnectionConfig config) {
        authService.invalidate(config, parsePort(config.getPort()));
    }

    /** Performs a throwaway TLS handshake so certificate problems surface as clear errors. */
    private static void verifyServerCertificate(ZosConnectionConfig config, int port) {
        String host = config.getHost();
        try (SSLSocket socket = (SSLSocket) TlsContextFactory.create(config).getSocketFactory()
                .createSocket()) {
            socket.connect(new InetSocketAddress(host, port), TLS_VERIFY_TIMEOUT_MILLIS);
            socket.setSoTimeout(TLS_VERIFY_TIMEOUT_MILLIS);
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
            socket.startHandshake();
        } catch (SSLException e) {
            throw new MainframeException(tlsFailureMessage(config, port, e), e);
        } catch (IOException e) {
            throw new MainframeException("Could not reach " + host + ":" + port
                    + " to verify its TLS certificate: " + e.getMessage(), e);
        }
    }

    /** Turns a low-level SSL failure into a message naming the cause and the likely fix. */
    static String tlsFailureMessage(ZosConnectionConfig config, int port, SSLException e) {
        String host = config.getHost();
        String msg = String.valueOf(e.getMessage());
        String lower = msg.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder("TLS certificate verification failed for ")
                .append(host).append(':').append(port).append(" using ")
                .append(TlsContextFactory.describeTrustSource(config)).append(". ");
        if (lower.contains("subject alternative") || lower.contains("no name matching")
                || e instanceof SSLPeerUnverifiedException) {
            sb.append("The certificate does not match the host name '").append(host)
                    .append("' - connect with the fully qualified host name that appears in the certificate. ");
        } else if (lower.contains("pkix") || lower.contains("certification path")) {
            sb.append("The server certificate does not chain to a trusted root. "
                            + "Check that the issuing root CA is in the selected truststore; "
                            + "if the server does not send its intermediate CA, start Java with "
                            + "-Dcom.sun.security.enableAIAcaIssuers=true. ");
        } else if (lower.contains("unrecognized ssl message")) {
            sb.append("The port does not speak TLS - check the z/OSMF HTTPS port. ");
        }
        sb.append("Disable certificate validation only for test systems. Cause: ").append(msg);
        return sb.toString();
    }

    private static String serverKey(String host, int port) {
        return host.toLowerCase(Locale.ROOT) + ":" + port;
    }

    private static int parsePort(String port) {
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Connection port must be numeric, was: '" + port + "'", e);
        }
    }
}
