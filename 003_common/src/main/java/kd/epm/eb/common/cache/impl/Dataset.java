/*
 * Holds a dataset's identity, its dimensions and per-dimension view settings. Dimensions sit in a
 * map keyed by dimension sequence, so getDimensions returns numbers in ascending seq order. View
 * ids per dimension number come from addViewIds, which drops null keys and null or zero ids. The
 * static of methods turn DynamicObject records into instances, reading name only when the entity
 * has it and building dimensions from the entryentity rows' datasetdim references. The other maps
 * and lists are plain holders filled by callers.
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

public class Dataset implements Serializable {
	
	private static final long serialVersionUID = -1519547396994405910L;
	public static final Log log = LogFactory.getLog(Dataset.class);

	
	private Long id;
	
	private String number;
	
	private String name;
	
	private List<String> dimensionList;
	
	private long busModelId;
	
	private Map<String,Long>viewMap; //数据集中 维度字段对应的值
	
	private Map<String,Long>includeBaseViewMap; //数据集中 维度字段对应的基础值
	
	private String cubeNumber;//数据集中立方体
	
    private Map<String, List<Long>> viewGroupViewsMap;
    private Map<Long, List<Long>> viewGroupViewsMapByDimId;
    private List<Long> dimensionIdList;
    private Map<String, Long> viewGroupMap;
	
	public Dataset(){}

	public Dataset(Long id, String number) {
		super();
		this.id = id;
		this.number = number;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setBusModelId(long busModelId) {
		this.busModelId = busModelId;
	}

	public long getBusModelId() {
		return busModelId;
	}

	/**
	 * Stores the given list as is and logs its size only when it is non-null.
	 */
	public void setDimensionList(List<String> dimensionList) {
		this.dimensionList = dimensionList;
		if(dimensionList!=null){
			log.info("budget-cache-log : " + String.format("id=%s; dataset-dimension-size=%s",this.getId(),dimensionList.size()));
		}           
	}

	public List<String> getDimensionList() {
		// Returns an empty list if setDimensionList was never called or was given null.
		if (dimensionList == null) return Collections.emptyList();
		// A read-only view over the stored list, so later changes made through the caller's
		// reference still show here.
		return Collections.unmodifiableList(dimensionList);
	}

	public void setViewMap(Map<String, Long> viewMap) {
		this.viewMap = viewMap;
	}

	public Map<String, Long> getViewMap() {
		return viewMap;
	}

	public void setIncludeBaseViewMap(Map<String, Long> includeBaseViewMap) {
		this.includeBaseViewMap = includeBaseViewMap;
	}

	public Map<String, Long> getIncludeBaseViewMap() {
		return includeBaseViewMap;
	}

	public void setCubeNumber(String cubeNumber) {
		this.cubeNumber = cubeNumber;
	}

	public String getCubeNumber() {
		return cubeNumber;
	}
	
	public Map<String, List<Long>> getViewGroupViewsMap() {
        return viewGroupViewsMap;
    }

    public void setViewGroupViewsMap(Map<String, List<Long>> viewGroupViewsMap) {
        this.viewGroupViewsMap = viewGroupViewsMap;
    }

    public Map<Long, List<Long>> getViewGroupViewsMapByDimId() {
        return viewGroupViewsMapByDimId;
    }

    public void setViewGroupViewsMapByDimId(Map<Long, List<Long>> viewGroupViewsMapByDimId) {
        this.viewGroupViewsMapByDimId = viewGroupViewsMapByDimId;
    }

    public List<Long> getDimensionIdList() {
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public Map<String, Long> getViewGroupMap() {
        return this.viewGroupMap;
    }

    public void setViewGroupMap(Map<String, Long> viewGroupMap) {
        this.viewGroupMap = viewGroupMap;
    }

    /**
	 * 维度集合，按维度序号排序
	 */
	private Map<Integer, Dimension> dimensionMap = new TreeMap<>((Comparator<Integer> & Serializable) (o1,o2) -> o1-o2);
	/**
	 * Returns a fresh unmodifiable list of dimension numbers in ascending seq order, because
	 * dimensionMap is a TreeMap ordered by o1-o2.
	 */
	public List<String> getDimensions() {
		List<String> dimNumbers = new ArrayList<String>(16);
		dimensionMap.values().forEach(f -> dimNumbers.add(f.getNumber()));
		return Collections.unmodifiableList(dimNumbers);
	}
	/**
	 * Keyed by getSeq, so a dimension sharing a seq with an earlier one replaces it; null is
	 * ignored.
	 */
	public void addDimension(Dimension dimension){
		if (dimension!=null) {
			this.dimensionMap.put(dimension.getSeq(), dimension);
		}
	}
	 
	/**
	 * 键为 维度编码，值为视图ID
	 */
	private Map<String,Long> viewIds = Maps.newHashMapWithExpectedSize(16);
	/**
	 * Merges into viewIds, skipping null keys, null values and zero values and overwriting
	 * existing keys; for example, {A=5, B=0} adds only A=5.
	 */
	public void addViewIds(Map<String,Long> viewIds){
	    if (viewIds == null || viewIds.isEmpty()){
	        return;
        }
	    for (Map.Entry<String,Long> entry:viewIds.entrySet()) {
	        if (entry.getKey() != null && entry.getValue() != null && entry.getValue() != 0){
                this.viewIds.put(entry.getKey(), entry.getValue());
            }
        }
    }
    /**
     * Null when no nonzero view id was stored for that dimension number.
     */
    public Long getViewId(String dimensionNumber){
	    return this.viewIds.get(dimensionNumber);
    }

	/**
	 * Returns null for null input; otherwise copies id and number, and name if the entity type
	 * declares it, then adds one Dimension per entry row with its id, number and dseq as seq.
	 */
	@SdkDeprecated
	public static Dataset of(DynamicObject dataset) {
		if (dataset==null) return null;
		Dataset _dataset = new Dataset();
		_dataset.setId(dataset.getLong("id"));
		_dataset.setNumber(dataset.getString("number"));
		if(dataset.getDataEntityType().getProperties().containsKey("name"))
			_dataset.setName(dataset.getString("name"));
		if(dataset.getDataEntityType().getProperties().get("entryentity")!=null) {
			DynamicObjectCollection entrys = dataset.getDynamicObjectCollection("entryentity");
			if (entrys!=null && !entrys.isEmpty()) {
				Dimension dimension = null;
				DynamicObject _dimension = null;
				for (DynamicObject entry : entrys) {
					_dimension = entry.getDynamicObject("datasetdim");
					// Entry rows without a datasetdim reference are skipped.
					if (_dimension==null) continue;
					dimension = new Dimension();
					dimension.setId(_dimension.getLong("id"));
					dimension.setNumber(_dimension.getString("number"));
					dimension.setSeq(_dimension.getInt("dseq"));
					_dataset.addDimension(dimension);
				}
			}
		}
		return _dataset;
	}

	/**
	 * Null or empty input gives an immutable empty list; null results from the single-record of
	 * are left out.
	 */
	public static List<Dataset> of(DynamicObjectCollection datasets) {
		if (datasets!=null && !datasets.isEmpty()) {
			List<Dataset> _datasets = new ArrayList<Dataset>(datasets.size());
			Dataset _dataset = null;
			for (DynamicObject obj : datasets) {
				_dataset = of(obj);
				if (_dataset!=null) {
					_datasets.add(_dataset);
				}
			}
			return _datasets;
		}
		return Collections.emptyList();
	}

	/**
	 * Unlike the collection overload, a null map gives null rather than an empty list; the result
	 * follows the map's value order.
	 */
	public static List<Dataset> of(Map<Object,DynamicObject> datasetMap){
		if(datasetMap==null)return null;
	    List<Dataset> datasets = new ArrayList<>(datasetMap.size());
            for (DynamicObject obj : datasetMap.values()){
            	Dataset dataset = of(obj);
            	if(dataset != null)
            		datasets.add(dataset);
            }
		return  datasets;
	}
	
}
