/*
 * Implements OkHttp's Dns with a fallback. The system lookup always runs first. Only when it fails
 * for a host in the shared own-host set, and the address property is non-blank, is the configured
 * address returned under the requested name. The host set is static and copy-on-write, so hosts
 * can be added while lookups run.
 */
package ru.teldanor.player;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Dns;

/**
 * Resolves host names through the system DNS. When that fails for one of the app's own server
 * hosts, it answers with the server's address from the teldanor.server.address setting, so the
 * connection still goes to the named host and TLS is verified against that name. Other hosts get
 * the system's answer or its error.
 */
public final class DAGServerDns implements Dns {
    static final String ADDRESS_SETTING = "teldanor.server.address";
    private static final Set<String> OWN_HOSTS =
        new CopyOnWriteArraySet<>(Collections.singleton("media.example"));

    static void addOwnHost(String host) {
        // Stored lowercased in the root locale, so the lookup below matches any letter case.
        OWN_HOSTS.add(host.toLowerCase(Locale.ROOT));
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException error) {
            // The fallback is used only for own hosts, and only when an address is configured.
            String address = System.getProperty(ADDRESS_SETTING, "").trim();
            if (address.isEmpty() || !OWN_HOSTS.contains(hostname.toLowerCase(Locale.ROOT))) {
                throw error;
            }
            // The setting may be a literal address or a name; getByName resolves it, and its raw
            // bytes are paired with hostname so the result carries the requested name.
            InetAddress server = InetAddress.getByName(address);
            return Collections.singletonList(InetAddress.getByAddress(hostname, server.getAddress()));
        }
    }
}
