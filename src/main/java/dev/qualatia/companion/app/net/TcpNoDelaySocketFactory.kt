/*
 * Wraps the platform's default socket factory so that every socket made by each of its five
 * overloads has Nagle's algorithm turned off. The object can be passed wherever a
 * javax.net.SocketFactory is accepted.
 */
package dev.qualatia.companion.app.net

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/** Plain sockets with TCP_NODELAY set, so small request and event frames go out at once. */
object TcpNoDelaySocketFactory : SocketFactory() {
    /**
     * Delegates to the plain default factory, not to this object, so the calls do not recurse.
     */
    private val delegate: SocketFactory = getDefault()

    private fun Socket.noDelay(): Socket = apply { tcpNoDelay = true }

    /**
     * An unconnected socket gets the option too, so a later connect() already runs without Nagle.
     */
    override fun createSocket(): Socket = delegate.createSocket().noDelay()

    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).noDelay()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).noDelay()

    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).noDelay()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).noDelay()
}
