package nl.valnoren.ict.ds.cb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Statement;
import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.Test;

/** Runs the example rules with both builtins in Jena's rule engine through RuleRunner. */
public class BuiltinsTest {

	/** Namespace of the example pizzas. */
	private static final String PZ = "http://www.co-ode.org/ontologies/pizza/pizza.owl#";

	/** Runs the example and reads the deductions it prints. */
	private static Model runExample() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// RuleRunner prints its deductions to standard output, so it is captured here and read
		// back as Turtle.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			RuleRunner.main(new String[] {"example/pizza.rules", "example/pizzas.ttl" });
		} finally {
			// Restoring in finally keeps System.out from staying redirected for later tests when
			// the run fails.
			System.setOut(out);
		}
		return ModelFactory.createDefaultModel().read(new ByteArrayInputStream(printed.toByteArray()), null, "TTL");
	}

	/** Returns the literal deduced for the pizza and property, or null when none was. */
	private static Literal deduced(final Model model, final String pizza, final String property) {
		// If several values were deduced for the same property, any one of them is returned.
		Statement s = model.getResource(PZ + pizza).getProperty(model.getProperty(PZ + property));
		return (s == null) ? null : s.getLiteral();
	}

	/** Known pizzas get their price and popularity; an unknown one no price and not popular. */
	@Test
	public void bindsAnswersOfTheBackEnd() throws Exception {
		// The builtins reach the back end at BASE_URI, so it must be running before the rules run.
		// Shutting it down in finally frees the port for other tests.
		HttpServer server = Main.startServer();
		try {
			Model model = runExample();
			Literal price = deduced(model, "Margherita", "hasPrice");
			assertEquals(XSDDatatype.XSDdouble, price.getDatatype());
			// The back end answers "8.50", which the rule turns into the double 8.5; a delta of 0
			// demands that exact value.
			assertEquals(8.5, price.getDouble(), 0);
			assertEquals(XSDDatatype.XSDboolean, deduced(model, "Margherita", "isPopular").getDatatype());
			assertTrue(deduced(model, "Margherita", "isPopular").getBoolean());
			assertFalse(deduced(model, "Napoletana", "isPopular").getBoolean());
			// The unknown pizza gets no price triple, yet it still gets a popularity of false.
			assertNull(deduced(model, "Hawaiian", "hasPrice"));
			assertFalse(deduced(model, "Hawaiian", "isPopular").getBoolean());
		} finally {
			server.shutdownNow();
		}
	}

	/** Without the back end neither rule fires. */
	@Test
	public void noRuleFiresWithoutServer() throws Exception {
		// This passes only when nothing listens at BASE_URI, since this test starts no server.
		assertTrue(runExample().isEmpty());
	}
}
