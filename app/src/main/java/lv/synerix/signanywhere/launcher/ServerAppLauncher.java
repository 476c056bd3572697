/*
 * Makes this process the primary instance. It registers a SignAnywhereServer bean under a fresh
 * random uid, starts a JMX connector server over RMI, and records the server address and uid in
 * launch.properties in the app directory. Later processes read that file through
 * readLaunchProperties to find this instance and prove they know its uid. stop shuts the connector
 * server down.
 */
package lv.synerix.signanywhere.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javafx.stage.Stage;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerAppLauncher extends AppLauncher {

	private static final Logger logger = LogManager.getLogger(ServerAppLauncher.class);
	
	/**
	 * Null until startJmxServer succeeds; stop checks for that.
	 */
	private JMXConnectorServer connectorServer;
	
	public ServerAppLauncher(LaunchArguments options) {
		super(options);
	}
	
	@Override
	public void launch(Stage primaryStage) {
    	
		String uid = UUID.randomUUID().toString();
		
		try {
			// The bean is registered before the server starts, and the file is written last. A
			// client reading launch.properties therefore finds a running server with the bean in
			// place. Any failure is logged and the application still starts, only without
			// receiving forwarded arguments.
			registerServerBean(uid);
			
			String url = startJmxServer();
			logger.debug("url: " + url);
			
			writeLaunchProperties(url, uid);
			
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}
		
		SignAnywhere.initFromLauncher(primaryStage, this);
	}

	@Override
	public void stop() {
		
		if (connectorServer != null) {
			try {
				connectorServer.stop();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	private String startJmxServer() throws IOException {

		Map<String, Object> env = new HashMap<String, Object>();  
		
		LocalRMIServerSocketFactory serverSocketFactory = new LocalRMIServerSocketFactory();
		LocalRMIClientSocketFactory clientSocketFactory = new LocalRMIClientSocketFactory();  
		
		env.put("jmx.remote.rmi.server.socket.factory", serverSocketFactory);  
        env.put("jmx.remote.rmi.client.socket.factory", clientSocketFactory);
		
		// The URL names no host or port, leaving RMI to choose them; the client factory above
		// makes clients connect over loopback.
		JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///");  
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(serviceURL, env, ManagementFactory.getPlatformMBeanServer());
		
		connectorServer.start();
		// Returns the started server's actual address, not the template URL, for storage in
		// launch.properties.
		return connectorServer.getAddress().toString();
	}
	
	private static void registerServerBean(String uid) throws InstanceAlreadyExistsException, MBeanRegistrationException, MalformedObjectNameException, NotCompliantMBeanException {
		
        SignAnywhereServer mbean = new SignAnywhereServer(uid);
        ObjectName mbeanName = new ObjectName(SignAnywhereServer.OBJECT_NAME);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();  
        // A second registration under the same name in one JVM throws
        // InstanceAlreadyExistsException.
        mbs.registerMBean(mbean, mbeanName);  
	}
	
	private static void writeLaunchProperties(String url, String uid) throws IOException {
	
		Properties prop = new Properties();
		prop.setProperty("connection", url);
		prop.setProperty("uid", uid);
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		prop.store(bout, null);
		
		File file = new File(AppDirectories.getAppDir(true), "launch.properties");
		FileUtils.copyStreamToFile(new ByteArrayInputStream(bout.toByteArray()), file);
	}
	
	/**
	 * Throws when the file is missing or unreadable; callers treat that as no running instance.
	 */
	protected static Properties readLaunchProperties() throws IOException {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		File file = new File(AppDirectories.getAppDir(true), "launch.properties");
		FileUtils.copyFileToStream(file, bout);
		
		Properties prop = new Properties();
		prop.load(new ByteArrayInputStream(bout.toByteArray()));
		
		return prop;
	}
}
