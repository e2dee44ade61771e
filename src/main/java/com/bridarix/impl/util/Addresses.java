package com.bridarix.impl.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Addresses {

  /**
   * Join a hostname and an address, either of which may be missing.
   *
   * @param hostname - may be null
   * @param address - may be null if hostname is not
   * @return "hostname/address", or whichever of the two is present
   */
  public static String formatAddress(String hostname, String address) {
    // At least one part is required, so the result is never null.
    Preconditions.checkArgument(hostname != null || address != null, "No address or hostname provided");
    if (hostname == null) {
      return address;
    } else if (address == null) {
      return hostname;
    } else {
      return hostname + "/" + address;
    }
  }

  /**
   * Produce the canonical presentation of an internet address, complete with hostname if available.
   *
   * @param address - may be null
   * @param hostname - used in place of a missing address or to prefix an address without a hostname
   * @return the printable address
   */
  public static String asPrintString(InetAddress address, String hostname) {
    if (address == null) {
      return hostname;
    }

    String addr = address.toString();
    // An address without a known hostname prints as "/literal"
    if (addr.indexOf('/') == 0 && hostname != null) {
      addr = hostname + addr;
    }
    return addr;
  }

  /**
   * Provide a hostname string for the provided address, avoiding any hostname lookup.
   */
  public static String asHostname(InetSocketAddress address) {
    // An unresolved address has no InetAddress, so its given host string is used; a resolved one
    // prints its IP literal rather than doing a reverse lookup.
    return address.isUnresolved() ? address.getHostName() : address.getAddress().getHostAddress();
  }

  /*-
   * Split a host:port string into an internet socket address.
   */
  public static InetSocketAddress splitAddress(String addr, int defaultPort) {
    return new AddressString(addr, defaultPort).asInetSocketAddress();
  }

  /*-
   * Split a host:port string into host and port components.
   */
  public static AddressString splitAddressString(String addr, int defaultPort) {
    return new AddressString(addr, defaultPort);
  }

  /*-
   * Split a host:port string into host and port components.
   * Prefer to use the InetSocketAddress version.
   */
  public static class AddressString {
    final String address;
    final int port;

    public AddressString(String addr, int defaultPort) {
      // Splits at the first colon only; "host:8080" gives host "host" and port 8080.
      int splitPos = addr.indexOf(':');
      if (splitPos == -1) {
        address = addr;
        port = defaultPort;
        return;
      }
      address = addr.substring(0, splitPos);
      // A non-numeric or empty port, as in "host:", throws NumberFormatException.
      port = Integer.valueOf(addr.substring(splitPos + 1));
    }

    public InetSocketAddress asInetSocketAddress() {
      // This constructor attempts name resolution, and a port outside 0-65535 is rejected with
      // IllegalArgumentException.
      return new InetSocketAddress(address, port);
    }

    public String getAddress() {
      return address;
    }

    public int getPort() {
      return port;
    }

    @Override
    public String toString() {
      return address + ":" + port;
    }
  }
}
