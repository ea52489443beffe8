/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The file stores: attachments are kept under the directory of setting eb.fileservice.dir. */
public class FileServiceFactory {
	private static FileService attachmentFileService;

	private FileServiceFactory() {
	}

	public static synchronized FileService getAttachmentFileService() {
		if (attachmentFileService == null) {
			String dir = System.getProperty("eb.fileservice.dir",
					Paths.get(System.getProperty("java.io.tmpdir"), "eb-fileservice").toString());
			Path root = Paths.get(dir).toAbsolutePath().normalize();
			attachmentFileService = new FileService(root.resolve("attachment"));
		}
		return attachmentFileService;
	}
}
