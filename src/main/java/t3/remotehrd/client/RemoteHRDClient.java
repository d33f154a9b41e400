/*
 * Sets up the client side of a remote renderer session on an already connected socket. It sends a
 * hello with the client id, wraps the input in a bandwidth-measuring stream, and builds an
 * HRDRenderer whose callbacks read server bursts and forward input. doRenderLoop then runs the
 * renderer on the calling thread until it returns.
 */
package t3.remotehrd.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import t3.hrd.input.PointInputDevice;
import t3.hrd.input.ShapeInputDevice;
import t3.hrd.renderer.BlendOptions;
import t3.hrd.renderer.HRDRenderer;
import t3.hrd.renderer.Projector;
import t3.hrd.renderer.ProjectorConfig;
import t3.remotehrd.protocol.HelloMessageToServer;

public class RemoteHRDClient {
    private static final Logger logger = Logger.getLogger("t3.remotehrd.client");
    
    public final HRDRenderer hrdRenderer;

    final BufferedInputStream bis;
    final ObjectInputStream obis;
    final ObjectOutputStream obos;
    final Socket socket;
    final RemoteHRDClientCallBacks callBacks;
    
    public RemoteHRDClient(int clientId, List<ProjectorConfig> projectorConfigs,
            Socket socket, RemoteHRDClientCallBacks rCallBacks,
            LinkedList<PointInputDevice> pointInputDevices,
            ShapeInputDevice shapeInputDevice, boolean shareTexturesBetweenContexts,
            boolean mouseAsPointingDevice, BlendOptions bo) throws Projector.ProjectorOpeningException, IOException {
        this.socket = socket;
        this.socket.setTcpNoDelay(true);
        // The receive buffer is 8 MiB, so large tile updates can queue up between frames.
        this.socket.setReceiveBufferSize(8*1024*1024);
        obos = new ObjectOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
        // The hello and the output stream header go out before the ObjectInputStream is created,
        // because that constructor blocks until it reads the server's stream header.
        sendMessageToServer(new HelloMessageToServer(clientId));
        bis = new BufferedInputStream(
                new BandwidthMeasuringInputStream(this.socket.getInputStream()));
        obis = new ObjectInputStream(bis);

        this.callBacks = rCallBacks;
        // The renderer is built last because its callbacks use the streams and callBacks set
        // above.
        this.hrdRenderer = new HRDRenderer(clientId, projectorConfigs, new HRDRendererCallbacksForRemoteHRDClient(this),
                pointInputDevices, shapeInputDevice, shareTexturesBetweenContexts, mouseAsPointingDevice, bo);
   }

    private int messageCount = 0;
    
    public void sendMessageToServer(Serializable msg) {
        // Sends are serialized on the stream, since input callbacks and burst acknowledgements can
        // call this from different places.
        synchronized(obos) {
            try {
                obos.writeObject(msg);
                logger.fine("Sent message to server "+msg);
                // An ObjectOutputStream keeps a handle to every object written. Resetting after
                // every 1000 messages frees those handles and makes later writes of the same
                // object carry its current state.
                if (++messageCount > 1000) {
                    obos.reset();
                    messageCount = 0;
                }
                obos.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    public void doRenderLoop() {
        hrdRenderer.doItSingleThreaded();
    }


    
}
