package com.bridarix.entity;

import com.bridarix.net.SocketListener;
import com.bridarix.security.RemotePassword;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;

/**
 * Static utility methods for the generic steps in a secure authorization exchange
 */
public final class AuthUtil {

	public static final String DEFAULT_CIPHER = "RC4";

	/**
	 * Send an authorization request over a standard socket listener.
	 * @param connection listener over which to send the request
	 * @param serviceName service name of resource attempted to access
	 * @param authzType type of authorization attempted
	 */
	public static void initiateAuthorizedSession(SocketListener connection, String serviceName,
			String authzType) throws IOException {

		Tag tag = new Tag("Authorize");
		tag.addAttribute("TargetService", serviceName);
		tag.addAttribute("Type", authzType);

		connection.send(tag);
	}

	/**
	 * Run a full SRP authorization over a standard socket listener. Returns the established
	 * encryption key, if any, or {@code null} otherwise.
	 * @param connection listener over which to run the exchange
	 * @param serviceName service name of resource attempted to access
	 * @param cipherName name of allowed encryption cipher, if any
	 * @param username SRP username for which to attempt access
	 * @param password SRP password corresponding to the username
	 * @return SRP-negotiated encryption key, if any, or {@code null} otherwise
	 * @throws IOException on socket communication errors
	 */
	public static byte[] runSRPExchange(SocketListener connection, String serviceName,
			String cipherName, String username, String password) throws IOException {

		initiateAuthorizedSession(connection, serviceName, "SRP");
		RemotePassword rp = new RemotePassword();

		Tag tag = new Tag("SRPRequest");
		tag.addAttribute("ClientKey", rp.genClientKey());
		tag.addAttribute("Cipher", cipherName);

		connection.send(tag);

		tag = connection.getXmlMessage();

		try {
			return rp.computeSessionKey(username, password, tag.getAttribute("Salt"),
					tag.getAttribute("ServerKey"));
		} catch (XmlException xmle) {
			throw new IOException("Invalid response message", xmle);
		}
	}
}
