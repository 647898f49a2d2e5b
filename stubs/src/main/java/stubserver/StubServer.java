/*
 * Stand-in for the suite's servers (radio, IM, shop, downloads). Not part of the phone program: a small
 * Java SE program that listens on 127.0.0.1 only and answers the parts' requests from the data
 * files under stubs/. Started by the README's start command, and in-process by the tests.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServer {

    /** Starts the stand-in server on 127.0.0.1 at the port (0: a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // contexts: one per stand-in
        server.createContext("/radio/", new RadioServer());
        server.createContext("/imps", new ImpsServer());
        server.createContext("/shop/", new ShopServer());
        new DownloadServer().register(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }
}
