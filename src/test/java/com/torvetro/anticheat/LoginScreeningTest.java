/*
 * Tests login screening by joining players with chosen names, UUIDs and addresses while a local
 * lookup service answers the address and account queries. A test can change settings partway
 * through: it rewrites config.yml from the bundled file and runs "ac reload" on the same server. A
 * refused login returns null from join, and lastRefusal holds the screen the player saw. The
 * lookup service counts the queries it gets, which shows which logins were looked up and which
 * were answered from a cache or skipped. Closing the service partway through makes later lookups
 * fail, which tests both fail-open settings.
 */
package com.torvetro.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.services.LookupService;

/** Pre-login screening (anti-VPN, premium accounts) through the host's login, against the loopback lookups. */
class LoginScreeningTest {

    /**
     * boot registers these three addresses with the lookup service as the vpn, hosting and
     * business kinds; any address a test does not register is unknown to it.
     */
    private static final String VPN = "203.0.113.10", HOSTING = "203.0.113.20", BUSINESS = "203.0.113.30";

    /**
     * A new service starts with each test instance and is closed in shut; its base URL goes into
     * the api-url keys, so no query leaves the machine.
     */
    private final LookupService lookups = LookupService.start();
    private Harness harness;

    @BeforeEach
    void boot(@TempDir Path dir) {
        // The harness adds only its one-tick join grace to the bundled config; each test switches
        // on the screening it needs through vpn or accounts.
        harness = new Harness(dir);
        lookups.addAddress(VPN, "vpn");
        lookups.addAddress(HOSTING, "hosting");
        lookups.addAddress(BUSINESS, "business");
    }

    @AfterEach
    void shut() {
        harness.close();
        lookups.close();
        // The errors are read after close, so an error logged during shutdown also fails the test.
        assertTrue(harness.server.errors().isEmpty(), harness.server.errors().toString());
    }

    /** Rewrites config.yml from the bundled one with these keys set, then {@code ac reload}. */
    private void configure(Object... settings) {
        // writeConfig always starts again from the bundled file, so any key set by an earlier
        // configure call goes back to its bundled value unless it is passed again.
        Harness.writeConfig(harness.server.dataFolder(), settings);
        harness.server.console("ac reload");
    }

    /**
     * Refers to the provider by its config value; each call rewrites the whole file, so the keys
     * in more hold only until the next call.
     */
    private void vpn(String provider, Object... more) {
        // The two providers are served under different paths on the lookup service: "/json/" for
        // "ip-api" and "/v2/" for any other provider.
        String path = provider.equals("ip-api") ? "/json/" : "/v2/";
        configure(with(more, "antivpn.enabled", true, "antivpn.provider", provider, "antivpn.api-url", lookups.base() + path));
    }

    private void accounts(Object... more) {
        // Cracked accounts are switched off here, so an offline-mode UUID is refused unless its
        // name is on the allowlist.
        configure(with(more, "account.enabled", true, "account.allow-cracked-accounts", false,
                "account.api-url", lookups.base() + "/users/profiles/minecraft/"));
    }

    /**
     * The base pairs come before the extra pairs, and writeConfig sets them in that order, so an
     * extra pair for the same key wins because it is set last.
     */
    private static Object[] with(Object[] more, Object... base) {
        List<Object> all = new ArrayList<>(List.of(base));
        all.addAll(List.of(more));
        return all.toArray();
    }

    private boolean joins(String name, UUID id, String address) {
        // server.join returns null when the login is refused, so this is true only for an admitted
        // player.
        return harness.server.join(name, id, address) != null;
    }

    private boolean joins(String address) {
        return joins("P" + address.replace('.', '_').replace(':', '_'), UUID.randomUUID(), address);
    }

    private static UUID offline(String name) {
        // nameUUIDFromBytes gives a name-based version 3 UUID, unlike the random version 4 UUIDs
        // used for the other players.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void vpnAddressIsRefusedAtPreLoginAndCleanAddressJoins() {
        vpn("proxycheck");
        // The login is refused before the player exists, so the server does not know the name
        // afterwards either.
        assertNull(harness.server.join("Vic", UUID.randomUUID(), VPN));
        String screen = harness.server.lastRefusal();
        assertTrue(screen.startsWith("VPNs and proxies are not allowed here") && screen.contains("Detected: VPN"), screen);
        assertNull(harness.server.getPlayerExact("Vic"));
        // This address is not registered, so the lookup finds nothing and the player is let in.
        assertTrue(joins("Cleo", UUID.randomUUID(), "203.0.113.40"));
    }

    @Test
    void bothProvidersRefuseByKindAsConfigured() {
        // Runs the same assertions against both providers; each vpn call rewrites the file, so no
        // setting from the previous provider is carried over.
        for (String provider : List.of("proxycheck", "ip-api")) {
            vpn(provider);
            assertFalse(joins(VPN), provider);
            assertFalse(joins(HOSTING), provider);
            assertTrue(joins("198.51.100.40"), provider);
            // With block-hosting-asn off, the hosting address joins and the VPN address is still
            // refused.
            vpn(provider, "antivpn.block-hosting-asn", false);
            assertTrue(joins(HOSTING), provider);
            assertFalse(joins(VPN), provider);
        }
        vpn("proxycheck");
        // Under the bundled config the business address joins; it is refused only after
        // block-business-ips is set to true.
        assertTrue(joins(BUSINESS));
        vpn("proxycheck", "antivpn.block-business-ips", true);
        assertFalse(joins(BUSINESS));
    }

