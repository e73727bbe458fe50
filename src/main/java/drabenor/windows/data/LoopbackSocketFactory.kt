package drabenor.windows.data

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress

import javax.net.SocketFactory

class LoopbackSocketFactory(
    private val portProvider: () -> Int,
) : SocketFactory() {
    override fun createSocket(): Socket = RedirectSocket(portProvider)
    override fun createSocket(host: String, port: Int): Socket {
        return createSocket().apply { connect(InetSocketAddress(host, port)) }
    }
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return createSocket().apply {
            bind(InetSocketAddress(localHost, localPort))
            connect(InetSocketAddress(host, port))
        }
    }
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return createSocket().apply { connect(InetSocketAddress(host, port)) }
    }
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return createSocket().apply {
            bind(InetSocketAddress(localAddress, localPort))
            connect(InetSocketAddress(address, port))
        }
    }

    // Ignores the requested endpoint and always connects to the local gateway port on loopback.
    private class RedirectSocket(
        private val portProvider: () -> Int,
    ) : Socket() {
        override fun connect(endpoint: SocketAddress?) { connect(endpoint, 0) }
        override fun connect(endpoint: SocketAddress?, timeout: Int) {
            // The port is read again on each connect, so later sockets can follow a changed port.
            // A zero or negative value means the gateway is not ready, and the method throws
            // IllegalStateException before any network call.
            val port = portProvider().takeIf { it > 0 }
                ?: throw IllegalStateException("Локальный шлюз ПалКонт не готов")
            super.connect(InetSocketAddress("127.0.0.1", port), timeout)
        }
    }
}
