package kd.epm.eb.common.impexp;

/**
 * One file of a zip export: its name, its kind and its content (a workbook, or the cache url of a
 * file already written).
 */
public class ZipFileData {

    private final String fileName;
    private final ZipFileType fileType;
    /**
     * Typed as Object. Readers cast it according to fileType, and nothing here checks that the two
     * match.
     */
    private final Object data;

    public ZipFileData(String fileName, ZipFileType fileType, Object data) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public ZipFileType getFileType() {
        return fileType;
    }

    public Object getData() {
        return data;
    }
}
