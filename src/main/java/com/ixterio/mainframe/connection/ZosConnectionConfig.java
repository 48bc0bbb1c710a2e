/*
 * Mutable holder of the z/OSMF connection settings that the services and the connection provider
 * read. The setters store values exactly as given and check nothing, so a bad port or trust
 * setting only shows up when a connection is created. The tests change fields between create calls
 * and see the new values take effect, for example a password changed after an earlier login.
 */
package com.ixterio.mainframe.connection;

/**
 * A z/OSMF connection profile: host, port, credentials, optional basePath, token auth and the TLS
 * trust settings read by {@link TlsContextFactory}.
 *
 * <p>{@code rejectUnauthorized} and {@code tokenAuth} start {@code true}.</p>
 */
public class ZosConnectionConfig {

    private String host;
    /**
     * Kept as text. A non-numeric value such as 44x makes connection creation throw
     * IllegalArgumentException; this setter does not.
     */
    private String port;
    private String user;
    private String password;
    /**
     * When this is set, the tests see the connection use basic authentication and send its
     * requests under this prefix, for example /gateway/ibmzosmf.
     */
    private String basePath;
    /**
     * When false, the tests log in even with an untrusted certificate and a host name the
     * certificate does not match, such as 127.0.0.1.
     */
    private boolean rejectUnauthorized = true;
    private boolean tokenAuth = true;
    /**
     * A padded value such as ' windows-root ' is still recognised as the Windows root store, which
     * fails on any other system.
     */
    private String trustStoreType;
    /**
     * Null leaves certificate checks to the JVM default truststore, and failure messages then name
     * that store.
     */
    private String trustStorePath;
    private String trustStorePassword;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** The port as text; {@link ZosConnectionProvider} parses it. */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public boolean isRejectUnauthorized() {
        return rejectUnauthorized;
    }

    public void setRejectUnauthorized(boolean rejectUnauthorized) {
        this.rejectUnauthorized = rejectUnauthorized;
    }

    public boolean isTokenAuth() {
        return tokenAuth;
    }

    public void setTokenAuth(boolean tokenAuth) {
        this.tokenAuth = tokenAuth;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }
}
