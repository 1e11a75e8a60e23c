package nl.valnoren.ict.ds.cb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Statement;
import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the example rules with both builtins in Jena's rule engine through RuleRunner. */
public class BuiltinsTest {

	/** Namespace of the example pizzas. */
	private static final String PZ = "http://www.co-ode.org/ontologies/pizza/pizza.owl#";

	/** Folder for the rules and data of a single test. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the example and reads the deductions it prints. */
	private static Model runExample() throws Exception {
		return run("example/pizza.rules", "example/pizzas.ttl");
	}

	/** Runs the rules over the data and reads the deductions that RuleRunner prints. */
	private static Model run(final String rules, final String data) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			RuleRunner.main(new String[] {rules, data });
		} finally {
			System.setOut(out);
		}
		return ModelFactory.createDefaultModel().read(new ByteArrayInputStream(printed.toByteArray()), null, "TTL");
	}

	/** Returns the literal deduced for the pizza and property, or null when none was. */
	private static Literal deduced(final Model model, final String pizza, final String property) {
		Statement s = model.getResource(PZ + pizza).getProperty(model.getProperty(PZ + property));
		return (s == null) ? null : s.getLiteral();
	}

	/** Known pizzas get their price and popularity; an unknown one no price and not popular. */
	@Test
	public void bindsAnswersOfTheBackEnd() throws Exception {
		HttpServer server = Main.startServer();
		try {
			Model model = runExample();
			Literal price = deduced(model, "Margherita", "hasPrice");
			assertEquals(XSDDatatype.XSDdouble, price.getDatatype());
			assertEquals(8.5, price.getDouble(), 0);
			assertEquals(XSDDatatype.XSDboolean, deduced(model, "Margherita", "isPopular").getDatatype());
			assertTrue(deduced(model, "Margherita", "isPopular").getBoolean());
			assertFalse(deduced(model, "Napoletana", "isPopular").getBoolean());
			assertNull(deduced(model, "Hawaiian", "hasPrice"));
			assertFalse(deduced(model, "Hawaiian", "isPopular").getBoolean());
		} finally {
			server.shutdownNow();
		}
	}

	/** A second argument that is already bound lets the rule fire only when it equals the answer. */
	@Test
	public void boundSecondArgumentMustMatchTheAnswer() throws Exception {
		Path rules = folder.newFile("listed.rules").toPath();
		Files.write(rules, ("@prefix pz: <" + PZ + ">.\n"
				+ "[price: (?p pz:listedPrice ?x) pizzaPrice(?p, ?x) -> (?p pz:priceConfirmed ?x)]\n"
				+ "[popular: (?p pz:listedPopular ?x) pizzaPopular(?p, ?x) -> (?p pz:popularConfirmed ?x)]\n")
				.getBytes(StandardCharsets.UTF_8));
		Path data = folder.newFile("listed.ttl").toPath();
		Files.write(data, ("@prefix pz: <" + PZ + ">.\n"
				+ "pz:Margherita pz:listedPrice 8.5e0; pz:listedPopular true.\n"
				+ "pz:Napoletana pz:listedPrice 1.0e0; pz:listedPopular true.\n").getBytes(StandardCharsets.UTF_8));
		HttpServer server = Main.startServer();
		try {
			Model model = run(rules.toString(), data.toString());
			assertEquals(8.5, deduced(model, "Margherita", "priceConfirmed").getDouble(), 0);
			assertTrue(deduced(model, "Margherita", "popularConfirmed").getBoolean());
			assertNull(deduced(model, "Napoletana", "priceConfirmed"));
			assertNull(deduced(model, "Napoletana", "popularConfirmed"));
		} finally {
			server.shutdownNow();
		}
	}

	/** Without the back end neither rule fires. */
	@Test
	public void noRuleFiresWithoutServer() throws Exception {
		assertTrue(runExample().isEmpty());
	}
}
