/*
 * Gets a z/OSMF session token by posting the profile's Basic credentials to the authenticate
 * endpoint, with TLS set up by TlsContextFactory. authenticate checks the shared TokenCache first.
 * On a miss it calls fetchToken, which reads the Set-Cookie headers through tokenFromCookies and
 * stores any token it finds. A null result means the server has no login service or sent no
 * session cookie, so the caller should use Basic auth. Other failures throw MainframeException.
 * invalidate drops the cached entry for the same host, port and user key.
 */
package com.ixterio.mainframe.connection;

import com.ixterio.mainframe.MainframeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches z/OSMF authentication tokens and caches them via {@link TokenCache}.
 *
 * <p>Posts to /zosmf/services/authenticate. On success z/OSMF returns a token cookie (named
 * LtpaToken2 or jwtToken).</p>
 */
public final class ZoweAuthService {

    private static final Logger log = LoggerFactory.getLogger(ZoweAuthService.class);

    private static final String AUTH_ENDPOINT = "/zosmf/services/authenticate";
    /** JWT session cookie; preferred over the LTPA token when both are issued. */
    static final String JWT_COOKIE = "jwtToken";
    /** LTPA session cookie. */
    static final String LTPA_COOKIE = "LtpaToken2";

    /** Default lifetime for a token without any hint from the server. */
    private static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 3600L;

    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 30 seconds to read the login
     * response.
     */
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 30_000;

    /** Pulls the numeric {@code "exp"} claim out of a JWT payload. */
    private static final Pattern JWT_EXP = Pattern.compile("\"exp\"\\s*:\\s*(\\d+)");

    /**
     * This is the process-wide singleton, so every ZoweAuthService instance reads and writes the
     * same tokens.
     */
    private final TokenCache tokenCache;

    public ZoweAuthService() {
        this.tokenCache = TokenCache.getInstance();
    }

    /**
     * Returns a valid token, reusing a cached one if available.
     *
     * @return the token, or {@code null} if the server offers no authentication service
     *         (404/405/501) or issued no session cookie - basic auth should be used instead
     */
    public TokenCache.Token authenticate(ZosConnectionConfig config, int port) {
        String host = config.getHost();

        // getToken returns null for a missing or expired token, and also for one within five
        // minutes of expiry. Such a token is refreshed below, and put replaces the old entry.
        TokenCache.Token cached = tokenCache.getToken(host, port, config.getUser());
        if (cached != null) {
            log.debug("Using cached token for {}:{}", host, port);
            return cached;
        }

        log.debug("Requesting fresh token for {}:{}", host, port);
        TokenCache.Token token = fetchToken(config, port);
        // Only real tokens are cached, so a server without a token service is asked again on each
        // call unless the caller remembers it.
        if (token != null) {
            tokenCache.put(host, port, config.getUser(), token);
        }
        return token;
    }

    public void invalidate(ZosConnectionConfig config, int port) {
        tokenCache.remove(config.getHost(), port, config.getUser());
    }

