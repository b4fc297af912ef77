// Stand-in for the analytics endpoint that GIStats posts events to (it can't be reached from
// here): a small HTTP server on this machine that records each POSTed event and prints it.
package collector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class EventsCollector {
    private final HttpServer server;
    private final List<String> events = new ArrayList<>();

    public EventsCollector(int port, final PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                synchronized (events) {
                    events.add(body);
                    events.notifyAll();
                }
                out.println("collector: " + body);
            }
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
    }

    /** The events received so far, as their JSON text. */
    public List<String> Events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Waits up to timeoutMs until at least count events have arrived. */
    public List<String> AwaitEvents(int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < deadline) {
                events.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            return new ArrayList<>(events);
        }
    }

    public void Stop() {
        server.stop(0);
    }
}
