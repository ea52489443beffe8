// Stand-in for the host platform: how many values an "in" condition takes at most before the caller splits it.
package kd.bos.orm.query.hugein;

public class HugeInConfig {

	public static int inMaxSize() {
		return Integer.getInteger("eb.orm.inMaxSize", 1000);
	}
}
