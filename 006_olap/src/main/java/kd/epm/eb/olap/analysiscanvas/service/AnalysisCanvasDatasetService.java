/*
 * Singleton that reads and writes eb_analysiscanvas_ds rows as AnalysisCanvasDataset beans. Every
 * read goes through query, which turns the FIELDS columns of each row into a bean. Every write
 * goes through fill, which copies the bean's fields onto a store object. add assigns ids and saves
 * a whole list in one call; update loads the stored row by id and falls back to add when none
 * exists.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * 分析组件与数据集关联（eb_analysiscanvas_ds）的读写
 */
public class AnalysisCanvasDatasetService {

    private static final String ENTITY = "eb_analysiscanvas_ds";

    /**
     * query reads each of these columns from the result rows, so a column read there must be
     * listed here.
     */
    private static final String FIELDS = "id,canvasid,boxid,dataset,analysiscubeid,analysiscubenum,seq";

    private static final AnalysisCanvasDatasetService INSTANCE = new AnalysisCanvasDatasetService();

    public static AnalysisCanvasDatasetService getInstance() {
        return INSTANCE;
    }

    private AnalysisCanvasDatasetService() {
    }

    /**
     * Returns the first matching row, or null when none match. No sort is applied, so if several
     * rows match, the first one the query yields wins.
     */
    public AnalysisCanvasDataset loadByBox(long boxId, long datasetId) {
        List<AnalysisCanvasDataset> list = query(new QFilter("boxid", "=", boxId).and(new QFilter("dataset", "=", datasetId)));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<AnalysisCanvasDataset> loadByBox(long boxId) {
        return query(new QFilter("boxid", "=", boxId));
    }

    public List<AnalysisCanvasDataset> loadByCanvas(long canvasId) {
        return query(new QFilter("canvasid", "=", canvasId));
    }

    /**
     * 数据集上沙盘序号最大的关联
     */
    public AnalysisCanvasDataset loadMaxSeqByDataset(long datasetId) {
        AnalysisCanvasDataset max = null;
        // A null seq counts as 0, and only a strictly larger seq replaces the current one. For
        // seqs null, 2, 2 the first row with 2 is returned. No rows gives null.
        for (AnalysisCanvasDataset ds : query(new QFilter("dataset", "=", datasetId))) {
            int seq = ds.getSeq() == null ? 0 : ds.getSeq();
            if (max == null || seq > (max.getSeq() == null ? 0 : max.getSeq())) {
                max = ds;
            }
        }
        return max;
    }

    public void add(List<AnalysisCanvasDataset> datasets) {
        List<DynamicObject> objects = new ArrayList<>(datasets.size());
        for (AnalysisCanvasDataset ds : datasets) {
            // The generated id is written into the bean, so the caller sees it after saving.
            if (ds.getId() == null || ds.getId() == 0L) {
                ds.setId(ID.genLongId());
            }
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            object.set("id", ds.getId());
            fill(object, ds);
            objects.add(object);
        }
        // The whole list is saved in one call, whatever its size.
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    public void update(AnalysisCanvasDataset ds) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(ds.getId(), ENTITY);
        // With no stored row the bean is inserted through add, which keeps a nonzero id and
        // generates one otherwise.
        if (object == null) {
            add(java.util.Collections.singletonList(ds));
            return;
        }
        fill(object, ds);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    public void deleteById(Collection<Long> ids) {
        // Returns early, so no delete is issued for a null or empty id list.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "in", ids).toArray());
    }

    /**
     * Leaves id alone: add sets it on new objects, and loaded objects already carry it.
     */
    private void fill(DynamicObject object, AnalysisCanvasDataset ds) {
        object.set("canvasid", ds.getCanvasId());
        object.set("boxid", ds.getBoxId());
        object.set("dataset", ds.getDataset());
        object.set("analysiscubeid", ds.getAnalysisCubeId());
        object.set("analysiscubenum", ds.getAnalysisCubeNum());
        object.set("seq", ds.getSeq());
    }

    private List<AnalysisCanvasDataset> query(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray());
        List<AnalysisCanvasDataset> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            AnalysisCanvasDataset ds = new AnalysisCanvasDataset();
            ds.setId(row.getLong("id"));
            ds.setCanvasId(row.getLong("canvasid"));
            ds.setBoxId(row.getLong("boxid"));
            ds.setDataset(row.getLong("dataset"));
            ds.setAnalysisCubeId(row.getLong("analysiscubeid"));
            ds.setAnalysisCubeNum(row.getString("analysiscubenum"));
            // Read as an Object so a null column stays null instead of turning into 0. The value
            // is parsed from its string form.
            Object seq = row.get("seq");
            ds.setSeq(seq == null ? null : Integer.valueOf(seq.toString()));
            list.add(ds);
        }
        return list;
    }
}
