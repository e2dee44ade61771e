/*
 * Pins the behaviour of small helpers by example: Duration parsing and conversion between scales,
 * host and port splitting and formatting in Addresses, and the text rules of StringUtils, together
 * with the inputs each one rejects.
 */
package com.bridarix.impl.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void durationsParseAndConvert() {
        // A duration is a number directly followed by a unit; convertToScale truncates, so 90
        // seconds become 1 minute.
        assertEquals(90, new Duration("90s").asSeconds());
        assertEquals(1L, Duration.Scale.SECONDS.convertToScale(90L, Duration.Scale.MINUTES));
        // 1W is a week: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
        assertEquals(7L * 24 * 3600 * 1000, new Duration("1W").asMilliSeconds());
        // 5 ms is 5 × 1000 = 5000 µs.
        assertEquals(5000, new Duration("5ms").asMicroSeconds());
        assertEquals(Duration.Scale.HOURS, Duration.Scale.fromString("h"));
        assertEquals(120L, Duration.Scale.HOURS.convertToScale(2L, Duration.Scale.MINUTES));
        // A bare number, a space before the unit and a negative value are all rejected.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new Duration("10"));
        assertTrue(e.getMessage().startsWith("Invalid duration '10'."));
        assertThrows(IllegalArgumentException.class, () -> new Duration("10 s"));
        assertThrows(IllegalArgumentException.class, () -> new Duration("-1s"));
    }

    @Test
    void addressesSplitAndFormat() {
        // A port after the colon overrides the default; without one the default 48004 is used, and
        // toString joins the parts back as host:port.
        Addresses.AddressString split = Addresses.splitAddressString("db1:48006", 48004);
        assertEquals("db1", split.getAddress());
        assertEquals(48006, split.getPort());
        assertEquals("db2:48004", Addresses.splitAddressString("db2", 48004).toString());
        // splitAddress also resolves the host, here localhost to a loopback address.
        InetSocketAddress resolved = Addresses.splitAddress("localhost:1234", 1);
        assertEquals(1234, resolved.getPort());
        assertTrue(resolved.getAddress().isLoopbackAddress());
        // formatAddress gives name/address, or the address alone when the name is null, and throws
        // when both are null.
        assertEquals("host/10.0.0.1", Addresses.formatAddress("host", "10.0.0.1"));
        assertEquals("10.0.0.1", Addresses.formatAddress(null, "10.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> Addresses.formatAddress(null, null));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A resolved socket address gives its numeric address, while an unresolved one gives its
        // name.
        assertEquals(loopback.getHostAddress(), Addresses.asHostname(new InetSocketAddress(loopback, 1)));
        assertEquals("name", Addresses.asHostname(InetSocketAddress.createUnresolved("name", 1)));
        assertEquals("fallback", Addresses.asPrintString(null, "fallback"));
        // An empty port after the colon throws NumberFormatException instead of falling back to
        // the default.
        assertThrows(NumberFormatException.class, () -> Addresses.splitAddressString("host:", 1));
    }

    @Test
    void stringRules() throws Exception {
        assertTrue(StringUtils.isBlank(" \t"));
        assertFalse(StringUtils.isEmpty(" "));
        // overwrite replaces characters starting at the index; an index past the end throws.
        assertEquals("abXYef", StringUtils.overwrite("abcdef", 2, "XY"));
        assertThrows(IndexOutOfBoundsException.class, () -> StringUtils.overwrite("ab", 3, "X"));
        // mangle turns a space into one underscore and doubles an underscore that was already
        // there: "a b_c" becomes "a_b__c".
        assertEquals("a_b__c", StringUtils.mangle("a b_c"));
        // "a,,b, " gives a, b and "": the empty item between the commas is dropped, while the
        // blank one at the end comes back as an empty string.
        assertEquals(List.of("a", "b", ""), StringUtils.split("a,,b, "));
        // A key without = is present in the map with a null value.
        Map<String, String> map = StringUtils.asKeyValueMap("k=v, flag");
        assertEquals("v", map.get("k"));
        assertTrue(map.containsKey("flag"));
        assertNull(map.get("flag"));
        assertEquals("k:v", StringUtils.joiner(Map.of("k", "v"), ":", ";"));
        // drainStream reads at most the given number of characters, here 3 of 6.
        assertEquals("abc", StringUtils.drainStream(new StringReader("abcdef"), 3).toString());
        // Hyphens and dots are allowed in database names, a space is not.
        assertTrue(StringUtils.isValidDbName("my-db.1"));
        assertThrows(IllegalArgumentException.class, () -> StringUtils.assertValidDbName("my db"));
        // stableLong takes the UUID after the colon and returns its least significant bits; a
        // string without a UUID throws.
        assertEquals(java.util.UUID.fromString("123e4567-e89b-12d3-a456-426614174000").getLeastSignificantBits(),
                StringUtils.stableLong("host:123e4567-e89b-12d3-a456-426614174000"));
        assertThrows(IllegalArgumentException.class, () -> StringUtils.stableLong("nouuid"));
        // trimPrefix drops the leading dashes of an option name.
        assertEquals("option", StringUtils.trimPrefix("--option"));
    }
}
