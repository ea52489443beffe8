package kd.epm.eb.common.pojo;

import java.util.Map;
import java.util.Set;

/**
 * A dynamic entry grid: column key to column title, and the columns shown as hyperlinks.
 */
public class DynamicEntryEntityPojo {

    private Map<String, String> headerMap;
    /**
     * Column keys, kept apart from the titles in headerMap.
     */
    private Set<String> hyperLinkHeaderStringSet;

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        // Kept as given, so later changes the caller makes show here.
        this.headerMap = headerMap;
    }

    public Set<String> getHyperLinkHeaderStringSet() {
        return hyperLinkHeaderStringSet;
    }

    public void setHyperLinkHeaderStringSet(Set<String> hyperLinkHeaderStringSet) {
        this.hyperLinkHeaderStringSet = hyperLinkHeaderStringSet;
    }
}
