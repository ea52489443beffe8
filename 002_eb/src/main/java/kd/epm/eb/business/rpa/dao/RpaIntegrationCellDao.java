package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;

/**
 * Singleton DAO for the cell mapping of one sheet mapping of an RPA integration.
 */
public class RpaIntegrationCellDao {

    private static final String ENTITY_NAME = "eb_rpa_inte_cell";

    private static class InnerClass {
        private static final RpaIntegrationCellDao instance = new RpaIntegrationCellDao();
    }

    public static RpaIntegrationCellDao getInstance() {
        return RpaIntegrationCellDao.InnerClass.instance;
    }

    private RpaIntegrationCellDao() {
    }

    /**
     * The cell mapping of the sheet; a sheet not mapped yet gives an empty mapping ("{}").
     */
    public RpaIntegrationCell load(long rpaInteId, long sheetId) {
        QFilter qFilter = new QFilter("rpainte", "=", rpaInteId);
        qFilter.and("sheet", "=", sheetId);
        // queryOne takes a single row per integration and sheet.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_NAME, "id, refdata", new QFilter[]{qFilter});
        RpaIntegrationCell cell = new RpaIntegrationCell();
        // The ids are set even when no row exists. id then stays null, which tells a new mapping
        // from a stored one.
        cell.setRpaInteId(rpaInteId);
        cell.setSheetId(sheetId);
        if (row != null) {
            cell.setId(row.getLong("id"));
            cell.setRefData(row.getString("refdata"));
        }
        // null or blank refdata becomes "{}", so callers always get a json object to parse.
        if (cell.getRefData() == null || cell.getRefData().trim().isEmpty()) {
            cell.setRefData("{}");
        }
        return cell;
    }
}
