package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP server client (host platform): a data-lock scope as a slice, members per
 * dimension.
 */
public class SliceScopeItemV2 extends CubeDataScopeItem {

	private static final long serialVersionUID = 1L;

	public SliceScopeItemV2(String name) {
		super(name);
	}
}
