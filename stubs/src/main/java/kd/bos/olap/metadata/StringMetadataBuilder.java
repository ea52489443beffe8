package kd.bos.olap.metadata;

/**
 * Stand-in for the OLAP server client (host platform): asks a reader to give members back by
 * their names, as text.
 */
public final class StringMetadataBuilder {

	public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

	private StringMetadataBuilder() {
	}
}
