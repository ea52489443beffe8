// Stand-in for the host platform: how a distributed cache entry is kept; the in-process stand-in cache keeps
// every entry alike, so the policy only has to be given.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	public DistributeCacheHAPolicy(boolean backup, boolean local) {
	}
}
