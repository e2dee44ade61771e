/*
 * Splits a host:port entry at its last colon and prints it back, leaving out the port when it is
 * 0; equality and hashing use host and port together.
 */
package com.bridarix.jdbc;

public class Host {

	private static final String COLON = ":";

	private String host;
	private int port;

	public Host(String hostPort) {
		port = 0;
		// Examples: "a:48004" gives a and 48004, "a:" gives a and 0, and "a" gives a and 0; a
		// non-numeric port throws NumberFormatException.
		int index = hostPort.lastIndexOf(COLON);
		if (index != -1) {
			host = hostPort.substring(0, index);
			String portStr = hostPort.substring(index + 1);
			if (portStr.length() > 0) {
				port = Integer.parseInt(portStr);
			}
		} else {
			host = hostPort;
		}
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

        Host host1 = (Host) o;

        if (port != host1.port) return false;
        if (host != null ? !host.equals(host1.host) : host1.host != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = host != null ? host.hashCode() : 0;
        result = 31 * result + port;
        return result;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(host);
		if (port != 0) {
			builder.append(COLON).append(port);
		}
		return builder.toString();
	}
}
