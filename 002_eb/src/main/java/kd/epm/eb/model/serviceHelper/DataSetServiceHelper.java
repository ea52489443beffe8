/*
 * Creates and loads the default data-set structure of a model. createDefault builds, in order, a
 * root catalog node, a default catalog beneath it and a default data set inside that catalog, each
 * with a freshly generated global id. Each object is saved as soon as it is built. The load
 * methods read a model's data sets from the cache: either the one numbered default, or all of
 * them.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataset.BizModelPreset;
import kd.epm.eb.common.enums.DataSetPresetDimEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class DataSetServiceHelper {
	
	public static void createDefault(DynamicObject model) {
		Long modelId = model.getLong("id");
		
		// Ids are generated as longs and passed on as strings; the root id is parsed back to a
		// long to become the default catalog's parent.
		String rootId = String.valueOf(GlobalIdUtil.genGlobalLongId());
		// root
		LocaleString name = ResManager.getLocaleString("数据集", "DataSetServiceHelper_0", "epm-eb-business");
		// Parent 0 marks the root node.
		createDefaultNode(modelId, rootId, "datasetroot", name, 0L);
		
		String defaultCatalog = String.valueOf(GlobalIdUtil.genGlobalLongId());
		LocaleString catalogName = ResManager.getLocaleString("默认分类", "DataSetServiceHelper_1", "epm-eb-business");
		createDefaultNode(modelId, defaultCatalog, "default", catalogName, Long.valueOf(rootId));
		
		// default dataset
		String defaultDataSet = String.valueOf(GlobalIdUtil.genGlobalLongId());
		// The default catalog's id becomes the dataset's catalog.
		Long catalogId = Long.valueOf(defaultCatalog);
		LocaleString dataSetName = ResManager.getLocaleString("默认数据集", "DataSetServiceHelper_2", "epm-eb-business");
		createDefaultDataSet(modelId, defaultDataSet, "default", dataSetName, catalogId);
	}

	public static DynamicObject loadDefault(Long modelId) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("number", "=", "default"));
		return BusinessDataServiceHelper.loadSingleFromCache("eb_dataset",
				"id, name, number, businessmodel.id, entryentity.datasetdim", builder.toArray());
	}
	
	public static Map<Object,DynamicObject> loadDatasets(Long modelId) {
		return loadDatasets(modelId,"id, name, number");
	}
	
	public static Map<Object,DynamicObject> loadDatasets(Long modelId,String selectors) {
		// Returns null rather than an empty map when the model id is null or 0.
		if (modelId == null || modelId == 0) {
			return null;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		return BusinessDataServiceHelper.loadFromCache("eb_dataset", selectors,
				builder.toArray());
	}
	
	public static DynamicObject createDefaultNode(Long modelId,String nodeId,String number,LocaleString name,Long parent) {
		DynamicObject newGroup = BusinessDataServiceHelper.newDynamicObject("eb_datasetcatalog");
		Long userId = UserUtils.getUserId();
		// One timestamp and the current user fill both the created and modified fields, so they
		// start out equal on a new node.
		Date now = TimeServiceHelper.now();
		newGroup.set("model", modelId);
		newGroup.set("id", nodeId);
		newGroup.set("number", number);
		newGroup.set("name", name);
		newGroup.set("creator", userId);
		newGroup.set("createtime", now);
		newGroup.set("modifier", userId);
		newGroup.set("modifytime", now);
		newGroup.set("parent", parent);
		// longname is empty for the root; any other node gets a dot and its parent id, for example
		// parent 123 gives ".123", so it records only the direct parent.
		if("datasetroot".equals(number)) {
			newGroup.set("longname", "");
		}else {
			newGroup.set("longname", "."+parent.toString());
		}
		
		SaveServiceHelper.save(new DynamicObject[] {newGroup});
		return newGroup;
	}
	
	public static DynamicObject createDefaultDataSet(Long modelId,String nodeId,String number,LocaleString name,Long catalog) {
		// default dataset
		DynamicObject biz = BizModelPreset.queryByNumber(modelId.toString());
		DynamicObject newDataSet = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
		Long userId = UserUtils.getUserId();
		Date now = TimeServiceHelper.now();
		newDataSet.set("model", modelId);
		newDataSet.set("id", nodeId);
		newDataSet.set("number", number);
		newDataSet.set("name", name);
		newDataSet.set("creator", userId);
		// The data-set entity uses createdate and modifydate, where the catalog entity uses
		// createtime and modifytime.
		newDataSet.set("createdate", now);
		newDataSet.set("modifier", userId);
		newDataSet.set("modifydate", now);
		newDataSet.set("catalog", catalog);

		// Dimension numbers come from the preset list without the account dimension; new-style
		// models also get InternalCompany.
		List<String> dimArr = DataSetPresetDimEnum.getNumberExcludeAccount();

		//新报表设置内部公司
		if(NewEbAppUtil.isNewEbModel(modelId)) {
			dimArr.add("InternalCompany");
		}

		String entity = "epm_dimension";
		String selects = "id,number,name";
		QFilter modelQf = new QFilter("model", "=", modelId);
		QFilter dimQf = new QFilter("number", "in", dimArr);
		// Only dimensions that exist in this model with those numbers are found. Each becomes one
		// entry row that references the dimension id, and numbers with no match add nothing.
		DynamicObjectCollection dims = QueryServiceHelper.query(entity, selects, new QFilter[] {modelQf, dimQf});
		DynamicObjectCollection defaultDim = newDataSet.getDynamicObjectCollection("entryentity");
		for(DynamicObject dim :dims) {
			DynamicObject d = new DynamicObject(defaultDim.getDynamicObjectType());
			d.set("datasetdim", dim.getLong("id"));
			defaultDim.add(d);
		}
		newDataSet.set("entryentity", defaultDim);

		if (biz != null) {
			newDataSet.set("businessmodel", biz.getLong("id"));
		}
		SaveServiceHelper.save(new DynamicObject[] {newDataSet});
		return newDataSet;
	}
	
}
