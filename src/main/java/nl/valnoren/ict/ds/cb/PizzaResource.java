package nl.valnoren.ict.ds.cb;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This resource returns information regarding pizzas, either they are popular (true or false) or their price. */
@Path("pizza")
public class PizzaResource {

	/** The resource that has the pizza prices. */
	private static final String PIZZA_PRICES_RESOURCE = "pizza-price.properties";
	/** The resource that has information on pizza popularity. */
	private static final String PIZZA_POPULAR_RESOURCE = "pizza-popular.properties";

	/** Log object. */
	private static final Logger LOG = LoggerFactory.getLogger(PizzaResource.class);

	/** Returns true or false, depending on whether the pizza is popular. */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("popular/{name}")
	public String isPopular(@PathParam("name") final String name) {
		Properties p = new Properties();
		String aName = null;
		try {
			// The path parameter arrives decoded once already, and this second decode gives the
			// original URI used as the property key.
			aName = URLDecoder.decode(name, "UTF-8");
			LOG.info("Decoded {} to {}.", name, aName);
			// The property file is read from the classpath next to this class on every request.
			try (InputStream is = PizzaResource.class.getResourceAsStream(PIZZA_POPULAR_RESOURCE)) {
				p.load(is);
			}
		} catch (IOException e) {
			LOG.error("An error occurred while loading the pizza popularity", e);
		}
		// An unknown name gives null, which the client reads as an empty body.
		String aPopular = p.getProperty(aName);
		LOG.info("Retrieved popular {} for pizza {}.", aPopular, aName);
		// The builtin reads only "true", ignoring case, as popular; every other value means not
		// popular.
		return aPopular;
	}

	/** Returns the price for the pizza. */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("price/{name}")
	public String getPrice(@PathParam("name") final String name) {
		Properties p = new Properties();
		String aName = null;
		try {
			aName = URLDecoder.decode(name, "UTF-8");
			LOG.info("Decoded {} to {}.", name, aName);
			// A missing property file gives a null stream, and load then fails outside this catch.
			try (InputStream is = PizzaResource.class.getResourceAsStream(PIZZA_PRICES_RESOURCE)) {
				p.load(is);
			}
		} catch (IOException e) {
			LOG.error("An error occurred while loading the pizza prices", e);
		}
		String price = p.getProperty(aName);

		LOG.info("Retrieved price {} for pizza {}.", price, aName);
		// The value must parse as a double, or the price builtin fails.
		return price;
	}
}
