package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

/**
 * Stand-in for the OLAP server client (host platform): a named server function with text
 * arguments; the answer is a property bag. The replacement server answers: getServerVersion
 * (version), getCubeCount (count), existCube(name), existDimension(cubeName, name),
 * getMembers(cubeName, dimension, onlyLeaf), getFactors(cubeName, dimension, member),
 * getCubeMeasures(prefixName), clearCubeData(cubeName), getCubeDataLockRule(cubeName, name),
 * getCubeDataLockRuleNames(cubeName), queryTransactionTraceInfo(cellKey, measureName,
 * deadlineTime, limit), queryTransactionCommandInfo(transactionIds), and for
 * {@link PersistentSandboxBuilder} createPersistentSandbox(name, measures) and
 * dropPersistentSandbox(name).
 */
public class FunctionCommandInfo extends CommandInfo {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final PropertyBag parameters;

	public FunctionCommandInfo(String name, PropertyBag parameters) {
		this.name = name;
		this.parameters = parameters == null ? new PropertyBag() : parameters;
	}

	public String getName() {
		return name;
	}

	public PropertyBag getParameters() {
		return parameters;
	}

	/** The number of cubes the server holds. */
	public static int getCubeCount(OlapConnection conn) {
		PropertyBag result = new OlapCommand(conn, new FunctionCommandInfo("getCubeCount", null)).executeFunction();
		return Integer.parseInt(result.get("count"));
	}
}
