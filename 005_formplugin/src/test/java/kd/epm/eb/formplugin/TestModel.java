package kd.epm.eb.formplugin;

/**
 * The test model of 002_eb (its test jar), with the seed of a model and its members for the scenario
 * runner.
 */
public class TestModel extends kd.epm.eb.business.TestModel {

	public TestModel(long id, long lastId) {
		super(id, lastId);
	}

	/** The seed, for the scenario runner, of a model and its Entity dimension. */
	public static String scenarioModel(long model, long dimension) {
		// The model's number, show number and name are all "M" plus its id; 960 gives "M960".
		return "\"epm_model\": [{\"id\": " + model + ", \"number\": \"M" + model + "\", \"shownumber\": \"M" + model
				+ "\", \"name\": \"M" + model + "\", \"reporttype\": \"7\"}],"
				+ "\"epm_dimension\": [{\"id\": " + dimension + ", \"model\": " + model + ", \"number\": \"Entity\", "
				+ "\"name\": \"Entity\", \"shortnumber\": \"E\", \"dseq\": 1,"
				+ " \"membermodel\": \"epm_entitymembertree\", \"issysdimension\": true, \"version\": 0}],";
	}

	/** The fields, for the scenario runner, that an entity member of the model holds wherever it stands. */
	public static String scenarioMember(long model, long dimension, String number) {
		// This is not a whole object. It has no braces, id, number or parent, and it ends in ", "
		// so the caller can add those.
		return String.format("\"name\": \"%1$s\", \"shownumber\": \"%1$s\", \"simplename\": \"%1$s\", \"aggoprt\": \"ADD\", "
				+ "\"membersource\": \"0\", \"disable\": false, \"enable\": true, \"storagetype\": \"1\", \"model\": %2$d, "
				+ "\"dimension\": %3$d, ", number, model, dimension);
	}
}
