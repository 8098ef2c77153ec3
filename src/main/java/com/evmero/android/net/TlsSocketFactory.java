/*
 * Wraps a default-initialised TLS SSLContext so that every socket it creates gets a fixed protocol
 * list and cipher suite list. The constructor initialises the context, then probes it once for
 * protocols and copies its default suites. Each createSocket overload delegates to the context's
 * own factory and applies both lists before returning.
 */
package com.evmero.android.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
 * SSL socket factory that enables every supported TLS protocol version and
 * the default cipher suites of its context on the sockets it creates.
 */

public final class TlsSocketFactory extends SSLSocketFactory {

	private String[]		enabledProtocols;

	private String[]		enabledCipherSuites;

	/**
	 * getInstance can throw NoSuchAlgorithmException, which the constructor declares.
	 */
	private SSLContext	sslContext	= SSLContext.getInstance("TLS");

	public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		// Null arguments select the default key managers, trust managers and random source. This
		// must come before the two helpers, which need an initialised context.
		sslContext.init(null, null, null);

		enabledProtocols = pickEnabledProtocols();
		enabledCipherSuites = collectCipherSuites();
	}

	public String[] getDefaultCipherSuites()
	{
		return enabledCipherSuites;
	}

	/**
	 * Reports the same list as the defaults, so callers see only suites this factory will enable.
	 */
	public String[] getSupportedCipherSuites()
	{
		return enabledCipherSuites;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// The layered form wraps an existing socket, and autoClose decides whether closing the TLS
		// socket also closes that one.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		sslSocket.setEnabledProtocols(enabledProtocols);
		sslSocket.setEnabledCipherSuites(enabledCipherSuites);
		return sslSocket;
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress,
				localPort);
		sslSocket.setEnabledProtocols(enabledProtocols);
		sslSocket.setEnabledCipherSuites(enabledCipherSuites);
		return sslSocket;
	}

	public Socket createSocket(String address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
		sslSocket.setEnabledProtocols(enabledProtocols);
		sslSocket.setEnabledCipherSuites(enabledCipherSuites);
		return sslSocket;
	}

	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
		sslSocket.setEnabledProtocols(enabledProtocols);
		sslSocket.setEnabledCipherSuites(enabledCipherSuites);
		return sslSocket;
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
		sslSocket.setEnabledProtocols(enabledProtocols);
		sslSocket.setEnabledCipherSuites(enabledCipherSuites);
		return sslSocket;
	}

	// Pick the TLS protocols to enable
	private String[] pickEnabledProtocols()
	{

		// Keep the protocols of this list that the platform supports; fall
		// back to TLSv1 if they cannot be queried.
		String supported[] = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
		String enabled[] = null;

		SSLSocket sock = null;
		try
		{
			SSLSocketFactory factory = sslContext.getSocketFactory();
			sock = (SSLSocket) factory.createSocket();
			String[] available = sock.getSupportedProtocols();
			// binarySearch needs a sorted array, so the platform's list is sorted first.
			Arrays.sort(available);

			List<String> choices = new ArrayList<String>();
			for (int i = 0; i < supported.length; i++)
			{
				// For example, a platform supporting TLSv1 through TLSv1.2 yields those three in
				// candidate order, and TLSv1.3 is left out.
				if (Arrays.binarySearch(available, supported[i]) >= 0)
				{
					choices.add(supported[i]);
				}
			}

			enabled = choices.toArray(new String[0]);
		}
		catch (Exception e)
		{
			enabled = new String[] { "TLSv1" };
		}
		finally
		{
			// The unconnected probe socket only queries support, so it is closed on every path.
			if (sock != null)
			{
				try
				{
					sock.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return enabled;
	}

	/** Collects the default cipher suites of the context. */
	private String[] collectCipherSuites()
	{
		List<String> ciphers = new ArrayList<String>();

		// Takes the defaults rather than the full supported set, so suites the context leaves off
		// by default stay off.
		String[] defaultCiphers = sslContext.getSocketFactory().getDefaultCipherSuites();
		for (String s : defaultCiphers)
		{
			ciphers.add(s);
		}

		return ciphers.toArray(new String[ciphers.size()]);
	}
}
