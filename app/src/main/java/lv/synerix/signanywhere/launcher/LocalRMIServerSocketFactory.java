package lv.synerix.signanywhere.launcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server sockets bound to the loopback address only, so no other machine reaches the launcher.
 * Equal to every other instance, as RMI reuses a server socket per equal factory.
 */
public class LocalRMIServerSocketFactory implements RMIServerSocketFactory {

	private static final Logger logger = LogManager.getLogger(LocalRMIServerSocketFactory.class);

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		InetAddress addr = InetAddress.getByName(null);
		logger.debug("createServerSocket: " + addr + ", port: " + port);
		return new ServerSocket(port, 0, addr);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
