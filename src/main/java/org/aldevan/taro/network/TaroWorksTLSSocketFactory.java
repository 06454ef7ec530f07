/*
 * Wraps one default TLS socket factory and passes every socket it creates through enableTLS, which
 * limits the enabled protocols to TLSv1.2 and TLSv1.3 where the socket supports them. One shared
 * instance is built lazily on the first getInstance call and returned afterwards. Cipher suites
 * come unchanged from the delegate.
 */
package org.aldevan.taro.network;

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

/**
 * Socket factory over the default TLS context (default key and trust managers) that enables TLS
 * 1.2 and newer on every socket it creates; KitKat supports TLS 1.2 but does not enable it.
 */
public final class TaroWorksTLSSocketFactory extends SSLSocketFactory {

    /**
     * The allowed protocol names. Any supported protocol not listed here, such as TLSv1 or
     * TLSv1.1, ends up disabled.
     */
    private static final List<String> TLS_PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

    private static TaroWorksTLSSocketFactory sInstance;

    private final SSLSocketFactory mDelegate;

    private TaroWorksTLSSocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. A failing SSLContext
     * lookup or init throws and leaves sInstance null, so the next call tries again.
     */
    public static synchronized SSLSocketFactory getInstance() throws KeyManagementException, NoSuchAlgorithmException {
        if (sInstance == null) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            sInstance = new TaroWorksTLSSocketFactory(sslContext.getSocketFactory());
        }
        return sInstance;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Every creation path, whether connected, unconnected or layered over an existing socket,
        // returns the delegate's socket after enableTLS.
        return enableTLS(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(mDelegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables those of TLS 1.2 and newer that the socket supports.
     */
    private Socket enableTLS(Socket socket) {
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            // Example: a socket supporting {TLSv1, TLSv1.1, TLSv1.2} gets only {TLSv1.2} enabled.
            // The order follows the socket's own list.
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (TLS_PROTOCOLS.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }
}
