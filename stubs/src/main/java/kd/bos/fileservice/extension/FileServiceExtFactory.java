/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.fileservice.extension;

/** The file store extensions. */
public class FileServiceExtFactory {
	private static final FileServiceExt ATTACH = new FileServiceExt();

	private FileServiceExtFactory() {
	}

	public static FileServiceExt getAttachFileServiceExt() {
		return ATTACH;
	}
}
