/*
 * Adds the update host to DAGServerDns's own-host set; install() must run before lookups for that
 * host can fall back.
 */
package ru.teldanor.player;

/**
 * Gives the update mirror's host the same server-address fallback as the app's own media host.
 */
final class DAGUpdaterDns {
    private static final String UPDATE_HOST = "updates.example";

    private DAGUpdaterDns() {}

    static void install() {
        DAGServerDns.addOwnHost(UPDATE_HOST);
    }
}
