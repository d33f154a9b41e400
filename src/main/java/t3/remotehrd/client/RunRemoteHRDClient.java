/*
 * Reads all settings from one properties file and builds the projectors, blending, point devices
 * and shape device from it. It then connects one socket to the server and hands everything to a
 * RemoteHRDClient, whose render loop runs on the main thread. When the loop returns, the socket is
 * closed and the process exits with 0. Any exception or error on the way is logged and the process
 * exits with 1.
 */
package t3.remotehrd.client;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.opengl.GL;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDevice;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDevice;
import t3.hrd.renderer.BlendOptions;
import t3.hrd.renderer.Projector;
import t3.hrd.renderer.ProjectorConfig;
import t3.hrd.state.JOGLHelper;
import t3.hrd.util.LoadConfigsFromProperties;

/**
 * Starts a render client: args[0] is a properties file (serverName, serverPort, clientId,
 * shareTexturesBetweenContexts, mouseAsPointInputDevice, and the keys of
 * LoadConfigsFromProperties). Runs until its windows close.
 */
public class RunRemoteHRDClient {
    private static final Logger logger = Logger.getLogger("t3.remotehrd.client");

    public static void main(String[] args) {
        try {
            Properties properties = new Properties();
            // try-with-resources closes the file even if loading fails. A missing args[0] or an
            // unreadable file throws and ends in the exit with 1.
            try (FileInputStream in = new FileInputStream(new File(args[0]))) {
                properties.load(in);
            }

            String serverName = JOGLHelper.props_getString(properties, "serverName");
            int serverPort = JOGLHelper.props_getInt(properties, "serverPort");
            int clientId = JOGLHelper.props_getInt(properties, "clientId");
            boolean shareTextures = LoadConfigsFromProperties.getBoolean(properties, "shareTexturesBetweenContexts");
            boolean mouseAsPointInputDevice = LoadConfigsFromProperties.getBoolean(properties, "mouseAsPointInputDevice");
            LinkedList<ProjectorConfig> projectorConfigs = LoadConfigsFromProperties.loadProjectorConfigsFromProperties(properties);
            BlendOptions blendOptions = LoadConfigsFromProperties.loadBlendOptionsFromProperties(properties);
            LinkedList<PointInputDevice> pointInputDevices =
                    LoadConfigsFromProperties.loadPointInputDevicesFromProperties(clientId, false, properties);
            ShapeInputDevice shapeInputDevice = LoadConfigsFromProperties.loadShapeInputDeviceFromProperties(clientId, properties);

            // Connects only after all configuration is read, so a bad file fails before any
            // connection is opened.
            Socket socket = new Socket(serverName, serverPort);
            logger.info("Connected to server: " + socket);
            RemoteHRDClient client = new RemoteHRDClient(clientId, projectorConfigs, socket, new PlainCallBacks(),
                    pointInputDevices, shapeInputDevice, shareTextures, mouseAsPointInputDevice, blendOptions);
            // Blocks here; the lines after it run only once the loop returns.
            client.doRenderLoop();
            socket.close();
            // Exits explicitly, which also ends any threads still running that would keep the JVM
            // alive.
            System.exit(0);
        } catch (Throwable e) {
            if (logger != null) {
                logger.log(Level.SEVERE, "Caught exception and about to exit", e);
            } else {
                e.printStackTrace();
            }
            System.exit(1);
        }
    }

    /** Sends all input on to the server, logs server messages it does not know, draws no overlay. */
    static class PlainCallBacks implements RemoteHRDClientCallBacks {
        public void remoteClientCallBack_receivedMessageFromServer(Object o) {
            // Any message the client hands here is logged and otherwise dropped.
            logger.info("Unknown message from server: " + o);
        }
        public void remoteClientCallBack_oncePerFrame() {
        }
        public void remoteClientCallBack_closingAfterWindowsClosed() {
        }
        public boolean remoteClientCallBack_keyboardInput(KeyboardInput k) {
            // Returning true for every keystroke, and for every pointer state change below, means
            // no input is held back.
            return true;
        }
        public boolean remoteClientCallBack_pointInputDeviceStateChanged(PointInputDeviceState pids) {
            return true;
        }
        /**
         * All mouse callbacks on projector windows do nothing.
         */
        public void remoteClientCallBack_mouseClicked(MouseEvent e, Projector p) {
        }
        public void remoteClientCallBack_mouseEntered(MouseEvent e, Projector p) {
        }
        public void remoteClientCallBack_mouseExited(MouseEvent e, Projector p) {
        }
        public void remoteClientCallBack_mousePressed(MouseEvent e, Projector p) {
        }
        public void remoteClientCallBack_mouseReleased(MouseEvent e, Projector p) {
        }
        public void remoteClientCallBack_mouseMoved(MouseEvent e, Projector p) {
        }
        public void remoteClientCallBack_mouseDragged(MouseEvent e, Projector p) {
        }
        public boolean remoteClientCallBack_needToRepaintOverlay(Projector p) {
            // Never asks for an overlay repaint, and the overlay painter below draws nothing.
            return false;
        }
        public void remoteClientCallBack_oglPaintOverlay(GL gl, Projector p) {
        }
    }
}
