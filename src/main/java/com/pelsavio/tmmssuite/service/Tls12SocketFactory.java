/*
 * Wraps another SSLSocketFactory, forwards every socket creation to it, and then limits each
 * resulting SSL socket to the TLSv1.2 protocol only. Cipher-suite queries pass straight through,
 * so only the enabled protocol list differs from the wrapped factory.
 */
package com.pelsavio.tmmssuite.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {
  private static final String[] tls12Protocols = { "TLSv1.2" };

  final SSLSocketFactory delegate;

  public Tls12SocketFactory(SSLSocketFactory base) {
    this.delegate = base;
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    // Layers TLS over an existing socket s; autoClose decides whether closing the new socket also
    // closes s.
    return enableTls12(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return enableTls12(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return enableTls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
  }

  /**
   * setEnabledProtocols replaces the whole enabled list, so any other version the delegate had
   * enabled is switched off; a socket that is not an SSLSocket is returned unchanged.
   */
  private Socket enableTls12(Socket socket) {
    if (socket instanceof SSLSocket) {
      ((SSLSocket) socket).setEnabledProtocols(tls12Protocols);
    }
    return socket;
  }

}
