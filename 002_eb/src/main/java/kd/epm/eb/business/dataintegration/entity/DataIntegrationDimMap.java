/*
 * Holds one row of a dimension mapping entry, built from a platform DynamicObject by the two
 * static of methods. The collection variant converts each element in order through the single-row
 * variant. Only properties that the row's entity type declares are read, so the others stay null,
 * or 0 for the member view id. Two values are derived from other fields: a lower-cased copy of the
 * target dimension, cached on first request, and the member-map id, re-read from the linked
 * member-map object on each request.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DataIntegrationDimMap implements Serializable {

	public static final String ENTITYNAME = "dimmapentity";

	private Long id;
	private String dimsource;
	private String dimsourcename;
	private String sourceFixVal;
	private boolean sourceDimMemProp;
	private Long dimtargetid;
	private String dimtargetname;
	private String dimtarget;
	private DynamicObject dimmembmap;
	private Long dimmembmapid;
	private String dimmember;
	private String dimmembnum;
	/**
	 * Starts at 0 rather than null, so a row whose type has no dimmembviewid property still
	 * reports a number.
	 */
	private Long dimmembviewid = 0L;
	private boolean useSourceFieldName;

	/**
	 * 将DynamicObject对象转换成DataIntegrationDimMap对象
	 *
	 * @param dy 实体数据
	 * @return 实体对象数据
	 */
	public static DataIntegrationDimMap of(DynamicObject dy) {

		DataIntegrationDimMap dataset = new DataIntegrationDimMap();

		// Walking the type's declared properties, instead of reading each key directly, means a
		// key is read only when this row's type actually has it.
		DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();

        for (IDataEntityProperty property : properties) {
            switch (property.getName()) {
                case "id":
                    dataset.setId(dy.getLong("id"));
                    break;
                case "dimsource":
                    dataset.setDimsource(dy.getString("dimsource"));
                    break;
                case "dimsourcename":
                    dataset.setDimsourcename(dy.getString("dimsourcename"));
                    break;
                case "dimtargetid":
                    dataset.setDimtargetid(dy.getLong("dimtargetid"));
                    break;
                case "dimtargetname":
                    dataset.setDimtargetname(dy.getString("dimtargetname"));
                    break;
                case "dimtarget":
                    dataset.setDimtarget(dy.getString("dimtarget"));
                    break;
                case "dimmembmap":
                    dataset.setDimmembmap(dy.getDynamicObject("dimmembmap"));
                    break;
                case "dimmember":
                    dataset.setDimmember(dy.getString("dimmember"));
                    break;
                case "dimmembnum":
                    dataset.setDimmembnum(dy.getString("dimmembnum"));
                    break;
				case "dimmembviewid":
					dataset.setDimmembviewid(dy.getLong("dimmembviewid"));
					break;
                // Properties with other names are ignored. So sourceFixVal, sourceDimMemProp,
                // useSourceFieldName and dimmembmapid keep their defaults after conversion and
                // change only through their setters.
                default:
                    break;
            }
        }

		return dataset;

	}

	/**
	 * 将DynamicObject集合转换成DataIntegrationDimMap对象集合
	 *
	 * @param list 实体数据集合
	 * @return 实体对象数据集合
	 */
	public static List<DataIntegrationDimMap> of(DynamicObjectCollection list) {
		// A null collection yields the immutable empty list, so callers must not add to that
		// result. A non-null one yields a new ArrayList of the same size and order.
		if (list == null) {
			return Collections.emptyList();
		}
		List<DataIntegrationDimMap> objs = new ArrayList<>(list.size());
		for (DynamicObject dy : list) {
			DataIntegrationDimMap obj = of(dy);
			objs.add(obj);
		}
		return objs;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDimsource() {
		return dimsource;
	}

	public void setDimsource(String dimsource) {
		this.dimsource = dimsource;
	}

	public String getDimsourcename() {
		return dimsourcename;
	}

	public void setDimsourcename(String dimsourcename) {
		this.dimsourcename = dimsourcename;
	}

	public Long getDimtargetid() {
		return dimtargetid;
	}

	public void setDimtargetid(Long dimtargetid) {
		this.dimtargetid = dimtargetid;
	}

	public String getDimtargetname() {
		return dimtargetname;
	}

	public void setDimtargetname(String dimtargetname) {
		this.dimtargetname = dimtargetname;
	}

	public String getDimtarget() {
		return dimtarget;
	}

	/**
	 * Filled on the first getDimTargetByLower call and not cleared by setDimtarget. The returned
	 * value therefore reflects dimtarget as it was at that first call.
	 */
	private String dimTarget_Lower = null;

	public String getDimTargetByLower() {
		// Computed lazily. dimtarget must be non-null on the first call, or toLowerCase throws a
		// NullPointerException.
		if (dimTarget_Lower == null) {
			dimTarget_Lower = dimtarget.toLowerCase();
		}
		return dimTarget_Lower;
	}

	public void setDimtarget(String dimtarget) {
		this.dimtarget = dimtarget;
	}

	public DynamicObject getDimmembmap() {
		return dimmembmap;
	}

	public void setDimmembmap(DynamicObject dimmembmap) {
		this.dimmembmap = dimmembmap;
	}

	public Long getDimmembmapid() {
		// When a member-map object is linked, its id overwrites whatever setDimmembmapid stored.
		// Without one, the stored value is returned, which is null by default.
		if(null!=this.getDimmembmap()){
			this.setDimmembmapid(this.getDimmembmap().getLong("id"));
		}
		return dimmembmapid;
	}

	public void setDimmembmapid(Long dimmembmapid) {
		this.dimmembmapid = dimmembmapid;
	}

	public String getDimmember() {
		return dimmember;
	}

	public void setDimmember(String dimmember) {
		this.dimmember = dimmember;
	}

	public String getDimmembnum() {
		return dimmembnum;
	}

	public void setDimmembnum(String dimmembnum) {
		this.dimmembnum = dimmembnum;
	}

	public String getSourceFixVal() {
		return sourceFixVal;
	}

	public void setSourceFixVal(String sourceFixVal) {
		this.sourceFixVal = sourceFixVal;
	}

	public boolean getSourceDimMemProp() {
		return sourceDimMemProp;
	}

	public void setSourceDimMemProp(boolean sourceDimMemProp) {
		this.sourceDimMemProp = sourceDimMemProp;
	}

	public boolean isUseSourceFieldName() {
		return useSourceFieldName;
	}

	public void setUseSourceFieldName(boolean useSourceFieldName) {
		this.useSourceFieldName = useSourceFieldName;
	}

	public Long getDimmembviewid() {
		return dimmembviewid;
	}

	public void setDimmembviewid(Long dimmembviewid) {
		this.dimmembviewid = dimmembviewid;
	}
}
