package kd.epm.eb.common.pojo;

import java.util.Map;

public class DynamicEntryEntityPojo {

    private Map<String, Object> headerMap;
    private Object hyperLinkHeaderStringSet;

    public DynamicEntryEntityPojo() {
    }

    public Map<String, Object> getHeaderMap() {
        return headerMap;
    }

    public Object getHyperLinkHeaderStringSet() {
        return hyperLinkHeaderStringSet;
    }
}
