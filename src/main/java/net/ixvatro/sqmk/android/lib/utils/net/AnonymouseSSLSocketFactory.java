/*
 * Apache HttpClient socket factory whose sockets come from its own TLS SSLContext rather than from
 * the trust store passed to the parent constructor. NetUtils registers it for https on port 443
 * with an empty trust store.
 */
package net.ixvatro.sqmk.android.lib.utils.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class AnonymouseSSLSocketFactory extends SSLSocketFactory {

	private SSLContext mSSLContext;

	public AnonymouseSSLSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// The parent needs a trust store to be constructed, but both socket methods below bypass
		// it.
		super(truststore);
		mSSLContext = SSLContext.getInstance("TLS");
		// The platform's default trust managers check the server certificate chain
		mSSLContext.init(null, null, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSSLContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mSSLContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
