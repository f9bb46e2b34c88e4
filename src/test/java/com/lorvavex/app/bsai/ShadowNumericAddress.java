package com.lorvavex.app.bsai;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Android's InetAddressUtils (behind InetAddresses.isNumericAddress) parses address literals only;
 * Robolectric's own shadow looks host names up, so a name such as the object storage's endpoint
 * (which stubs/hosts maps) would pass for an IP address. Set in robolectric.properties.
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
public class ShadowNumericAddress {
    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        try {
            // Only digits and dots, or a string with a colon, are parsed; a host name returns null
            // with no lookup.
            return address.matches("[0-9.]+|.*:.*") ? InetAddress.getByName(address) : null;
        } catch (UnknownHostException e) {
            // A malformed literal gives null, as the platform's no-throw parse does.
            return null;
        }
    }
}
