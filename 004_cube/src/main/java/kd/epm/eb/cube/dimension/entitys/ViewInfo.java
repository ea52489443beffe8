/*
 * Describes one dimension view: id, number, name, long number, level, usage and source. It can be
 * built directly from given values, as DimManagerInfo does for the base view with id 0. It can
 * also be built from an id alone, in which case queryView loads the row from eb_dimensionview,
 * first through the business-data cache and then by a direct query. Loading by id fails with
 * KDBizException when no row is found. Every field has a setter and can be changed after
 * construction.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

public class ViewInfo implements Serializable {
    private static final long serialVersionUID = 2677465088475612006L;
    private Long id;

    private String number;

    private String name;

    private String longnumber;

    private int level;

    private String usage;

    private String source;

    /**
     * Sets every field from the arguments with no lookup, so it cannot fail on a missing view; the
     * id may be any value, including 0.
     */
    public ViewInfo(Long id, String number, String name, String longnumber, int level,
                    String usage, String source) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.longnumber = longnumber;
        this.level = level;
        this.usage = usage;
        this.source = source;
    }

    /**
     * Throws KDBizException with a localized message when queryView returns null, so an instance
     * built this way always takes its fields from a stored row.
     */
    public ViewInfo(Long id) {
        this.id = id;
        DynamicObject ob = queryView();
        if (ob != null) {
            number = ob.getString("number");
            name = ob.getString("name");
            longnumber = ob.getString("longnumber");
            level = ob.getInt("level");
            usage = ob.getString("usage");
            source = ob.getString("source");
        } else {
            throw new KDBizException(ResManager.loadKDString("该视图已经不存在，请刷新后重试。", "ViewInfo_0", "epm-eb-cube", new Object[0]));
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The cache lookup comes first. The query runs only when the cache returns nothing and
     * IDUtils.isNotNull accepts the id; otherwise null is returned and the constructor throws.
     */
    private DynamicObject queryView() {
        final String selectFields = "id,number,name,longnumber,level,usage,source";
        DynamicObject _view = BusinessDataServiceHelper.loadSingleFromCache(id,
                "eb_dimensionview", selectFields);

        if (_view == null && IDUtils.isNotNull(id)) {
        	QFBuilder builder = new QFBuilder();
            // The id is matched exactly, and queryOne returns a single matching row or null.
            builder.add("id", "=", id);

            _view = QueryServiceHelper.queryOne(
            		"eb_dimensionview", selectFields,
            		builder.toArrays());
        }

        return _view;
    }
}
