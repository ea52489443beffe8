// Stand-in for the host platform's cache factory: in-process caches (one per region) and a temporary
// file store that keeps files in memory under download URLs relative to the web address
// ("tempfile/download.do?configKey=tempfile&id=...").
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.id.ID;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
	private final MemTempFileCache tempFiles = new MemTempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region == null ? "" : region, r -> new DistributeSessionlessCache());
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return getDistributeSessionlessCache(region);
	}

	public TempFileCache getTempFileCache() {
		return tempFiles;
	}

	static final class MemTempFileCache implements TempFileCache, TempFileCacheDownloadable {

		private static final String CONFIG_KEY = "tempfile";

		private static final class File implements Content {
			final String name;
			final byte[] data;
			final long expiresAt;

			File(String name, byte[] data, long expiresAt) {
				this.name = name;
				this.data = data;
				this.expiresAt = expiresAt;
			}

			@Override
			public String getFilename() {
				return name;
			}

			@Override
			public InputStream getInputStream() {
				return new ByteArrayInputStream(data);
			}
		}

		private final Map<String, File> files = new ConcurrentHashMap<>();

		@Override
		public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
			try {
				return saveAsUrl(fileName, IOUtils.toByteArray(in), timeoutSeconds);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
			String id = ID.genStringId();
			long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
			files.put(id, new File(fileName, data, expires));
			try {
				return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id + "&name="
						+ URLEncoder.encode(String.valueOf(fileName), StandardCharsets.UTF_8.name());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private File find(String id) {
			File f = id == null ? null : files.get(id);
			if (f != null && f.expiresAt < System.currentTimeMillis()) {
				files.remove(id);
				return null;
			}
			return f;
		}

		private static String idOf(String url) {
			if (url == null) {
				return null;
			}
			int q = url.indexOf('?');
			for (String p : url.substring(q + 1).split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0 && "id".equals(p.substring(0, eq))) {
					try {
						return URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8.name());
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			}
			return url;
		}

		@Override
		public InputStream getInputStream(String url) {
			File f = find(idOf(url));
			return f == null ? null : f.getInputStream();
		}

		@Override
		public boolean exists(String url) {
			return find(idOf(url)) != null;
		}

		@Override
		public void remove(String url) {
			files.remove(idOf(url));
		}

		@Override
		public Content get(String configKey, String id) {
			return find(id);
		}
	}
}