    private TokenCache.Token fetchToken(ZosConnectionConfig config, int port) {
        String host = config.getHost();
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https", host, port, AUTH_ENDPOINT);
            conn = (HttpsURLConnection) url.openConnection();
            // The socket factory and hostname verifier are set on this connection only. They
            // follow the profile's rejectUnauthorized and truststore settings rather than the
            // JVM-wide HTTPS defaults.
            conn.setSSLSocketFactory(TlsContextFactory.create(config).getSocketFactory());
            conn.setHostnameVerifier(TlsContextFactory.hostnameVerifier(config));
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Redirects are not followed, so a 3xx status falls into the non-2xx branch below and
            // throws with that status.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Authorization", basicAuth(config.getUser(), config.getPassword()));
            conn.setRequestProperty("X-CSRF-ZOSMF-HEADER", "true");
            conn.setDoOutput(true);
            // Declares a zero-length body. Closing the output stream then sends the POST with no
            // content, which setDoOutput requires before reading the response.
            conn.setFixedLengthStreamingMode(0);
            conn.getOutputStream().close();

            // Checked in order: 404, 405 or 501 gives null, 401 gives a credentials error, and any
            // other status outside 200-299 throws with the server's error body.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND
                    || status == HttpURLConnection.HTTP_BAD_METHOD
                    || status == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
                log.info("z/OSMF at {}:{} has no authentication service (HTTP {}); using basic auth",
                        host, port, status);
                return null;
            }
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new MainframeException("z/OSMF login failed for user " + config.getUser()
                        + " on " + host + ":" + port + " (HTTP 401) - check user id and password");
            }
            if (status < 200 || status >= 300) {
                throw new MainframeException("z/OSMF login failed on " + host + ":" + port
                        + " (HTTP " + status + "): " + readAll(conn.getErrorStream()));
            }

            TokenCache.Token token = tokenFromCookies(conn.getHeaderFields());
            if (token == null) {
                log.info("z/OSMF at {}:{} returned no session cookie; using basic auth", host, port);
            }
            return token;
        } catch (MainframeException e) {
            throw e;
        } catch (SSLException e) {
            throw new MainframeException("TLS handshake for the z/OSMF login on " + host + ":" + port
                    + " failed using " + TlsContextFactory.describeTrustSource(config)
                    + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MainframeException("Could not log in to z/OSMF at " + host + ":" + port
                    + " - check host and port: " + e.getMessage(), e);
        } finally {
            // Runs on every exit path, including the null returns and thrown exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Extracts a token if present. The jwtToken cookie wins (it carries its own expiry);
     * otherwise the LtpaToken2 cookie is used with its Max-Age or the default lifetime.
     *
     * @return the token, or {@code null} when z/OSMF issued no session cookie
     */
    static TokenCache.Token tokenFromCookies(Map<String, List<String>> headers) {
        String jwt = null;
        String ltpa = null;
        long maxAge = -1L;
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            // HttpURLConnection reports the status line under a null key, so that entry is skipped
            // before the name comparison.
            if (h.getKey() == null || !"Set-Cookie".equalsIgnoreCase(h.getKey())) {
                continue;
            }
            for (String cookie : h.getValue()) {
                // For example, "LtpaToken2=abc; Path=/; Max-Age=7200" gives name LtpaToken2 and
                // value abc from parts[0], and maxAge returns 7200.
                String[] parts = cookie.split(";");
                int eq = parts[0].indexOf('=');
                // Skips entries with no '=' or an empty name; an empty value is skipped just
                // after.
                if (eq <= 0) {
                    continue;
                }
                String name = parts[0].substring(0, eq).trim();
                String value = parts[0].substring(eq + 1).trim();
                if (value.isEmpty()) {
                    continue;
                }
                // A later cookie with the same name overwrites an earlier one. The JWT is
                // preferred after the loop, whatever order the cookies came in.
                if (JWT_COOKIE.equals(name)) {
                    jwt = value;
                } else if (LTPA_COOKIE.equals(name)) {
                    ltpa = value;
                    maxAge = maxAge(parts);
                }
            }
        }
        if (jwt != null) {
            return new TokenCache.Token(JWT_COOKIE, jwt, jwtExpiry(jwt));
        }
        if (ltpa != null) {
            // A Max-Age of zero, a negative one, or a missing or unparseable one falls back to
            // 3600 seconds from now.
            long lifetime = maxAge > 0 ? maxAge : DEFAULT_TOKEN_LIFETIME_SECONDS;
            return new TokenCache.Token(LTPA_COOKIE, ltpa, Instant.now().plusSeconds(lifetime));
        }
        return null;
    }

    private static long maxAge(String[] cookieParts) {
        for (int i = 1; i < cookieParts.length; i++) {
            String p = cookieParts[i].trim();
            // Case-insensitive match on the 8-character prefix "Max-Age=". Only the first such
            // attribute counts.
            if (p.regionMatches(true, 0, "Max-Age=", 0, 8)) {
                try {
                    return Long.parseLong(p.substring(8).trim());
                } catch (NumberFormatException ignored) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    /** Reads the {@code exp} claim of a JWT, defaulting to one hour on any problem. */
    static Instant jwtExpiry(String jwt) {
        try {
            // A JWT is header.payload.signature. The payload is base64url-decoded and searched for
            // an exp value in epoch seconds.
            String[] parts = jwt.split("\\.");
            if (parts.length >= 2) {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8);
                Matcher m = JWT_EXP.matcher(payload);
                if (m.find()) {
                    return Instant.ofEpochSecond(Long.parseLong(m.group(1)));
                }
            }
        } catch (RuntimeException e) {
            log.debug("Could not read exp claim from jwtToken: {}", e.toString());
        }
        return Instant.now().plusSeconds(DEFAULT_TOKEN_LIFETIME_SECONDS);
    }

    private static String basicAuth(String user, String password) {
        // Joins user and password with a colon, then UTF-8 encodes and base64 encodes the result,
        // as the HTTP Basic scheme expects.
        String credentials = user + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Closes the error stream when done and copies it in 4096-byte chunks until read returns
        // -1.
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
