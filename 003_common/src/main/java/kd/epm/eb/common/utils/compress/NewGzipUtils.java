/*
 * Turns objects into gzip-compressed bytes and back, carried as ISO-8859-1 strings, Base64
 * strings, or UTF-8 text files holding Base64. Writing goes object to SerializationUtils.toByte to
 * gzip. Reading inflates the gzip data and decodes it with a java.io ObjectInputStream. Null or
 * empty input yields null on both sides. Read failures surface as KDBizException or
 * RuntimeException.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.StringUtils;

/**
 * gzip 压缩工具
 */
public class NewGzipUtils {

	private static Log log = LogFactory.getLog(NewGzipUtils.class);

	private static final int BUFFER_SIZE = 8192;

	public static String compress(Object object) {
		if (object == null)
			return null;
		// ISO-8859-1 maps each byte 0-255 to exactly one char, so unCompress recovers the same
		// bytes with getBytes in that charset.
		return new String(compressToByte(object), StandardCharsets.ISO_8859_1);
	}

	/**
	 * 压缩并转为Base64字符串
	 */
	public static String compressToBase64(Object object) {
		if (object == null)
			return null;
		// The compressed byte array itself is serialized to Base64, so the reader must deserialize
		// it back to a byte[] before inflating.
		return SerializationUtils.serializeToBase64(compressToByte(object));
	}

	public static Object unCompress(String compressData) {
		if (compressData == null) {
			return null;
		}
		if (StringUtils.isEmpty(compressData)) {
			return null;
		}
		return fromByte(compressData.getBytes(StandardCharsets.ISO_8859_1));
	}

	@SuppressWarnings("unchecked")
	public static <T> T unCompressFormBase64(String compressData) {
		if (compressData == null) {
			return null;
		}
		if (StringUtils.isEmpty(compressData)) {
			return null;
		}
		return (T) fromByte(
				(byte[]) SerializationUtils.deSerializeFromBase64(compressData));
	}

	public static Object fromByte(byte[] bytes) {
		byte[] _bytes = unCompressToByte(bytes);

		// Null here covers null or empty input as well as a gzip stream that inflates to zero
		// bytes.
		if (_bytes == null || _bytes.length == 0) {
			return null;
		}

		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(_bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		} catch (InvalidClassException e1) {
			log.error("class-not-suit：", e1.getMessage());
			throw new KDBizException(e1.getMessage());
		} catch (ClassNotFoundException e2) {
			log.error("class-not-found：", e2.getMessage());
			throw new KDBizException(e2.getMessage());
		} catch (StreamCorruptedException e3) {
			log.error("stream-occruped", e3.getMessage());
			throw new KDBizException(e3.getMessage());
		} catch (IOException e) {
			log.error("IO-exception：", e.getMessage());
			throw new KDBizException(e.getMessage());
		}

	}

	/**
	 * gzip 压缩
	 */
	private static byte[] compressToByte(Object object) {

		if (object == null)
			return null;

		try (ByteArrayOutputStream out = new ByteArrayOutputStream(
				BUFFER_SIZE);
				GZIPOutputStream gzipOs = new GZIPOutputStream(out);) {
			gzipOs.write(SerializationUtils.toByte(object));
			// finish writes the gzip trailer before the buffer is read; without it toByteArray
			// would return an incomplete stream.
			gzipOs.finish();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("gzip compress error.", e);
		}
	}

	/**
	 * gzip 解压
	 */
	private static byte[] unCompressToByte(byte[] bytes) {

		if (bytes == null || bytes.length == 0) {
			return null;
		}

		try (ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
				ByteArrayInputStream in = new ByteArrayInputStream(bytes);
				GZIPInputStream gzipIs = new GZIPInputStream(in);) {

			byte[] buffer = new byte[BUFFER_SIZE];
			int length;
			// Reads in 8 KB chunks until end of stream. Input that is not valid gzip raises
			// IOException, which is rethrown unchecked.
			while ((length = gzipIs.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			throw new RuntimeException("gzip uncompress error.", ex);
		}
	}

	public static void compressToFile(Object object, String fieldName) throws IOException {
		if (object == null)
			return;
		if (fieldName == null)
			return;
		// fieldName is used as a file path, and missing parent directories are created before
		// writing.
		Path path = Paths.get(fieldName);
		Path parentDir = path.getParent();
		if (parentDir != null && !Files.exists(parentDir)) {
			Files.createDirectories(parentDir);
		}
		String str = NewGzipUtils.compressToBase64(object);
		// 写入文件
		StandardOpenOption option = StandardOpenOption.TRUNCATE_EXISTING;
		// CREATE together with TRUNCATE_EXISTING makes a new file or fully overwrites an existing
		// one.
		Files.write(path, str.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, option);
	}

	public static Object unCompressFromFile(URI uri) throws IOException {
		if (uri == null)
			return null;
		// A relative URI returns null, since Paths.get accepts only absolute URIs.
		if (!uri.isAbsolute())
			return null;
		// 读取文件
		try (Stream<String> stream = Files.lines(Paths.get(uri), StandardCharsets.UTF_8)) {
			// The whole file is read, its lines joined with newlines, and the text passed to the
			// Base64 reader.
			String context = stream.collect(Collectors.joining("\n"));
			return NewGzipUtils.unCompressFormBase64(context);
		}
		
	}

}
