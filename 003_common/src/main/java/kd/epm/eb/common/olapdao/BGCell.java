/*
 * Holds one cube cell as a map from dimension number to member number, plus a value, a previous
 * value, an update time and a flag. Callers turn a cell into lookup keys: getKey and getKey2 join
 * member numbers with '!' in a given dimension order, and getKey2 remembers its result through a
 * weak reference. getMemberKey builds an array with member numbers from index 1 onward and keeps
 * it.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

public class BGCell implements Serializable {

    private static final long serialVersionUID = -7015733594649375323L;

    /**
     * Maps dimension number to member number; the constructors and setter store the given map
     * itself, and every key and lookup method reads from it.
     */
    private Map<String, String> memberMap;
    private Object value;

    private Object oldValue;

    private long updateTime;

    private boolean isMi;
    /**
     * Built once by getMemberKey and then returned unchanged, even if the member map or the
     * dimension list changes later.
     */
    private Object[] memberKey;


    public BGCell() {
    }

    public BGCell(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    /**
     * Appends members in the order of dimNumbers, or in the map's own iteration order when
     * dimNumbers is null, each followed by '!', then drops the trailing '!'. For example,
     * [Account, Entity] with {Account=A1, Entity=E1} gives "A1!E1". A dimension missing from the
     * map adds the text null, and a null map gives "".
     */
    public String getKey(List<String> dimNumbers) {
        final StringBuilder sb = new StringBuilder();
        if (memberMap != null) {
            if (dimNumbers != null) {
                for (String dimNumber : dimNumbers) {
                    sb.append(this.memberMap.get(dimNumber)).append('!');
                }
            } else {
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    sb.append(entry.getValue()).append('!');
                }
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public Object[] getMemberKey(List<Dimension> dimensionList) {
        if (memberKey == null) {
            // Slot 0 is left null so the member of dimension i lands at i + 1, the same
            // value-first layout that BGCells.toArray produces.
            memberKey = new Object[dimensionList.size() + 1];
            for (int i = 0; i < dimensionList.size(); i++) {
                Dimension dimension = dimensionList.get(i);
                memberKey[i + 1] = memberMap.get(dimension.getNumber());
            }
        }
        return memberKey;
    }

    @JsonIgnore
    @JSONField(serialize = false, deserialize = false)
    private transient WeakReference<String> cellKey = null;

    public void setCellKey(String cellKey) {
        this.cellKey = new WeakReference<>(cellKey);
    }

    /**
     * Joins members the same way as getKey but by Dimension numbers, and caches the result. A
     * cached key is returned without checking that dimensionList matches the list it was built
     * from.
     */
    public String getKey2(List<Dimension> dimensionList) {
        String _key = cellKey != null ? cellKey.get() : null;
        if (_key != null) {
            return _key;
        }
        final StringBuilder sb = new StringBuilder();
        if (memberMap != null) {
            if (dimensionList != null) {
                for (Dimension dimNumber : dimensionList) {
                    sb.append(this.memberMap.get(dimNumber.getNumber())).append('!');
                }
            } else {
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    sb.append(entry.getValue()).append('!');
                }
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        _key = sb.toString();
        setCellKey(_key);
        return _key;
    }


    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Returns members in the order the dimensions are given, with null for any dimension absent
     * from the map.
     */
    public String[] getMeta(String... dimensions) {
        int index = 0;
        String[] metas = new String[dimensions.length];
        for (String _dimension : dimensions) {
            metas[index++] = memberMap.get(_dimension);
        }
        return metas;
    }

    public boolean isMi() {
        return isMi;
    }

    public void setMi(boolean mi) {
        isMi = mi;
    }

    @Override
    public String toString() {
        return "BGCell{" +
                "value=" + value +
                ", memberMap=" + memberMap +
                '}';
    }
}
