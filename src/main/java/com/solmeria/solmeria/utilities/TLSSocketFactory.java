/*
 * Wraps the socket factory of a freshly initialised TLS SSLContext and limits each SSLSocket it
 * creates to TLSv1.1 and TLSv1.2. Every createSocket overload delegates and then passes the result
 * through enableTls, while the cipher-suite queries return the delegate's answers unchanged.
 */
package com.solmeria.solmeria.utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class creates an SSLSocketFactory that supports TLSv1.1 and TLSv1.2.
 */
public class TLSSocketFactory extends SSLSocketFactory
{
	private SSLSocketFactory delegate;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context use the platform
		// defaults for each.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	/**
	 * The protocol list replaces whatever the delegate enabled. Null or non-SSL sockets are
	 * returned untouched.
	 */
	private Socket enableTls(Socket socket)
	{
		if (socket != null && socket instanceof SSLSocket)
			((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
		return socket;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		// Covers sockets created unconnected and connected later; the protocol limit is set before
		// any handshake.
		return enableTls(delegate.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		return enableTls(delegate.createSocket(socket, host, port, autoClose));
	}

}
