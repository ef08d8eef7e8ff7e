/*
 * Stand-in for the embedded VPN library's PRNGFixes.
 */
package de.blinkt.openvpn.core;

public final class PRNGFixes {

    /**
     * The random number generator fixes only matter on SDK 18 and below; this app runs on newer
     * systems, so there is nothing to apply.
     */
    public static void apply() {
    }
}
