/*
 * Wraps the platform's default SSLSocketFactory. Each createSocket overload passes its arguments
 * to the delegate, then runs the new socket through noSSLv3 before returning it. Protocols other
 * than SSLv3 stay as the delegate enabled them, and the cipher suite queries are passed through
 * unchanged.
 */
package dc.gpstracker.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default HTTPS socket factory, with SSLv3 removed from the enabled protocols of each socket.
 */
public class NoSSLv3SocketFactory extends SSLSocketFactory {

    /**
     * Read once, when each factory instance is built. A default factory set later through
     * HttpsURLConnection is not picked up.
     */
    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    private Socket noSSLv3(Socket socket) {
        if (socket instanceof SSLSocket) {
            // The copy into an ArrayList is needed because the list from Arrays.asList has a fixed
            // size, and remove on it throws. A socket that is not an SSLSocket is returned
            // untouched.
            List<String> protocols = new ArrayList<>(Arrays.asList(((SSLSocket) socket).getEnabledProtocols()));
            // Drops the first exact "SSLv3" entry. If SSLv3 was not enabled, the same protocols
            // are set back unchanged.
            protocols.remove("SSLv3");
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return noSSLv3(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return noSSLv3(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
    }
}
