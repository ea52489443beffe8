/*
 * Packs every regular file under a directory into a zip, naming each entry by its path relative to
 * that directory, and unpacks a zip into a directory. Both methods wrap any failure, including
 * per-file errors inside the stream, in a RuntimeException.
 */
package kd.epm.eb.common.utils.compress;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * ZIP 压缩
 */
public class ZipFileUtil {

    /**
     * 压缩目录为zip格式文件
     */
    public static void zipDir(File dirFile, File zipFile) {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
            //获取根路径
            Path dirPath = dirFile.toPath();
            // Directories get no entries of their own, so empty subdirectories are not kept. The
            // zip file itself is skipped so that zipping into the source directory does not read
            // the archive being written.
            Files.walk(dirPath)
                    .filter(path -> !Files.isDirectory(path) && !path.equals(zipFile.toPath()))
                    .forEach(path -> {
                        try {
                            //获取相对路径并存入zip中
                            ZipEntry zipEntry = new ZipEntry(dirPath.relativize(path).toString());
                            zos.putNextEntry(zipEntry);
                            Files.copy(path, zos);
                            zos.closeEntry();
                        } catch (Exception e) {
                            // Lambdas cannot throw checked exceptions, so errors are wrapped here
                            // and stop the walk at the first failing file.
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解压zip格式文件至目录
     */
    public static void unZipToDir(File zipFile, File dirFile) {
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()));) {
            Path targetDir = dirFile.toPath().toAbsolutePath().normalize();
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                File file = new File(dirFile, zipEntry.getName());
                // 防止条目名跳出目标目录
                if (!file.toPath().toAbsolutePath().normalize().startsWith(targetDir)) {
                    throw new IOException("Bad zip entry: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(file.toPath());
                    continue;
                }
                // Parents are created because an archive may list a file without an earlier entry
                // for its directory.
                Files.createDirectories(file.toPath().toAbsolutePath().getParent());
                try (OutputStream fos = Files.newOutputStream(file.toPath())) {
                    // Copies only the current entry's data, because the zip stream reports end of
                    // input at each entry boundary.
                    IOUtils.copy(zis, fos);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
