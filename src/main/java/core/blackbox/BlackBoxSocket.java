package core.blackbox;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

/**
 * The WebSocket endpoint whose handshake WSSessionConfigurator sets up. It counts the open
 * sockets and their durations for PrometheusCollector.
 */
@ServerEndpoint(value = "/blackbox/socket", configurator = WSSessionConfigurator.class)
public class BlackBoxSocket {
    private long mOpenedAt;

    @OnOpen
    public void onOpen(Session session) {
        mOpenedAt = System.nanoTime();
        PrometheusCollector.incWSCount();
    }

    @OnClose
    public void onClose(Session session) {
        PrometheusCollector.decWSCount();
        PrometheusCollector.reportWSDuration(System.nanoTime() - mOpenedAt);
    }
}
