/*
 * Primary instance on Windows that runs the command server and also owns the file lock taken in
 * AppLauncher, giving it up on stop.
 */
package lv.synerix.signanywhere.launcher;

import java.io.File;
import java.nio.channels.Channel;
import java.nio.channels.FileLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockedAppLauncher extends ServerAppLauncher {

	private static final Logger logger = LogManager.getLogger(LockedAppLauncher.class);
	
	private final File lockFile;
	private final Channel lockChannel;
	private final FileLock lock;
	
	public LockedAppLauncher(LaunchArguments options, File lockFile, Channel lockChannel, FileLock lock) {
		super(options);
		
		this.lockFile = lockFile;
		this.lockChannel = lockChannel;
		this.lock = lock;
	}

	@Override
	public void stop() {
		// The JMX server is stopped first. Then the lock is released, its channel closed and the
		// lock file deleted, each only if still held or present. An exception skips the remaining
		// steps and is only logged.
		super.stop();

		try {
				
			if (lock.isValid()) {
				lock.release();
			}
			if (lockChannel.isOpen()) {
				lockChannel.close();
			}
			if (lockFile.exists()) {
				lockFile.delete();
			}
						
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
