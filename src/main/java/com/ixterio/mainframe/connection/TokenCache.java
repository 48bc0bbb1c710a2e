package com.ixterio.mainframe.connection;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe in-memory cache for z/OSMF authentication tokens, keyed by host, port and user.
 *
 * <p>Cached tokens are returned until they come within five minutes of their expiry.</p>
 */
public final class TokenCache {

    private static final Logger log = LoggerFactory.getLogger(TokenCache.class);
    private static final TokenCache INSTANCE = new TokenCache();

    /** Treat tokens as stale five minutes before they expire. */
    private static final long EXPIRY_GRACE_MILLIS = 5 * 60_000L;

    /** A cached authentication token. */
    public static final class Token {
        private final String name;
        private final String value;
        private final Instant expiresAt;

        public Token(String name, String value, Instant expiresAt) {
            this.name = Objects.requireNonNull(name);
            this.value = Objects.requireNonNull(value);
            this.expiresAt = Objects.requireNonNull(expiresAt);
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }

        boolean isExpired() {
            return Instant.now().isAfter(expiresAt);
        }

        boolean isNearExpiry() {
            return Instant.now().isAfter(expiresAt.minusMillis(EXPIRY_GRACE_MILLIS));
        }

        @Override
        public String toString() {
            // never log the token value
            return name + "=****(expires " + expiresAt + ")";
        }
    }

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

    private TokenCache() {
    }

    public static TokenCache getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a token keyed by host, port, and user.
     */
    public void put(String host, int port, String user, Token token) {
        String key = makeKey(host, port, user);
        tokens.put(key, token);
        log.debug("Cached {} for {}", token, key);
    }

    /** Returns the stored token if it is still valid, otherwise {@code null}. */
    public Token getToken(String host, int port, String user) {
        String key = makeKey(host, port, user);
        Token cached = tokens.get(key);
        if (cached == null) {
            return null;
        }
        if (cached.isExpired()) {
            tokens.remove(key);
            log.debug("Token expired for {}", key);
            return null;
        }
        if (cached.isNearExpiry()) {
            // getting fresh token is better
            log.debug("Token near expiry for {}, requesting fresh token", key);
            return null;
        }
        return cached;
    }

    public void clear() {
        tokens.clear();
        log.debug("All cached tokens cleared");
    }

    public void remove(String host, int port, String user) {
        String key = makeKey(host, port, user);
        tokens.remove(key);
        log.debug("Cleared token for {}", key);
    }

    private static String makeKey(String host, int port, String user) {
        return host.toLowerCase(Locale.ROOT) + ":" + port + ":" + user.toUpperCase(Locale.ROOT);
    }
}
