/*
 * Iterates rows from an OLAP data reader as value-first Object arrays and runs each row through
 * the registered converters. A row whose member matches a source member in functionVirtualMap is
 * copied with that member replaced, and the copy is held in a cache that is replayed after the
 * reader is exhausted. In single-calc mode the source row's value may be cleared. hasNext advances
 * the reader, so each next call must follow a hasNext call; close releases the reader and, unless
 * told otherwise, the connection.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.eb.common.olapdao.valueConverter.ValueConverter;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

public class BgmdOlapReader implements AutoCloseable, Iterator {

    private static final Log log = LogFactory.getLog(BgmdOlapReader.class);

    private OlapConnection conn;
    protected OlapDataReader reader;

    protected List<ValueConverter> valueConverters;
    /**
     * Holds the derived rows collected by next; they are replayed only after the reader has no
     * more rows.
     */
    private final List<Object[]> cacheList = Lists.newArrayList();
    private Iterator<Object[]> cacheIterator = Collections.emptyIterator();
    /**
     * Set to true once the reader runs out; from then on hasNext and next read only the cache.
     */
    private boolean useCache = false;

    private boolean singleCalc = false;
    private List<String> selectDims = Lists.newArrayList();
    private Map<String, Map<String, String>> functionVirtualMap = Maps.newHashMap();

    private boolean isCloseConn = true;

    private Map<String, Set<String>> leftMembers = Maps.newHashMap();

    /**
     * Counts the rows produced from the reader. Cached rows return from next before this counter
     * is incremented.
     */
    private int currDataCnt = 0;
    private final OlapReadOption olapReadOption;

    public BgmdOlapReader(OlapConnection conn, OlapDataReader reader, boolean isCloseConn, OlapReadOption olapReadOption) {
        this(conn, reader, olapReadOption);
        this.isCloseConn = isCloseConn;
    }

    public BgmdOlapReader(OlapConnection conn, OlapDataReader reader, OlapReadOption olapReadOption) {
        this.conn = conn;
        this.reader = reader;
        // A null option falls back to a default OlapReadOption, so olapReadOption is never null.
        if (olapReadOption != null) {
            this.olapReadOption = olapReadOption;
        } else {
            this.olapReadOption = new OlapReadOption();
        }
    }

    @Override
    public void close() {
        ShrekOlapUtils.close(reader);
        if (isCloseConn) {
            ShrekOlapUtils.close(conn);
        }
    }

    @Override
    public boolean hasNext() {
        // Checked before reading, and only once the count exceeds the limit. Depending on the
        // option, the reader is closed and an error is thrown, or iteration simply ends.
        if (currDataCnt > olapReadOption.getFetchOlapDataLimit()) {
            log.info("数据量超过预算多维数据查询限制:" + olapReadOption.getFetchOlapDataLimit());
            if (olapReadOption.isDataOverLimitThrowErr()) {
                close();
                throw new KDBizException(ResManager.loadResFormat("数据量超过预算多维数据查询限制“%1”。", "BgmdOlapReader_0", "epm-eb-common", olapReadOption.getFetchOlapDataLimit()));
            } else {
                return false;
            }
        }
        boolean next = false;
        if (reader != null && !useCache) {
            // This call moves the reader onto the row that next then reads.
            next = reader.next();
            if (!next) {
                useCache = true;
                cacheIterator = cacheList.iterator();
            }
        }

        if (useCache) {
            next = cacheIterator.hasNext();
        }
        return next;
    }


    /**
     * Converters run in registration order, each taking the previous converter's output.
     */
    public void registerValueConverter(ValueConverter valueConverter) {
        if (valueConverters == null) {
            valueConverters = new LinkedList<ValueConverter>();
        }
        valueConverters.add(valueConverter);
    }

    @Override
    public Object[] next() {
        // Cached rows come back exactly as stored, without converters or further expansion.
        if (useCache) {
            return cacheIterator.next();
        }

        Object[] values = null;
        if (reader != null) {
            values = new Object[reader.getFieldCount()];
            reader.getValues(values);
        }
        if (valueConverters != null && values != null) {
            for (ValueConverter valueConverter : valueConverters) {
                values = valueConverter.convert(values);
            }
        }

        boolean useSrcValue = false;

        // 组装新数据
        if (values != null && functionVirtualMap != null && !functionVirtualMap.isEmpty()) {
            // Example: selectDims [Account, Entity] with {Entity={E1=E1_fv}} gives index 2, so the
            // row [100, A1, E1] adds [100, A1, E1_fv] to the cache.
            for (Map.Entry<String, Map<String, String>/*srcMember-fvmName*/> entry : functionVirtualMap.entrySet()) {
                String dimNumber = entry.getKey();
                Map<String, String> memberMapping = entry.getValue();
                // 维度在values中的下标（第0位为值）
                int index = selectDims.indexOf(dimNumber) + 1;
                // 按情况生成对应的数据
                for (Map.Entry<String, String> memEntry : memberMapping.entrySet()) {
                    String srcMem = memEntry.getKey();
                    String fvmMem = memEntry.getValue();
                    if (srcMem.equals(values[index])) {
                        // The copy is made before any clearing below, so derived rows keep the
                        // original value.
                        Object[] newArr = new Object[values.length];
                        System.arraycopy(values, 0, newArr, 0, values.length);
                        newArr[index] = fvmMem;
                        cacheList.add(newArr);
                        useSrcValue = true;
                    }
                }
            }
        }

        // 单次计算时，若各维成员都在leftMembers范围内，则清空原数据的值
        if (useSrcValue && singleCalc) {
            // Applies only when this row produced derived rows in single-calc mode. If, for every
            // dimension in leftMembers, the row's member is in that dimension's set, the source
            // row is returned with a null value; an empty leftMembers never clears it.
            boolean isLeafScope = true;
            if (!leftMembers.isEmpty()) {
                for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
                    String dimNumber = entry.getKey();
                    Set<String> members = entry.getValue();
                    int index = selectDims.indexOf(dimNumber) + 1;
                    String member = (String) values[index];
                    if (!members.contains(member)) {
                        isLeafScope = false;
                        break;
                    }
                }
                if (isLeafScope) {
                    values[0] = null;
                }
            }
        }
        currDataCnt += 1;
        return values;
    }

    @Override
    public void forEachRemaining(Consumer action) {
        throw new UnsupportedOperationException("forEachRemaining");
    }

    public List<String> getSelectDims() {
        return selectDims;
    }

    public void setSelectDims(List<String> selectDims) {
        this.selectDims = selectDims;
    }

    public Map<String, Map<String, String>> getFunctionVirtualMap() {
        return functionVirtualMap;
    }

    public void setFunctionVirtualMap(Map<String, Map<String, String>> functionVirtualMap) {
        this.functionVirtualMap = functionVirtualMap;
    }

    public boolean isSingleCalc() {
        return singleCalc;
    }

    public void setSingleCalc(boolean singleCalc) {
        this.singleCalc = singleCalc;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

}
