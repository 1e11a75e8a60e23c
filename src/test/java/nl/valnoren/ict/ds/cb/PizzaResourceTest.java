package nl.valnoren.ict.ds.cb;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tests the two GETs of PizzaResource over HTTP on the server that Main starts. */
public class PizzaResourceTest {

	/** A pizza URI up to its name, encoded twice as the builtins send it. */
	private static final String PIZZA = "http%253A%252F%252Fwww.co-ode.org%252Fontologies%252Fpizza%252Fpizza.owl%2523";

	/** The running back end. */
	private static HttpServer server;

	/** Starts the back end. */
	@BeforeClass
	public static void startServer() {
		// One server on BASE_URI's fixed port serves every test here, so it cannot run while
		// another server holds that port.
		server = Main.startServer();
	}

	/** Stops the back end. */
	@AfterClass
	public static void stopServer() {
		server.shutdownNow();
	}

	/** Sends a GET to the given path below pizza/. */
	private static Response get(final String path) {
		return ClientBuilder.newClient().target(Main.BASE_URI + "pizza/" + path).request().get();
	}

	/** A known pizza answers its price from the file, an unknown one no body. */
	@Test
	public void price() {
		// The price comes back as text with two decimals, "8.50", not as the double the rules
		// deduce.
		assertEquals("8.50", get("price/" + PIZZA + "Margherita").readEntity(String.class));
		// An unknown pizza is answered with 204 and no body, not with 404.
		assertEquals(204, get("price/" + PIZZA + "Hawaiian").getStatus());
	}

	/** Popularity is answered as true or false from the file. */
	@Test
	public void popular() {
		assertEquals("true", get("popular/" + PIZZA + "Margherita").readEntity(String.class));
		// Popularity is answered as the text "true" or "false", never as an empty body.
		assertEquals("false", get("popular/" + PIZZA + "Napoletana").readEntity(String.class));
	}
}
