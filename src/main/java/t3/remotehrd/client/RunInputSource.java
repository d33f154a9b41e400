/*
 * Runs as its own process that polls local pointing and shape input devices at a fixed interval
 * and streams their changed states to a server over a separate socket. main reads the connection
 * settings and device setup from a properties file named by the first argument. doInputLoop
 * connects and then polls forever, reconnecting and resending whenever a send fails.
 */
package t3.remotehrd.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import t3.hrd.input.InputDeviceException;
import t3.hrd.input.PointInputDevice;
import t3.hrd.input.ShapeInputDevice;
import t3.hrd.state.JOGLHelper;
import t3.hrd.util.LoadConfigsFromProperties;

public class RunInputSource {
    private static final Logger logger = Logger.getLogger("t3.remotehrd.client");

    private ObjectOutputStream oos;
    private Socket socket;
    private final LinkedList<PointInputDevice> pointInputDevices;
    private final ShapeInputDevice shapeInputDevice;
    private final int sleepTime;
    private final int port;
    private final String host;
    
    public static void main(String[] args) {
        try {
            // Load from the properties file
        
            Properties properties = new Properties();
            // The properties path must be the first argument; without it, the failure is caught
            // below and the process exits with status 1.
            try (FileInputStream in = new FileInputStream(new File(args[0]))) {
                properties.load(in);
            }
            
            String serverName = JOGLHelper.props_getString(properties, "serverName");
            int serverPort = JOGLHelper.props_getInt(properties, "serverInputSourcePort");
            int clientId = JOGLHelper.props_getInt(properties, "clientId");
            
            LinkedList<PointInputDevice> pointInputDevices = 
                    LoadConfigsFromProperties.loadPointInputDevicesFromProperties(clientId, false, properties);
            ShapeInputDevice shapeInputDevice = 
                    LoadConfigsFromProperties.loadShapeInputDeviceFromProperties(clientId, properties);
            
            // Create the input source with the loaded parameters.
            RunInputSource s = new RunInputSource(serverName, serverPort,
                    pointInputDevices, shapeInputDevice, 40);
                    // TODO: take sleepTime as a command-line argument
            s.doInputLoop();
        } catch (Throwable e) {
            if (logger != null) {
                logger.log(Level.SEVERE, "Caught exception and about to exit", e);
            } else {
                e.printStackTrace();
            }
            System.exit(1);
        }
    }

    public RunInputSource(String host, int port, LinkedList<PointInputDevice> pointInputDevices, 
            ShapeInputDevice shapeInputDevice, int sleepTime) {
        this.host = host;
        this.port = port;
        this.sleepTime = sleepTime;
        this.pointInputDevices = pointInputDevices;
        this.shapeInputDevice = shapeInputDevice;
    }

    private int messageCount = 0;
    
    /**
     * This is only called from the single polling loop, so it takes no lock.
     */
    private void sendMessageToServer(Serializable msg) {
        try {
            oos.writeObject(msg);
            logger.fine("Sent message to server "+msg);
            if (++messageCount > 1000) {
                oos.reset();
                messageCount = 0;
            }
            oos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // After a failed send, the connection is rebuilt and the same message is sent again on
            // the new stream.
            reconnect();
            sendMessageToServer(msg);
        }
    }

    /**
     * Closes any old socket and keeps retrying every 30 seconds until a new connection opens; an
     * interrupt during the wait ends the process through main.
     */
    private void reconnect() {
        boolean connecting = true;
        while (connecting) {
            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                socket = new Socket(host, port);
                this.socket.setTcpNoDelay(true);
                // Each connection gets a new object stream, which writes its own header for the
                // server to read.
                this.oos = new ObjectOutputStream(socket.getOutputStream());
                connecting = false;
            } catch (IOException e) {
                logger.log(Level.WARNING, "Couldn't open connection to server. Will try again in 30s...", e);
                connecting = true;
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException f) {
                    throw new RuntimeException(f);
                }
            }
        }
        logger.log(Level.INFO, "Connected to server: "+socket);
    }

    public void doInputLoop() {
        reconnect();
        while (true) {
            try {
                // Each round sleeps first, so a poll never runs sooner than sleepTime after the
                // previous one.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            for (PointInputDevice pid : pointInputDevices) {
                try {
                    // Only devices whose state changed are sent, and a clone is sent so the device
                    // can keep updating its own state object.
                    if (pid.updateState())
                        sendMessageToServer(pid.state.clone());
                } catch (InputDeviceException e) {
                    // A device error ends the loop; main then logs it and exits with status 1.
                    throw new RuntimeException(e);
                }
            }
            if (shapeInputDevice != null) {
                try {
                    if (shapeInputDevice.updateState())
                        sendMessageToServer(shapeInputDevice.state);
                } catch (InputDeviceException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
