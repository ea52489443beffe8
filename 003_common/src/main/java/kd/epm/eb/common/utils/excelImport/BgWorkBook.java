/*
 * Reads .xlsx sheets as streamed XML. The OPC package is opened lazily from the input stream, each
 * sheet part goes through one shared SAX reader, and a BgSheetHandler turns row, c, v and t
 * elements into String arrays collected in a BgSheet. Values marked as shared strings are looked
 * up in the package's shared strings table. Per-sheet row and cell limits are checked as each row
 * starts and abort the parse with KDBizException; a limit of 0 turns its check off. Sheets parsed
 * under a name are cached.
 */
package kd.epm.eb.common.utils.excelImport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class BgWorkBook implements AutoCloseable {

    private final InputStream inputStream;

    protected InputStream getInputStream() {
        return inputStream;
    }

    private OPCPackage opcPackage = null;

    /**
     * Opened on first use and then reused, so getSheetIterator and every parse read the same
     * package.
     */
    protected OPCPackage getOpcPackage() throws Exception {
        if (opcPackage == null) {
            opcPackage = OPCPackage.open(getInputStream());
        }
        return opcPackage;
    }

    private XMLReader reader = null;

    /**
     * One reader serves all parses and each parse installs its own handler, so parses on one
     * workbook must run one after another.
     */
    protected XMLReader getParser() throws SAXException {
        if (reader == null) {
            reader = XMLReaderFactory.createXMLReader();
        }
        return reader;
    }

    /**
     * Both sheet limits are 0, which turns off the row and cell checks.
     */
    public BgWorkBook(@NotNull InputStream inputStream) {
        this(inputStream, 0, 0);
    }

    private final int maxRows;

    public int getMaxRows() {
        return maxRows;
    }

    private final int maxCells;

    public int getMaxCells() {
        return maxCells;
    }

    private final int maxSheetRows;

    public int getMaxSheetRows() {
        return maxSheetRows;
    }

    private final int maxSheetCells;

    public int getMaxSheetCells() {
        return maxSheetCells;
    }

    public BgWorkBook(@NotNull InputStream inputStream, int maxSheetRows, int maxSheetCells) {
        this.inputStream = inputStream;
        this.maxRows = 0;
        this.maxCells = 0;
        this.maxSheetRows = maxSheetRows;
        this.maxSheetCells = maxSheetCells;
    }

    /**
     * Each stream this yields can be passed to parse, using the iterator's current sheet name as
     * the cache key.
     */
    public XSSFReader.SheetIterator getSheetIterator() throws Exception {
        XSSFReader xssfReader = new XSSFReader(getOpcPackage());
        return (XSSFReader.SheetIterator) xssfReader.getSheetsData();
    }

    private final Map<String, BgSheet> sheetMap = Maps.newHashMapWithExpectedSize(8);

    protected Map<String, BgSheet> getSheetMap() {
        return sheetMap;
    }

    @NotNull
    public BgSheet parse(String sheetName, @NotNull InputStream sheetInputStream) throws Exception {
        // An empty name skips the cache and always parses the stream.
        if (StringUtils.isEmpty(sheetName)) {
            return parse(sheetInputStream);
        }
        // The first parse under a name is kept; later calls with that name return it and leave
        // their stream unread.
        BgSheet _sheet = getSheetMap().get(sheetName);
        if (_sheet == null) {
            _sheet = parse(sheetInputStream);
            getSheetMap().put(sheetName, _sheet);
        }
        return _sheet;
    }

    private BgSheet parse(@NotNull InputStream sheetInputStream) throws Exception {
        // The shared strings table is loaded again for each sheet parsed.
        ReadOnlySharedStringsTable stringsTable = new ReadOnlySharedStringsTable(getOpcPackage());
        BgSheetHandler handler = new BgSheetHandler(this, stringsTable);
        getParser().setContentHandler(handler);
        // Any document that contains a DOCTYPE declaration makes the parse fail.
        getParser().setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        getParser().parse(new InputSource(sheetInputStream));
        return handler.getSheet();
    }

    @Override
    public void close() throws Exception {
        POIUtils.safeClose(getInputStream());
        POIUtils.safeClose(getOpcPackage());
    }

    /**
     * One handler fills one BgSheet, and it reuses a single row buffer and a single text buffer
     * across rows and cells.
     */
    public static class BgSheetHandler extends DefaultHandler {
        private final BgWorkBook workBook;
        private final ReadOnlySharedStringsTable sharedStringsTable;

        public BgSheetHandler(@NotNull BgWorkBook workBook, ReadOnlySharedStringsTable sharedStringsTable) {
            this.workBook = workBook;
            this.sharedStringsTable = sharedStringsTable;
        }

        private boolean inValue = false;
        private boolean isSharedString = false;

        private int currentCol = -1;

        private final BgSheet bgSheet = new BgSheet();
        private final List<String> row = CollectionUtils.asNullList(24);
        private final StringBuilder value = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Elements are matched on qName without namespace prefixes; all other elements are
            // ignored.
            switch (qName) {
                case "v":
                case "t":
                    beginValue(attributes);
                    break;
                case "c":
                    beginCell(attributes);
                    break;
                case "row":
                    beginRow(attributes);
                    break;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (inValue) {
                // SAX may deliver an element's text in several chunks, so the pieces are joined
                // here and read only in endValue.
                value.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            switch (qName) {
                case "v":
                case "t":
                    endValue();
                    break;
                case "c":
                    endCell();
                    break;
                case "row":
                    endRow();
                    break;
            }
        }

        protected void beginRow(Attributes attributes) {
            // The limits are checked against rows already stored, before the new row is read.
            checkRowCount();
            checkCellCount();
            CollectionUtils.full(row, null);
        }

        protected void endRow() {
            String[] rowData = CollectionUtils.autoToArrays(row, new String[0]);
            getSheet().addRow(rowData);
            // currentCol still holds the last cell's column, so currentCol + 1 is offered as the
            // row width; setSheetRealCol keeps the largest value, and the reset to -1 makes an
            // empty row offer 0.
            getSheet().setSheetRealCol(currentCol + 1);
            currentCol = -1;
        }

        protected void beginCell(Attributes attributes) {
            currentCol = POIUtils.parseColumn(attributes.getValue("r"));
            String cellType = attributes.getValue("t");
            // Only t="s" marks a shared string; other cells, including inline strings read from t
            // elements, keep their text as written.
            isSharedString = cellType != null && cellType.equals("s");
        }

        protected void endCell() {
        }

        protected void beginValue(Attributes attributes) {
            inValue = true;
            value.setLength(0);
        }

        protected void endValue() {
            inValue = false;
            // For a shared string the trimmed text is an index, e.g. "3" becomes the trimmed
            // fourth table entry. The flag is then cleared so the next cell starts as plain text.
            String cellValue = value.toString().trim();
            if (isSharedString && sharedStringsTable != null) {
                int index = Integer.parseInt(cellValue);
                cellValue = sharedStringsTable.getItemAt(index).toString().trim();
                isSharedString = false;
            }
            CollectionUtils.autoFill(row, currentCol - 1, cellValue);
        }

        protected void checkRowCount() {
            if (workBook.getMaxSheetRows() > 0 && getSheet().getRowCount() > workBook.getMaxSheetRows()) {
                throw new KDBizException(new ErrorCode("BgSheetMaxRowError", ResManager.loadResFormat("excel文件(%1)表页超出系统限制最大行数(%1)，请调整后重新导入。", "BgWorkBook_0", "epm-eb-common", workBook.getMaxSheetRows())));
            }
        }

        protected void checkCellCount() {
            if (workBook.getMaxSheetCells() > 0) {
                // rows stored × widest row so far; e.g. 100 rows with a widest row of 12 gives
                // 1200, which fails a limit of 1000.
                int colCount = getSheet().getRowCount() * getSheet().getColCount();
                if (colCount > workBook.getMaxSheetCells()) {
                    throw new KDBizException(ResManager.loadResFormat("excel文件(%1)表页超出系统限制最大单元格数(%1)，请调整后重新导入。", "BgWorkBook_1", "epm-eb-common", workBook.getMaxSheetCells()));
                }
            }
        }

        public BgSheet getSheet() {
            return bgSheet;
        }
    }

    /**
     * Rows are String arrays that can differ in length, and colCount tracks the longest one.
     */
    public static class BgSheet {
        public int getRowCount() {
            return rows.size();
        }

        private int colCount = 0;

        public void setColCount(int colCount) {
            this.colCount = colCount;
        }

        public int getColCount() {
            return colCount;
        }

        private int sheetRealCol = 0;

        public int getSheetRealCol() {
            return sheetRealCol;
        }

        public void setSheetRealCol(int sheetRealCol) {
            // The value only grows; a smaller width leaves the stored one unchanged.
            this.sheetRealCol = Math.max(sheetRealCol, this.sheetRealCol);
        }

        private final List<String[]> rows = Lists.newArrayListWithExpectedSize(1024);

        private List<String[]> getRows() {
            return rows;
        }

        public void addRow(@NotNull String[] row) {
            getRows().add(row);
            setColCount(Math.max(getColCount(), row.length));
        }

        public String[] get(int rowIndex) {
            // An out-of-range index gives null rather than an exception.
            if (rowIndex < 0 || rowIndex >= rows.size()) {
                return null;
            }
            return rows.get(rowIndex);
        }

        public String getValue(String[] row, int colIndex) {
            return POIUtils.getStringValue(row, colIndex, "");
        }

        public String getValue(String[] row, int colIndex, String defaultValue) {
            return POIUtils.getStringValue(row, colIndex, defaultValue);
        }

        public List<String> getValues(int beginRowIndex, int colIndex) {
            // Returns an empty list when the start row is past the end or the column lies beyond
            // the widest row. Otherwise it collects that column from beginRowIndex onward and
            // skips null results.
            if (beginRowIndex > getRowCount() || colIndex >= getColCount()) {
                return Collections.emptyList();
            }
            List<String> values = Lists.newArrayListWithExpectedSize(getRowCount());
            for (int i = beginRowIndex; i < getRowCount(); i++) {
                String value = getValue(get(i), colIndex);
                if (value != null) {
                    values.add(value);
                }
            }
            return values;
        }
    }
}
