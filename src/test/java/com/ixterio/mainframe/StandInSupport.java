package com.ixterio.mainframe;

import com.ixterio.mainframe.connection.ZosConnectionConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import zosmf.ZosmfStandIn;

/** Starts the z/OSMF stand-in from stubs/ on a free port and fills a profile for it. */
public final class StandInSupport {

    public static final String USER = "IBMUSER";
    public static final String PASSWORD = "SECRET";

    private StandInSupport() {
    }

    public static ZosmfStandIn start(boolean authService) throws Exception {
        Path dir = Files.createTempDirectory("zosmf-standin");
        ZosmfStandIn standIn = new ZosmfStandIn(USER, PASSWORD, authService, dir.resolve("standin.p12"));
        standIn.start(0);
        return standIn;
    }

    /** A profile for the stand-in that trusts its certificate through trustStorePath. */
    public static ZosConnectionConfig config(ZosmfStandIn standIn) {
        ZosConnectionConfig config = new ZosConnectionConfig();
        config.setHost("localhost");
        config.setPort(String.valueOf(standIn.getPort()));
        config.setUser(USER);
        config.setPassword(PASSWORD);
        config.setTrustStorePath(standIn.getKeyStore().toString());
        config.setTrustStorePassword(ZosmfStandIn.STORE_PASSWORD);
        return config;
    }
}
