/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.fileservice.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** File type helpers. */
public class FileUtil {
	private static final Set<String> PREVIEW_EXTS = new HashSet<>(Arrays.asList("doc", "docx", "xls", "xlsx", "ppt",
			"pptx", "pdf", "txt", "jpg", "jpeg", "png", "gif", "bmp"));

	private FileUtil() {
	}

	/** Whether files of this extension can be previewed. */
	public static boolean isExtExist(String ext) {
		return ext != null && PREVIEW_EXTS.contains(ext.toLowerCase(Locale.ENGLISH));
	}
}
