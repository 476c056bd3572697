/*
 * Turns this process into the running instance that later launches connect to over JMX. launch
 * registers a bean holding a fresh random uid with the platform MBean server and starts an RMI
 * connector server. It then writes the connection URL and the uid to launch.properties in the app
 * directory, and AppLauncher reads that file back through readLaunchProperties to connect as a
 * client. stop shuts down the connector server if it was started.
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
import javax.management.remote.rmi.RMIConnectorServer;

import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmxServerLauncher extends AppLauncher {

    private static final Logger LOGGER = LogManager.getLogger(JmxServerLauncher.class);

    /**
     * Stays null until startServer has created the server, which is why stop checks it before use.
     */
    private JMXConnectorServer jmxServer;

    public JmxServerLauncher(LaunchArgs args) {
        super(args);
    }

    @Override
    public void launch(Stage primaryStage) {
        // Unique uid for server connection
        String uid = UUID.randomUUID().toString();
        // The properties are written last, so a client that reads them finds the bean registered
        // and the server already listening. A failure in any step is only logged, and the main
        // window is still shown.
        try {
            registerServerBean(uid);
            String url = startServer();

            LOGGER.debug("url: " + url);

            writeLaunchProperties(url, uid);
        } catch (Throwable th) {
            LOGGER.error(th.getMessage(), th);
        }

        SignAnywhere.showMainWindow(primaryStage, this);
    }

    @Override
    public void stop() {
        if (jmxServer != null) {
            try {
                jmxServer.stop();
            } catch (Exception exc) {
                LOGGER.error(exc.getMessage(), exc);
            }
        }
    }

    /**
     * Start the JMX connector server and return its connection URL.
     */
    private String startServer() throws IOException {
        // Configure JMX server
        Map env = new HashMap();
        LocalRMIServerSocketFactory expRMISocketFactory = new LocalRMIServerSocketFactory();
        LocalRMIClientSocketFactory clientSocketFactory = new LocalRMIClientSocketFactory();
        // Both factories go into the connector environment, so the RMI connector creates its
        // server and client sockets through them.
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, expRMISocketFactory);
        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSocketFactory);

        // Get an MBeanServer for the platform MBeans
        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

        // Create an RMI JMXServiceURL
        JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///");
        // The URL leaves host and port unset, so the address clients can use is only known after
        // start and is read back through getAddress.
        jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(serviceURL, env, platformMBeanServer);

        jmxServer.start();

        return jmxServer.getAddress().toString();
    }

    private static void registerServerBean(String uid) throws InstanceAlreadyExistsException,
            MBeanRegistrationException, MalformedObjectNameException, NotCompliantMBeanException {

        // The bean keeps the uid that clients check through isValid; a second registration under
        // the same name in one JVM fails with InstanceAlreadyExistsException.
        SignAnywhereServer server = new SignAnywhereServer(uid);
        ObjectName mbeanName = new ObjectName("lv.synerix.signanywhere:type=SignAnywhere");
        // Register the exporting MBeans with the platform MBeanServer
        ManagementFactory.getPlatformMBeanServer().registerMBean(server, mbeanName);
    }


    /**
     * The properties are stored into memory first and then written in one FileUtils.writeFile
     * call; the keys "connection" and "uid" must match what AppLauncher.createJmxClientLauncher
     * reads.
     */
    private static void writeLaunchProperties(String url, String uid) throws IOException {
        Properties props = new Properties();
        props.setProperty("connection", url);
        props.setProperty("uid", uid);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        props.store(baos, null);
        File propsFile = new File(AppDirectories.getAppDir(true), "launch.properties");
        FileUtils.writeFile(new ByteArrayInputStream(baos.toByteArray()), propsFile);
    }

    /**
     * Any failure here is treated by AppLauncher as "no running instance", which leads it to start
     * a server of its own.
     */
    protected static Properties readLaunchProperties() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        File tmpFile = new File(AppDirectories.getAppDir(true), "launch.properties");
        FileUtils.readFile(tmpFile, baos);

        Properties props = new Properties();
        props.load(new ByteArrayInputStream(baos.toByteArray()));
        return props;
    }


}