    @Test
    void vpnLookupsAreSkippedCachedAndFailAsConfigured() {
        UUID trusted = UUID.randomUUID();
        // Registers every address as vpn, so a lookup of any of them would refuse the player; when
        // they join anyway, no lookup was made.
        for (String ip : List.of("198.51.100.50", "10.1.2.3", "192.168.0.5", "172.20.0.1", "127.0.0.1", "::1")) {
            lookups.addAddress(ip, "vpn");
        }
        vpn("proxycheck", "antivpn.whitelist-ips", List.of(VPN), "antivpn.whitelist-uuids", List.of(trusted.toString()));
        assertTrue(joins(VPN));
        // The address is flagged as vpn, but the player's UUID is on whitelist-uuids.
        assertTrue(joins("Trusted", trusted, "198.51.100.50"));
        for (String ip : List.of("10.1.2.3", "192.168.0.5", "172.20.0.1", "127.0.0.1", "::1")) {
            assertTrue(joins(ip), ip);
        }
        assertEquals(0, lookups.lookups(), "whitelisted, private and loopback addresses are not looked up");

        // A new public address is looked up (count 1) and refused; ".60" is looked up once (count
        // 2) and its second join uses the cache; the repeated ".50" is refused again with no new
        // query, so the refusal was cached as well.
        assertFalse(joins("198.51.100.50"));
        assertTrue(joins("198.51.100.60"));
        assertTrue(joins("198.51.100.60"));
        assertFalse(joins("198.51.100.50"));
        assertEquals(2, lookups.lookups(), "repeated logins from one address use the cache");

        // With the service closed, the never-seen ".70" address cannot be looked up; the bundled
        // fail-open setting lets the player in.
        lookups.close();
        assertTrue(joins("198.51.100.70"), "fail-open lets the player in");
        // The service is still closed, so with fail-open false the same address is now refused,
        // and the screen says why.
        vpn("proxycheck", "antivpn.fail-open", false);
        assertFalse(joins("198.51.100.70"));
        assertTrue(harness.server.lastRefusal().contains("lookup failed"), harness.server.lastRefusal());
    }

    @Test
    void premiumNameWithItsUuidJoinsAndUnknownNameIsRefused() {
        UUID notch = UUID.randomUUID();
        // Registers the name with this UUID; the name joins only when it comes with the same UUID.
        lookups.addAccount("Notch", notch);
        accounts();
        assertTrue(joins("Notch", notch, "198.51.100.1"));
        // No account is registered under this name, so the lookup refuses the player.
        assertFalse(joins("Nobody", UUID.randomUUID(), "198.51.100.2"));
        String screen = harness.server.lastRefusal();
        assertTrue(screen.startsWith("This server needs a premium Minecraft account")
                && screen.contains("no premium account exists with this name"), screen);
    }

    @Test
    void accountRefusalsAllowlistFailOpenAndCrackedAllowed() {
        lookups.addAccount("Notch", UUID.randomUUID());
        lookups.addAccount("Dinnerbone", UUID.randomUUID());
        accounts("account.allowlist", List.of("Friend"));
        // The name differs from a registered one only in case and comes with a UUID other than the
        // one registered; the refusal says the name does not belong to this account.
        assertFalse(joins("notch", UUID.randomUUID(), "198.51.100.1"));
        assertTrue(harness.server.lastRefusal().contains("name does not belong to this account"));
        // Records the query count so that the next two logins can be shown to make no lookups.
        int before = lookups.lookups();
        // An offline-mode UUID for a registered name is refused as offline-mode without any query.
        assertFalse(joins("Dinnerbone", offline("Dinnerbone"), "198.51.100.2"));
        assertTrue(harness.server.lastRefusal().contains("offline-mode"), harness.server.lastRefusal());
        assertTrue(joins("Friend", offline("Friend"), "198.51.100.3"));
        assertEquals(before, lookups.lookups(), "offline UUIDs and allowlisted names are not looked up");

        lookups.close();
        // The service is closed and the UUID is random, so the lookup fails and fail-open admits
        // the player.
        assertTrue(joins("Stranger", UUID.randomUUID(), "198.51.100.4"), "fail-open lets the player in");
        accounts("account.fail-open", false);
        assertFalse(joins("Stranger", UUID.randomUUID(), "198.51.100.4"));
        // Only account.enabled is set here, so allow-cracked-accounts goes back to its bundled
        // value and the offline UUID joins.
        configure("account.enabled", true);
        assertTrue(joins("Cracked", offline("Cracked"), "198.51.100.5"), "cracked accounts allowed by default");
    }
}
