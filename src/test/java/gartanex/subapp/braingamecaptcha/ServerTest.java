/*
 * Starts one RewardServer per test class on the port of Constants.ROOT_URL and stops it after the
 * class. It also clears the app singletons before every test.
 */
package gartanex.subapp.braingamecaptcha;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import server.RewardServer;

/** Base of the tests that talk to the stand-in rewards server, started where ROOT_URL points. */
public abstract class ServerTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RewardServer.start(URI.create(Constants.ROOT_URL).getPort());
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    @Before
    public void resetSingletons() throws Exception {
        // Subclass @Before methods run after this one, so they always see fresh singletons.
        TestSupport.reset();
    }
}
