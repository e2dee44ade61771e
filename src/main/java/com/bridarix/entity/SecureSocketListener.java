package com.bridarix.entity;

import com.bridarix.net.CryptoSocket;
import com.bridarix.net.SocketListener;
import com.bridarix.security.CipherRC4;
import com.bridarix.xml.Tag;

import java.io.IOException;

/**
 * A {@code SocketListener} operating over encrypted commns
 */
public class SecureSocketListener extends SocketListener {

	public SecureSocketListener() {
		super();
	}

	public SecureSocketListener(CryptoSocket socket) throws IOException {
		super(socket);
	}

	/**
	 * Runs an SRP authorization request, establishes an encrypted session over this stream. Null
	 * passwords are accepted and are used to designate trusted agents.
	 * @param user descripting the user who must be authorized to perform the service
	 * @param password corresponding to the user
	 */
	public void secureSession(String serviceName, String user, String password) throws IOException {

		if (password == null) {
			/* no encrypted session, but still treat as a successful authorization */
			return;
		}

		byte[] keyBytes = AuthUtil.runSRPExchange(this, serviceName, AuthUtil.DEFAULT_CIPHER,
				user, password);

		inputStream.encrypt(new CipherRC4(keyBytes));
		outputStream.encrypt(new CipherRC4(keyBytes));

		Tag message = null;
		try {
			message = getXmlMessage();
		} catch (IOException ioe) {
			throw new IllegalArgumentException("Invalid credentials", ioe);
		}

		if (!"PasswordVerify".equals(message.getName())) {
			throw new IOException("Password Verification failed");
		}

		send(message);
	}

}
