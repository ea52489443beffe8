/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A file store: files kept by path under one directory of this machine (setting
 * eb.fileservice.dir, by default eb-fileservice in the temp directory).
 */
public class FileService {
	private final Path root;

	public FileService(Path root) {
		this.root = root;
	}

	private Path resolve(String path) {
		String relative = path.replace('\\', '/');
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		Path file = root.resolve(relative).normalize();
		if (!file.startsWith(root)) {
			throw new IllegalArgumentException("path outside the file store: " + path);
		}
		return file;
	}

	public boolean exists(String path) {
		return Files.isRegularFile(resolve(path));
	}

	public void delete(String path) {
		try {
			Files.deleteIfExists(resolve(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getInputStream(String path) {
		try {
			return Files.newInputStream(resolve(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Stores the stream's content under the path; returns the path. */
	public String upload(String path, InputStream in) {
		Path file = resolve(path);
		try {
			Files.createDirectories(file.getParent());
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return path;
	}
}
