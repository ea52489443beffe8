/*
 * Builds queries on the member permission detail table named by PermConstants.detailTable. Each
 * setter narrows the rows to the given ids of one column (main record, member or view) by handing
 * them to the base builder's addFilter.
 */
package kd.epm.eb.common.permission;

import java.util.Collection;

/**
 * t_eb_membpermrecorddetail sql builder
 */
public class DetailPermSqlBuilder extends AbstructPermRecordSqlBuilder {

    @Override
    public String getTable() {
        return PermConstants.detailTable;
    }

    public void setMainIdsFilter(Collection<Long> mainIds) {
        this.addFilter(PermConstants.d_fid, mainIds);
    }

    public void setMemberIdsFilter(Collection<Long> memberIds) {
        this.addFilter(PermConstants.d_fmemberid, memberIds);
    }

    public void setViewIdsFilter(Collection<Long> viewIds) {
        this.addFilter(PermConstants.d_fviewid, viewIds);
    }
}
