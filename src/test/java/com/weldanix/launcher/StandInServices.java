package com.weldanix.launcher;

import java.net.URI;
import java.nio.file.Path;
import java.util.UUID;

import stubs.LauncherServices;

/**
 * Starts the stand-in services once per test JVM, on the port that the build reserved and that
 * VOXEL2_API_BASE names, and trusts their certificate. Call it before any HTTP client is built.
 */
final class StandInServices {
    static final String PASSWORD = "correct-horse-battery";
    private static LauncherServices services;

    private StandInServices() {
    }

    static synchronized LauncherServices start() throws Exception {
        if (services == null) {
            // voxel.services.port must be set, because Integer.getInteger gives null otherwise and
            // unboxing it throws.
            services = LauncherServices.start(Integer.getInteger("voxel.services.port"),
                    Path.of("target", "test-services"));
            System.setProperty("javax.net.ssl.trustStore", services.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", LauncherServices.STORE_PASSWORD);
        }
        return services;
    }

    static ApiClient client() throws Exception {
        return new ApiClient(URI.create(start().baseAddress()));
    }

    /** Registers a new account with PASSWORD and gives its username. */
    static String newAccount() throws Exception {
        // The shared services keep accounts for the whole run, so each name is fresh, such as
        // p3f2a9c1b.
        String username = "p" + UUID.randomUUID().toString().substring(0, 8);
        client().register(username, username + "@example.org", PASSWORD);
        return username;
    }

    static ApiClient signedIn(String username) throws Exception {
        ApiClient api = client();
        api.setAccessToken(api.login(username, PASSWORD, false).accessToken());
        return api;
    }
}
