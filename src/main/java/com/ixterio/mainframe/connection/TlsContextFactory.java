package com.ixterio.mainframe.connection;

import com.ixterio.mainframe.MainframeException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS context and hostname verification shared by every mainframe connection, driven by
 * the {@link ZosConnectionConfig} fields rejectUnauthorized and trustStore*.
 *
 * <p>Trust material is chosen in this order:</p>
 * <ol>
 *   <li>{@code rejectUnauthorized=false} - all server certificates are accepted (and hostname
 *       verification is disabled).</li>
 *   <li>{@code rejectUnauthorized=true} with {@code trustStoreType=Windows-ROOT} - the operating
 *       system's trusted root certificates.</li>
 *   <li>{@code rejectUnauthorized=true} with {@code trustStorePath} - the configured JKS or PKCS12
 *       truststore file.</li>
 *   <li>Otherwise - the JVM default truststore with strict hostname checking.</li>
 * </ol>
 */
public final class TlsContextFactory {

    /** JCA keystore type name for the Windows root store (Windows only). */
    public static final String WINDOWS_ROOT = "Windows-ROOT";

    private static final HostnameVerifier ACCEPT_ANY_HOST = (hostname, session) -> true;

    private TlsContextFactory() {
    }

    /** Creates an {@link SSLContext} honouring the config's trust material (see class doc). */
    public static SSLContext create(ZosConnectionConfig config) {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, trustManagers(config), null);
            return ctx;
        } catch (MainframeException e) {
            throw e;
        } catch (Exception e) {
            throw new MainframeException("Could not initialise TLS using "
                    + describeTrustSource(config) + ": " + e.getMessage(), e);
        }
    }

    /**
     * Accept-any-host verifier when certificates are unverified, the JDK default otherwise.
     */
    public static HostnameVerifier hostnameVerifier(ZosConnectionConfig config) {
        return config.isRejectUnauthorized() ? HttpsURLConnection.getDefaultHostnameVerifier() : ACCEPT_ANY_HOST;
    }

    /** Human-readable description of the configured trust material, for log and error messages. */
    public static String describeTrustSource(ZosConnectionConfig config) {
        if (!config.isRejectUnauthorized()) {
            return "no certificate validation (rejectUnauthorized=false)";
        }
        if (isWindowsRoot(config.getTrustStoreType())) {
            return "the Windows Trusted Root store (Windows-ROOT)";
        }
        if (config.getTrustStorePath() != null) {
            return "truststore file " + config.getTrustStorePath();
        }
        return "the JVM default truststore";
    }

    private static TrustManager[] trustManagers(ZosConnectionConfig config) throws Exception {
        if (!config.isRejectUnauthorized()) {
            return new TrustManager[]{new TrustAllManager()};
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // a null KeyStore makes the factory fall back to the JVM defaults
        tmf.init(loadTrustStore(config));
        return tmf.getTrustManagers();
    }

    private static KeyStore loadTrustStore(ZosConnectionConfig config) throws Exception {
        String type = config.getTrustStoreType();

        if (isWindowsRoot(type)) {
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
                throw new MainframeException("Truststore type " + WINDOWS_ROOT + " is only available on Windows");
            }
            KeyStore ks = KeyStore.getInstance(WINDOWS_ROOT);
            ks.load(null, null);
            return ks;
        }

        String path = config.getTrustStorePath();
        if (path == null) {
            return null;
        }

        if (type == null || "JAVA".equalsIgnoreCase(type) || "CUSTOM".equalsIgnoreCase(type)) {
            String lower = path.toLowerCase(Locale.ROOT);
            type = (lower.endsWith(".p12") || lower.endsWith(".pfx")) ? "PKCS12" : "JKS";
        }
        KeyStore ks = KeyStore.getInstance(type);
        String pw = config.getTrustStorePassword();
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pw == null ? null : pw.toCharArray());
        }
        return ks;
    }

    private static boolean isWindowsRoot(String type) {
        return type != null && WINDOWS_ROOT.equalsIgnoreCase(type.trim());
    }

    /** Trust manager accepting every server certificate (the rejectUnauthorized=false option). */
    private static final class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
