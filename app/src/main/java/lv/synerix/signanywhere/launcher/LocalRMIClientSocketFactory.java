/*
 * Makes JMX client sockets connect only to the loopback interface, ignoring the host named by the
 * RMI stub. The factory is Serializable so it can be sent with the stub to the connecting process.
 */
package lv.synerix.signanywhere.launcher;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalRMIClientSocketFactory implements Serializable, RMIClientSocketFactory {

	private static final Logger logger = LogManager.getLogger(LocalRMIClientSocketFactory.class);
	
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		
		logger.debug("createSocket: " + host + ", port: " + port);
		
		// always connect to the loopback address regardless of the requested host
		InetAddress addr = InetAddress.getByName(null);
		logger.debug("createSocket: " + addr);

		return new Socket(addr, port);
	}

}
