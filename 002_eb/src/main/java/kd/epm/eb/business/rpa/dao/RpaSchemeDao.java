/*
 * Singleton that loads an eb_rpa_scheme row either as a DynamicObject or mapped onto an RpaScheme.
 * The mapping method builds on the raw load.
 */
package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaScheme;

/**
 * Singleton DAO for RPA export schemes.
 */
public class RpaSchemeDao {

    private static final String ENTITY_NAME = "eb_rpa_scheme";

    /**
     * The JVM creates the instance once, when getInstance first touches this holder class.
     */
    private static class InnerClass {
        private static final RpaSchemeDao instance = new RpaSchemeDao();
    }

    public static RpaSchemeDao getInstance() {
        return RpaSchemeDao.InnerClass.instance;
    }

    private RpaSchemeDao() {
    }

    public DynamicObject loadToDyObj(long rpaSchemeId) {
        return BusinessDataServiceHelper.loadSingle(rpaSchemeId, ENTITY_NAME);
    }

    /**
     * Returns null when no scheme row has that id. Otherwise it copies the id, the model and
     * integration ids, the export path and the file type code, which is one of the
     * RpaConstants.FileType values.
     */
    public RpaScheme loadToModel(long rpaSchemeId) {
        DynamicObject dyObj = loadToDyObj(rpaSchemeId);
        if (dyObj == null) {
            return null;
        }
        RpaScheme scheme = new RpaScheme();
        scheme.setId(dyObj.getLong("id"));
        scheme.setModel(dyObj.getLong("model.id"));
        scheme.setRpaInteId(dyObj.getLong("rpaintegration.id"));
        scheme.setExportPath(dyObj.getString("exportpath"));
        scheme.setFileType(dyObj.getString("filetype"));
        return scheme;
    }
}
