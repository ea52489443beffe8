/*
 * Collects QFilter conditions in insertion order so a caller can build a query condition step by
 * step and take it out as an array, a list, or one combined filter. Most add methods skip null
 * input and return the builder for chaining. toFilter joins all stored entries with and, while or
 * attaches to the most recent entry instead of appending a new one. retainOrAdd merges a
 * collection-valued condition into a matching stored one, and remove drops entries by field name.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

public class QFBuilder{
    private final List<QFilter> filters = new ArrayList<>(32);

    public List<QFilter> getFilters() {
        // Read-only view over the live list: later additions made through this builder show
        // through it, but callers cannot modify it.
        return Collections.unmodifiableList(this.filters);
    }
    public QFBuilder() {
    }
    public QFBuilder(final String field, final String qc, final Object val) {
        this.filters.add(new QFilter(field, qc, val));
    }
    public QFBuilder(final QFilter filter) {
        if(filter != null){
            this.filters.add(filter);
        }
    }

    /**
     * 添加单个过滤条件，支持单个重构，为 null 时忽略
     * @param filter 当前条件
     * @return QFBuilder
     */
    @SdkDeprecated
    public QFBuilder add(final QFilter filter){
        if(filter != null) {
            this.filters.add(filter);
        }
        return this;
    }


    /**
     * 添加单个过滤条件，支持多个重构
     * @param filters 当前条件
     * @return QFBuilder
     */
    public QFBuilder add(QFilter... filters) {
        if (filters == null || filters.length == 0) {
            return this;
        }
        // Null elements inside the varargs are skipped one by one rather than rejecting the whole
        // call.
        for (QFilter _filter : filters) {
            if (_filter != null) {
                this.filters.add(_filter);
            }
        }
        return this;
    }




    /**
     * 当 filter 和 FILTERS 的 CP法 和字段 相同，值为集合则取交集，否则新增一个条件
     * @param filter
     * @return kd.epm.eb.common.utils.QFBuilder
     */
    public QFBuilder retainOrAdd(QFilter filter) {
        boolean retain = false;
        if(filter == null){
            return this;
        }
        // Only the first stored filter with the same property and comparison, no nested
        // conditions, and collection values on both sides is merged. For example, a stored value
        // [1,2,3] and a new value [2,4] leave the stored value as [2]. The stored filter's
        // collection is changed in place and the new filter is not added.
        for (QFilter _filter : this.filters) {
            if (StringUtils.equals(_filter.getProperty(), filter.getProperty())
                    && StringUtils.equals(_filter.getCP(), filter.getCP())
                    && _filter.getNests(true).isEmpty()
                    && _filter.getValue() instanceof Collection && filter.getValue() instanceof Collection) {
                Collection<?> _collection1 = (Collection<?>) _filter.getValue();
                Collection<?> _collection2 = (Collection<?>) filter.getValue();
                _collection1.retainAll(_collection2); // 取交集
                retain = true;

                break;
            }
        }
        if(!retain){
            add(filter);
        }
        return this;
    }

    /**
     * 添加一组过滤条件
     * @param filters 当前条件
     * @return QFBuilder
     */
    public QFBuilder add(List<QFilter> filters){
        // Unlike the varargs add, null elements in the list are added as they are.
        if (filters != null && !filters.isEmpty()) {
            this.filters.addAll(filters);
        }
        return this;
    }


    /**
     * 添加单个过滤条件，支持单个重构
     * @param field 当前过滤条件的字段
     * @param qc 当前过滤条件的比较方式
     * @param value 当前过滤条件的值
     * @return QFBuilder
     */
    @SdkDeprecated
    public QFBuilder add(String field, String qc, Object value) {
        this.filters.add(new QFilter(field, qc, value));
        return this;
    }

    @SdkDeprecated
    public QFilter[] toArrays(){
        return this.filters.toArray(new QFilter[0]);
    }

    @SdkDeprecated
    public void clear(){
        this.filters.clear();
    }



    /**
     * 上次的条件增加 or 逻辑条件
     * @explain: 上次的条件与下次条件的逻辑关系使用 or 连接
     */
    public QFBuilder or(String field, String qc, Object val) {
        // Needs at least one stored filter, since on an empty builder get(-1) throws
        // IndexOutOfBoundsException. The new condition is combined into the last stored filter,
        // not appended.
        this.filters.get(this.filters.size() - 1).or(new QFilter(field, qc, val));
        return this;
    }

    public QFBuilder or(QFilter qFilter) {
        this.filters.get(this.filters.size() - 1).or(qFilter);
        return this;
    }

    /**
     * 在 QFBuilder 添加一个 and 条件
     * @explain: 上次的条件与下次条件的逻辑关系使用 and 连接
     */
    public QFBuilder and(String field, String qc, Object val) {
        // Both branches append a new filter at the end, which toFilter later joins with and.
        if (filters.isEmpty()){
            this.add(field, qc, val);
        }else {
            this.filters.add(new QFilter(field, qc, val));
        }
        return this;
    }

    /**
     * 去除指定字段条件
     * @param field
     * @return kd.epm.eb.common.utils.QFBuilder
     */
    public QFBuilder remove(String field) {
        if (this.filters.isEmpty() || field == null){
            return this;
        }
        // Matches are gathered first and removed afterwards, since removing during the for-each
        // would throw ConcurrentModificationException. Matching ignores case.
        List<QFilter> removes = new ArrayList<>();
        for (QFilter _filter : this.filters) {
            if (field.equalsIgnoreCase(_filter.getProperty())){
                removes.add(_filter);
            }
        }
        if (!removes.isEmpty()){
            this.filters.removeAll(removes);
        }
        return this;
    }

    @SdkDeprecated
    public QFilter[] toArray(){
        return this.filters.toArray(new QFilter[0]);
    }

    /**
     * @return java.util.List<kd.bos.orm.query.QFilter> 返回一个 QFilter 条件列表
     */
    public List<QFilter> toList(){
        // Arrays.asList over a fresh array gives a fixed-size list detached from the builder; add
        // and remove on it throw UnsupportedOperationException.
        return Arrays.asList(this.toArray()); // 长度固定
    }

    public QFilter toFilter(){
        // Returns null for an empty builder. The and calls go to the object returned by copy() of
        // the first entry, so [a, b, c] yields copy(a) and b and c.
        QFilter filter  = null;
        for (QFilter _filter : this.filters) {
            if (filter == null) {
                filter = _filter.copy();
                continue;
            }
            filter.and(_filter);
        }
        return filter;
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    @Override
    public String toString() {
        QFilter filter = this.toFilter();
        if (filter != null){
            return filter.toString();
        }
        // With no filters, falls back to Object's default text.
        return super.toString();
    }
}
