package nl.valnoren.ict.ds.cb;

import java.net.URI;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts the back end: serves the JAX-RS resources of this package with Jersey on Grizzly. */
public class Main {

	/** Base URI the server listens on, the one the builtins call by default. */
	public static final String BASE_URI = "http://localhost:8080/myapp/";

	/** Log object. */
	private static final Logger LOG = LoggerFactory.getLogger(Main.class);

	/** Starts the server with the resources of this package and returns it running. */
	public static HttpServer startServer() {
		// Registers every resource class found in this package by scanning its name, so a resource
		// moved to another package stops being served.
		ResourceConfig rc = new ResourceConfig().packages(Main.class.getPackage().getName());
		// The factory starts the server right away; the caller gets it already listening and must
		// shut it down.
		return GrizzlyHttpServerFactory.createHttpServer(URI.create(BASE_URI), rc);
	}

	/** Starts the server and keeps serving until the process is stopped. */
	public static void main(final String[] args) throws InterruptedException {
		startServer();
		LOG.info("Back end started at {}, stop it with Ctrl+C.", BASE_URI);
		// Joining its own thread blocks main until it is interrupted, so the server keeps serving
		// until the process stops.
		Thread.currentThread().join();
	}
}
