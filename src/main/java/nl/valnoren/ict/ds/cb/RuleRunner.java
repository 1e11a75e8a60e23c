package nl.valnoren.ict.ds.cb;

import org.apache.jena.rdf.model.InfModel;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.reasoner.rulesys.GenericRuleReasoner;
import org.apache.jena.reasoner.rulesys.Rule;
import org.apache.jena.riot.RDFDataMgr;

/** Example that runs a rules file over Turtle data with the pizza builtins and prints the deductions. */
public class RuleRunner {

	/** Runs the rules of the first argument over the Turtle data of the second and writes the deductions as Turtle. */
	public static void main(final String[] args) throws ClassNotFoundException {
		/* Loading the builtin classes registers them with the rule engine. */
		Class.forName(PizzaPriceBuiltin.class.getName());
		Class.forName(PizzaPopularBuiltin.class.getName());
		// Expects two arguments, the rules location and then the data file; with fewer, this
		// throws before any reasoning.
		GenericRuleReasoner reasoner = new GenericRuleReasoner(Rule.rulesFromURL(args[0]));
		InfModel inf = ModelFactory.createInfModel(reasoner, RDFDataMgr.loadModel(args[1]));
		// Writes only the deduced triples, not the input data, so the output is empty when no rule
		// fires.
		inf.getDeductionsModel().write(System.out, "TTL");
	}
}
