package kd.epm.eb.algo.olap;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): an open
 * connection to a cube of the engine, with what it calculates and its time limit.
 */
public class Connection {

	private final MetadataAPI metadataAPI = new MetadataAPI();
	private int outTime;
	private boolean closed;

	public MetadataAPI getMetadataAPI() {
		return metadataAPI;
	}

	/** Minutes a query may run. */
	public void setOutTime(int outTime) {
		this.outTime = outTime;
	}

	public int getOutTime() {
		return outTime;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() throws OlapException {
		closed = true;
	}
}
