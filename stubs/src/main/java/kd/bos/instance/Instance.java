// Stand-in for the host platform: the name of the cluster this process belongs to (system property
// eb.cluster, "local" when unset).
package kd.bos.instance;

public class Instance {

	public static String getClusterName() {
		return System.getProperty("eb.cluster", "local");
	}
}
