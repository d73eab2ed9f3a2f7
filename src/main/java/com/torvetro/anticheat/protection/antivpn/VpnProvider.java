package com.torvetro.anticheat.protection.antivpn;

/** Pluggable VPN/proxy lookup backend. */
public interface VpnProvider {

    /** Provider id, shown in log messages. */
    String id();

    /**
     * Look up an IP address.
     * @throws Exception on network/parse failure; the caller decides fail-open vs fail-closed.
     */
    Result lookup(String ip) throws Exception;

    /**
     * detail is returned to callers as the rejection reason. flagged() is true if any single flag
     * is set.
     */
    record Result(boolean proxy, boolean hosting, boolean business, String detail) {
        public static Result clean() {
            return new Result(false, false, false, "clean");
        }

        /** Whether this address should be flagged as VPN/proxy/hosting. */
        public boolean flagged() {
            return this.proxy || this.hosting || this.business;
        }
    }
}
