/*
 * Chooses how this process starts: as the primary instance hosting a JMX command server, as a
 * client that forwards its arguments to an instance already running, or as a standalone instance.
 * create decides by operating system. On Windows an exclusive lock on app.lock decides which
 * process becomes primary. On other non-Mac systems, a reachable server described in
 * launch.properties decides.
 */
package lv.synerix.signanywhere.launcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

import javafx.stage.Stage;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AppLauncher {

	private static final Logger logger = LogManager.getLogger(AppLauncher.class);

	private LaunchArguments options;
	
	protected AppLauncher(LaunchArguments options) {
		this.options = options;
	}
	
	abstract public void stop();
	
	abstract public void launch(Stage primaryStage);
	
	public LaunchArguments getOptions() {
		return options;
	}
	
	/**
	 * On Windows, commands in STANDALONE_OPTIONS, "-update" among them, get a DirectAppLauncher,
	 * so they never reach or become the shared instance. Any other command, including none, goes
	 * through the lock.
	 */
	public static AppLauncher create(LaunchArguments options) {

		if (SystemUtils.isMac) {
			return new MacAppLauncher(options);
			
		} else if (SystemUtils.isWindows) {

			String command = options.getCommand();
			
			if (LaunchArguments.UPDATE_OPTION.equals(command)) {
				return new DirectAppLauncher(options);
			}
			/* update and direct action commands always run in their own instance */
			if (LaunchArguments.STANDALONE_OPTIONS.contains(command)) {
				return new DirectAppLauncher(options); 
			}
			
			return createLockedLauncher(options);
			
		} else {

			return createDefaultLauncher(options);	
		}
	}
	
	private static AppLauncher createDefaultLauncher(LaunchArguments options) {
    
		// A failure of any kind, including a missing or stale launch.properties, leaves
		// appLauncher null and falls back to starting a new server.
		AppLauncher appLauncher = null;
		try {
    	
			/* Check launch.properties on startup to get local RMI address. If specified, launch ClientAppLauncher to forward arguments to server. */
			
			appLauncher = createClientLauncher(options);
			
		} catch (Throwable t) {
			logger.warn("JMXClientAppLauncher failed: " + t.getMessage());
		}
		
		/* Server does not exist or invalid. Start local server and launch SignAnywhere from arguments. */
		if (appLauncher == null) { 

			appLauncher = new ServerAppLauncher(options);
		}
		
		return appLauncher;
	}

	private static AppLauncher createLockedLauncher(LaunchArguments options) {
		
		AppLauncher appLauncher = null;

		try {
  
			File lockFile = new File(AppDirectories.getAppDir(true), "app.lock");
			logger.debug("lockFile: " + lockFile.getAbsolutePath());
			// The delete is attempted before locking; the lock, not the file's existence, decides
			// which process becomes primary.
			if (lockFile.exists()) {
				
				// remove a lock file left over by a previous instance
				lockFile.delete();
			}
			
			@SuppressWarnings("resource")
			RandomAccessFile raFile = new RandomAccessFile(lockFile, "rw");
			FileChannel fileChannel = raFile.getChannel();

			// tryLock returns null without blocking when another process holds the lock, which
			// means a primary instance is already running.
			FileLock lock = fileChannel.tryLock();
		    if (lock != null) {
		    	                                                     
		    	// The channel and lock now belong to LockedAppLauncher, which releases them in
		    	// stop().
		    	appLauncher = new LockedAppLauncher(options, lockFile, fileChannel, lock);

		    } else {

		    	// Both are closed so that the losing process holds no handle on the lock file
		    	// before it connects as a client.
		    	fileChannel.close();
				raFile.close();
		    	
		    	appLauncher = createClientLauncher(options);
		    }
			
		} catch(Throwable t) {
			logger.error(t.getMessage(), t);
			// Any failure, including failing to reach the running instance as a client, falls back
			// to a standalone launcher instead of aborting startup.
			appLauncher = new DirectAppLauncher(options);
		}
		
		return appLauncher;
	}
	
	/**
	 * Connects to the address stored in launch.properties and returns a forwarding launcher only
	 * when the remote server confirms the stored uid. A uid mismatch throws, and so does a missing
	 * file or property, so callers can treat every failure as no usable instance.
	 */
	private static AppLauncher createClientLauncher(LaunchArguments options) throws Exception {
		
		Properties prop = ServerAppLauncher.readLaunchProperties();
		String url = prop.getProperty("connection");
		String uid = prop.getProperty("uid");
		
		JMXServiceURL connection = new JMXServiceURL(url);
		logger.debug("createJMXClientLauncher: " + connection);
		
		JMXConnector connector = JMXConnectorFactory.connect(connection);
		try {
		
		logger.debug("createJMXClientLauncher: connect...");
		connector.connect();
		logger.debug("createJMXClientLauncher: connected");
		
		ObjectName mbeanName = new ObjectName(SignAnywhereServer.OBJECT_NAME);
		
		SignAnywhereServerMBean proxy = JMX.newMXBeanProxy(connector.getMBeanServerConnection(), mbeanName, SignAnywhereServerMBean.class);
		if (proxy.isValid(uid)) {
			return new ForwardingAppLauncher(options, proxy, uid);
		}
		
		throw new RuntimeException("Invalid instance: " + uid);
		} catch (Exception e) {
			// On failure the connector is closed and the original exception is rethrown, with any
			// close error attached as suppressed. On success the connector stays open because the
			// proxy keeps using it.
			try {
				connector.close();
			} catch (Exception ce) {
				e.addSuppressed(ce);
			}
			throw e;
		}
	}
}
