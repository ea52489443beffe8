/*
 * Collects the members a template uses, grouped by where they appear: view members, page members
 * and row/column members, each a map from a string key to a set of member strings, plus per-area
 * detail in AreaMemberRel and the set of dimensions supplied by variables. All values are set and
 * read through accessors with no defaults, so every map, list and set stays null until a setter
 * fills it. Collections are stored as passed, not copied.
 */
package kd.epm.eb.common.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Members a template uses: by view, on the page, in rows and columns, per area, and the dimensions
 * given by variables.
 */
public class TemplateMemberModel {

    /**
     * Kept as a plain string; no values are checked here.
     */
    private String templateType;
    private Map<String, Set<String>> viewMember;
    private Map<String, Set<String>> pageMember;
    private Map<String, Set<String>> rowColMember;
    /**
     * One entry per area; each entry has its own row/column map, kept apart from the template-wide
     * rowColMember.
     */
    private List<AreaMemberRel> areaMemberRelList;
    private Set<String> varDimSet;

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Map<String, Set<String>> getViewMember() {
        return viewMember;
    }

    public void setViewMember(Map<String, Set<String>> viewMember) {
        this.viewMember = viewMember;
    }

    public Map<String, Set<String>> getPageMember() {
        return pageMember;
    }

    public void setPageMember(Map<String, Set<String>> pageMember) {
        this.pageMember = pageMember;
    }

    public Map<String, Set<String>> getRowColMember() {
        return rowColMember;
    }

    public void setRowColMember(Map<String, Set<String>> rowColMember) {
        this.rowColMember = rowColMember;
    }

    public List<AreaMemberRel> getAreaMemberRelList() {
        return areaMemberRelList;
    }

    public void setAreaMemberRelList(List<AreaMemberRel> areaMemberRelList) {
        this.areaMemberRelList = areaMemberRelList;
    }

    public Set<String> getVarDimSet() {
        return varDimSet;
    }

    public void setVarDimSet(Set<String> varDimSet) {
        this.varDimSet = varDimSet;
    }

    /**
     * Members of one area: where a floating area floats (-1 when fixed), the row dimensions and
     * the member combination of each row, and the row and column members.
     */
    public static class AreaMemberRel {

        private String areaIndex;
        /**
         * Defaults to -1, the fixed-area value, so an area whose setter is never called counts as
         * fixed rather than floating at 0.
         */
        private int floatOnWhere = -1;
        private List<String> rowMemberRelDims;
        /**
         * Each array is the member combination of one row; the arrays are held by reference, not
         * copied.
         */
        private List<String[]> rowMemberRelList;
        private Map<String, Set<String>> rowColMember;

        public String getAreaIndex() {
            return areaIndex;
        }

        public void setAreaIndex(String areaIndex) {
            this.areaIndex = areaIndex;
        }

        public int getFloatOnWhere() {
            return floatOnWhere;
        }

        /**
         * Any int is accepted; setting -1 restores the fixed-area meaning.
         */
        public void setFloatOnWhere(int floatOnWhere) {
            this.floatOnWhere = floatOnWhere;
        }

        public List<String> getRowMemberRelDims() {
            return rowMemberRelDims;
        }

        public void setRowMemberRelDims(List<String> rowMemberRelDims) {
            this.rowMemberRelDims = rowMemberRelDims;
        }

        public List<String[]> getRowMemberRelList() {
            return rowMemberRelList;
        }

        public void setRowMemberRelList(List<String[]> rowMemberRelList) {
            this.rowMemberRelList = rowMemberRelList;
        }

        public Map<String, Set<String>> getRowColMember() {
            return rowColMember;
        }

        public void setRowColMember(Map<String, Set<String>> rowColMember) {
            this.rowColMember = rowColMember;
        }
    }
}
