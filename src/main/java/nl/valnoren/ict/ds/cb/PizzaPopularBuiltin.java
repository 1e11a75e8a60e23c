package nl.valnoren.ict.ds.cb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.impl.LiteralLabelFactory;
import org.apache.jena.reasoner.rulesys.BindingEnvironment;
import org.apache.jena.reasoner.rulesys.BuiltinRegistry;
import org.apache.jena.reasoner.rulesys.RuleContext;
import org.apache.jena.reasoner.rulesys.builtins.BaseBuiltin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an example builtin that calls a REST service and returns the result in a variable.
 */
public class PizzaPopularBuiltin extends BaseBuiltin {

    /** Log. */
    private static final Logger LOG = LoggerFactory.getLogger(PizzaPopularBuiltin.class);

    /** Environment name of the web service URL. */
    private static final String PIZZAPOPULAR_WEBSERVICE_URL_ENV_NAME = "pizzapopular.service.url";
    /** URL of the web service that the builtin will access. */
    private static final String PIZZAPOPULAR_WEBSERVICE_URL =
            (System.getenv(PIZZAPOPULAR_WEBSERVICE_URL_ENV_NAME) != null)
                    ? System.getenv(PIZZAPOPULAR_WEBSERVICE_URL_ENV_NAME)
                    : "http://localhost:8080/";

    static {
        // Registration happens when the class is initialised, so the rule engine only knows
        // "pizzaPopular" after this class has been loaded.
        BuiltinRegistry.theRegistry.register(new PizzaPopularBuiltin());
    }

    /** Public constructor, writes URL on init. */
    public PizzaPopularBuiltin() {
        LOG.info("Using endpoint: {}", PIZZAPOPULAR_WEBSERVICE_URL);
    }

    @Override
    public String getName() {
        // Rules must use exactly this name to reach this builtin.
        return "pizzaPopular";
    }

    @Override
    public int getArgLength() {
        LOG.info("getArgLength() called");
        // Exactly two arguments: the pizza resource first, then the variable that receives the
        // result.
        return 2;
    }

    @Override
    public boolean bodyCall(final Node[] args, final int length, final RuleContext context) {
        // A body call answers false when the service call throws, or when its answer differs from
        // the value that the second argument already has.
        boolean retval = true;
        LOG.info("Starting pizzaPopular bodyCall with {} ({}) args: {}", args.length, length, Arrays.asList(args));
        try {
            retval = handleServiceCall(args, length, context);
        } catch (Exception e) {
            LOG.error("An error occurred while calling PizzaPopular web serivce.", e);
            // A failed call makes the rule body fail instead of passing the exception on to the
            // reasoner.
            retval = false;
        }
        return retval;
    }

    @Override
    public void headAction(final Node[] args, final int length, final RuleContext context) {
        LOG.info("Starting pizzaPopular headAction with {} ({}) args: {}", args.length, length, Arrays.asList(args));
        try {
            handleServiceCall(args, length, context);
        } catch (Exception e) {
            // A head action cannot fail a rule, so an error is only logged and nothing gets bound.
            LOG.error("An error occurred while calling PizzaPopular web serivce.", e);
        }
    }

    /**
     * The actual service call is done here, when an error occurs an exception is thrown this is caught in head and body
     * call methods.
     *
     * @return false when the second argument already has a value other than the answer
     */
    public boolean handleServiceCall(final Node[] args, final int length, final RuleContext context) {
        // A new client is created on every call and closed when the call ends.
        Client client = ClientBuilder.newClient();

        try {
            /* Read first argument. */
            Node pizzaNameVar = getArg(0, args, context);

            /* Read second argument, which is the one to set. */
            Node pizzaPopularVar = getArg(1, args, context);

            LOG.info("concrete: {}, blank: {}, literal: {}, uri: {}, variable: {}", pizzaNameVar.isConcrete(),
                    pizzaNameVar.isBlank(), pizzaNameVar.isLiteral(), pizzaNameVar.isURI(), pizzaNameVar.isVariable());

            // The first argument must be bound to a URI node; a literal or an unbound variable leaves
            // no URI here and the encoding step then fails.
            String decodedUrl = pizzaNameVar.getURI();
            String doubleEncodedUrl = null;
            try {
                /* The resource expects a double encoded ID. */
                doubleEncodedUrl = URLEncoder.encode(URLEncoder.encode(decodedUrl, "UTF-8"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                /* The encodings should always be supported. */
                assert false : "The encoding should always be supported.";
            }

            // The encoded URI is one path segment, so slashes in the pizza URI cannot split the
            // request path.
            WebTarget target = client.target(PIZZAPOPULAR_WEBSERVICE_URL).path("myapp/pizza/popular/")
                    .path(doubleEncodedUrl);

            LOG.info("Sending request to: {}", target.getUri());

            Response r = target.request().get();

            LOG.info("Response: {}", r);

            String value = r.readEntity(String.class);

            LOG.info("Retrieved value {} from service.", value);

            // Any body other than "true", ignoring case, including an empty body, gives false.
            boolean aValue = Boolean.parseBoolean(value);

            // The result is bound as a typed boolean literal.
            Node pizzaPopular = NodeFactory.createLiteral(LiteralLabelFactory.createTypedLiteral(aValue));

            /* Bind the value to the variable. */
            BindingEnvironment be = context.getEnv();
            // A second argument that is already bound must hold this value, or the binding fails.
            return be.bind(pizzaPopularVar, pizzaPopular);
        } finally {
            client.close();
        }
    }
}
