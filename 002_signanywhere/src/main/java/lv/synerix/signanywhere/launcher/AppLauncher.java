/*
 * Chooses how this process starts, based on the platform and the launch command. createLauncher
 * returns a DesktopLauncher on Mac. On Windows it returns a SimpleLauncher for "-update" and the
 * simple commands, and otherwise takes the lock-file path; on other platforms it takes the JMX
 * path. On the lock-file path, the process that gets the lock on app.lock becomes the
 * LockFileLauncher, and a process that finds the lock held becomes a JMX client of the running
 * instance. The JMX path tries to become a client first and becomes a JmxServerLauncher when that
 * fails, using the URL and uid that JmxServerLauncher writes to the launch properties.
 */
package lv.synerix.signanywhere.launcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Properties;

import javafx.stage.Stage;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AppLauncher {

    private static final Logger LOGGER = LogManager.getLogger(AppLauncher.class);

    private LaunchArgs args;

    protected AppLauncher(LaunchArgs args) {
        this.args = args;
    }

    abstract public void launch(Stage primaryStage);

    public abstract void stop();

    public LaunchArgs getArgs() {
        return args;
    }


    /**
     * toArray sizes the array to the list, so an empty list gives an empty array; only on Mac is
     * the array then passed through DesktopLauncher.expandArgs.
     */
    public static String[] toArgs(List<String> files) {
        String[] args = files.toArray(new String[0]);
        if (SystemUtils.IS_MAC) {
            args = DesktopLauncher.expandArgs(args);
        }
        return args;
    }


    /**
     * Create launcher.
     * On Mac uses desktop integration.
     * On windows works with lock-file.
     * On Unix creates JMX app launcher.
     *
     * @param args launch arguments
     * @return AppLauncher instance
     */
    public static AppLauncher createLauncher(LaunchArgs args) {
        if (SystemUtils.IS_MAC) {
            return new DesktopLauncher(args);
        } else if (SystemUtils.IS_WINDOWS) {
            final String arg1 = args.getCommand();
            // Both "-update" and the simple launch commands get a SimpleLauncher, so these
            // commands neither take the lock nor contact a running instance.
            if ("-update".equals(arg1)) {
                return new SimpleLauncher(args);
            } else if (LaunchArgs.SIMPLE_LAUNCH_COMMANDS.contains(arg1)) {
                return new SimpleLauncher(args);
            }
            return createLockedLauncher(args);
        } else {
            return createJmxLauncher(args);
        }
    }


    /**
     * Any failure to reach a running instance makes this process the server, such as a missing
     * properties file, a refused connection or a uid the server rejects.
     */
    private static AppLauncher createJmxLauncher(LaunchArgs args) {
        AppLauncher launcher = null;

        try {
            launcher = createJmxClientLauncher(args);
        } catch (Throwable th) {
            LOGGER.warn("JMXClientAppLauncher failed: " + th.getMessage());
            launcher = new JmxServerLauncher(args);
        }
        return launcher;
    }


    private static AppLauncher createLockedLauncher(LaunchArgs args) {
        AppLauncher launcher = null;
        try {
            File lockFile = new File(AppDirectories.getAppDir(true), "app.lock");
            LOGGER.debug("lockFile: " + lockFile.getAbsolutePath());
            // A leftover lock file is deleted first; the result of delete is ignored, so tryLock
            // below still decides which process owns the lock.
            if (lockFile.exists()) {
                lockFile.delete();
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(lockFile, "rw");
            FileChannel fileChannel = randomAccessFile.getChannel();
            // tryLock returns null when another process holds the lock, so this process connects
            // to that instance as a client; a held lock is handed to LockFileLauncher together
            // with its open channel, because closing the channel would release the lock.
            FileLock lock = fileChannel.tryLock();
            if (lock != null) {
                launcher = new LockFileLauncher(args, lockFile, fileChannel, lock);
            } else {
                fileChannel.close();
                randomAccessFile.close();
                launcher = createJmxClientLauncher(args);
            }
        } catch (Throwable th) {
            // This also catches a failed client connection after the lock was found held, so in
            // that case this process runs as a SimpleLauncher.
            LOGGER.error(th.getMessage(), th);
            launcher = new SimpleLauncher(args);
        }

        return launcher;
    }

    private static AppLauncher createJmxClientLauncher(LaunchArgs args) {
        AppLauncher result = null;
        JMXConnector jmxc = null;
        try {
            // Reads the properties that JmxServerLauncher.writeLaunchProperties writes; if the
            // file or a property is missing, this method throws and the caller falls back.
            Properties properties = JmxServerLauncher.readLaunchProperties();
            String url = properties.getProperty("connection");
            String uid = properties.getProperty("uid");

            JMXServiceURL serviceURL = new JMXServiceURL(url);
            LOGGER.debug("createJMXClientLauncher: " + serviceURL);
            jmxc = JMXConnectorFactory.connect(serviceURL);
            LOGGER.debug("createJMXClientLauncher: connect...");
            jmxc.connect();
            LOGGER.debug("createJMXClientLauncher: connected");

            Class<SignAnywhereServerMBean> mbeanClass = SignAnywhereServerMBean.class;
            // The name must match the one under which JmxServerLauncher.registerServerBean
            // registers the server bean, or the proxy calls fail.
            ObjectName mbeanName = new ObjectName("lv.synerix.signanywhere:type=SignAnywhere");
            MBeanServerConnection mbeanServerConnection = jmxc.getMBeanServerConnection();
            SignAnywhereServerMBean mBeanProxy =
                    JMX.newMXBeanProxy(mbeanServerConnection, mbeanName, mbeanClass);

            // The connection is kept only if the server confirms the uid from the properties file;
            // otherwise the exception goes to the catch below, like any other failure.
            if (mBeanProxy.isValid(uid)) {
                result = new JmxClientLauncher(args, mBeanProxy, uid);
            } else {
                throw new RuntimeException("Invalid instance: " + uid);
            }
        } catch (Throwable th) {
            // The connector is closed on every failure path, and the original throwable is
            // rethrown unchanged so the callers' catch (Throwable) blocks see the real cause.
            if (jmxc != null) {
                try {
                    jmxc.close();
                } catch (Throwable closeError) {
                    LOGGER.debug("createJMXClientLauncher: close failed: " + closeError.getMessage());
                }
            }
            throw rethrowUnchecked(th);
        }
        return result;
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so checked
        // exceptions pass without a throws clause; the RuntimeException return type only lets
        // callers write "throw rethrowUnchecked(th)", since this method never returns normally.
        throw (T) thrown;
    }


}
