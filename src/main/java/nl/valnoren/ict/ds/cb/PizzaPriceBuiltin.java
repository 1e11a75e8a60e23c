package nl.valnoren.ict.ds.cb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.jena.graph.Node;
import org.apache.jena.reasoner.rulesys.BindingEnvironment;
import org.apache.jena.reasoner.rulesys.BuiltinRegistry;
import org.apache.jena.reasoner.rulesys.RuleContext;
import org.apache.jena.reasoner.rulesys.Util;
import org.apache.jena.reasoner.rulesys.builtins.BaseBuiltin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an example builtin that calls a REST service and returns the result in a variable.
 */
public class PizzaPriceBuiltin extends BaseBuiltin {

	/** Log. */
	private static final Logger LOG = LoggerFactory.getLogger(PizzaPriceBuiltin.class);

	/** Environment name of the web service URL. */
	private static final String PIZZAPRICE_WEBSERVICE_URL_ENV_NAME = "pizzaprice.service.url";
	/** URL of the web service that the builtin accesses. */
	private static final String PIZZAPRICE_WEBSERVICE_URL = (System.getenv(PIZZAPRICE_WEBSERVICE_URL_ENV_NAME) != null) ? System
			.getenv(PIZZAPRICE_WEBSERVICE_URL_ENV_NAME) : "http://localhost:8080/";

	static {
		// Registration happens when the class is initialised, so "pizzaPrice" is only available to
		// rules after this class has been loaded.
		BuiltinRegistry.theRegistry.register(new PizzaPriceBuiltin());
	}

	/** Public constructor, writes URL on init. */
	public PizzaPriceBuiltin() {
		LOG.info("Using endpoint: {}", PIZZAPRICE_WEBSERVICE_URL);
	}

	@Override
	public String getName() {
		return "pizzaPrice";
	}

	@Override
	public int getArgLength() {
		LOG.info("getArgLength() called");
		// The first argument is the pizza resource and the second is the variable that receives
		// the price.
		return 2;
	}

	@Override
	public boolean bodyCall(final Node[] args, final int length, final RuleContext context) {
		boolean retval = true;
		LOG.info("Starting pizzaPrice bodyCall with {} args: {}", args.length, Arrays.asList(args));

		try {
			retval = handleServiceCall(args, length, context);
		} catch (Exception e) {
			LOG.error("An error occurred while calling PizzaPrice web serivce.", e);
			// Any failure, such as a bad URI, an unreachable service or a non-numeric body, makes
			// the rule body fail.
			retval = false;
		}
		return retval;
	}

	@Override
	public void headAction(final Node[] args, final int length, final RuleContext context) {
		LOG.info("Starting pizzaPrice headAction with {} args: {}", args.length, Arrays.asList(args));
		try {
			handleServiceCall(args, length, context);
		} catch (Exception e) {
			// A head action cannot fail a rule, so an error leaves the variable unbound.
			LOG.error("An error occurred while calling PizzaPrice web serivce.", e);
		}
	}

	/**
	 * The actual service call is done here, when an error occurs an exception is thrown this is caught in head and body
	 * call methods.
	 *
	 * @return false when the second argument already has a value other than the answer
	 */
	public boolean handleServiceCall(final Node[] args, final int length, final RuleContext context) {
		Client client = ClientBuilder.newClient();

		try {
			/* Read first argument. */
			Node pizzaNameVar = getArg(0, args, context);

			/* Read second argument, which is the one to set. */
			Node pizzaPriceVar = getArg(1, args, context);

			// The first argument must be bound to a URI node before the rule fires.
			String decodedUrl = pizzaNameVar.getURI();
			String doubleEncodedUrl = null;
			try {
				/* The resource expects a double encoded ID. */
				doubleEncodedUrl = URLEncoder.encode(URLEncoder.encode(decodedUrl, "UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				/* The encodings should always be supported. */
				assert false : "The encoding should always be supported.";
			}

			// Encoding twice keeps the URI as one path segment; the resource decodes it once more to
			// get the property key.
			WebTarget target = client.target(PIZZAPRICE_WEBSERVICE_URL).path("myapp/pizza/price/").path(doubleEncodedUrl);

			LOG.info("Sending request to: {}", target.getUri());

			Response r = target.request().get();

			LOG.info("Response: {}", r);

			String value = r.readEntity(String.class);

			LOG.info("Retrieved value {} from service.", value);

			// A missing price comes back with no body, and parsing then throws, so the rule body
			// fails.
			Node pizzaPrice = Util.makeDoubleNode(Double.parseDouble(value));

			/* Bind the value to the variable. */
			BindingEnvironment be = context.getEnv();
			return be.bind(pizzaPriceVar, pizzaPrice);
		} finally {
			client.close();
		}
	}
}
