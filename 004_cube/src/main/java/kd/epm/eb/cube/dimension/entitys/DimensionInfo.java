package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * Dimension snapshot loaded once at construction, the entity that holds its members. If no
 * row is found, only the id is set.
 */
public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = -4046402410420135186L;

    private long id;

    private String membermodel;

    /**
     * Queries epm_dimension once; membermodel stays null when no row has this id and is never
     * refreshed.
     */
    public DimensionInfo(long id) {
        this.id = id;
        QFBuilder builder = new QFBuilder();
        builder.add("id", "=", Long.valueOf(id));
        DynamicObject ob = QueryServiceHelper.queryOne("epm_dimension", "id,membermodel", builder.toArrays());
        if (ob != null) {
            membermodel = ob.getString("membermodel");
        }
    }

    public long getId() {
        return id;
    }

    public String getMembermodel() {
        return membermodel;
    }
}
