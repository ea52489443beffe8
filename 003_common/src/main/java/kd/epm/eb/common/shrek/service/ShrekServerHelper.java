/*
 * Reads the OLAP server's version through its getServerVersion function and checks it against a
 * required major.minor.patch; a single shared instance serves all callers.
 */
package kd.epm.eb.common.shrek.service;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * Facts about the multidimensional server that holds a model's cubes, asked through the OLAP
 * client's server functions.
 */
public class ShrekServerHelper {

    private static final ShrekServerHelper INSTANCE = new ShrekServerHelper();

    public static ShrekServerHelper get() {
        return INSTANCE;
    }

    /** The server's version text (e.g. "9.2.5"), from the getServerVersion function. */
    public String getServerVersion(Model model, Dataset dataset) {
        ConnectionManager manager = ConnectionManager.getInstance();
        String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
        OlapConnection conn = null;
        try {
            // The connection is opened on the model's data source for the cube and closed in
            // finally, even when the function call fails.
            conn = manager.openConnection(manager.getDataSource(model), cubeNumber);
            PropertyBag result = new OlapCommand(conn, new FunctionCommandInfo("getServerVersion", new PropertyBag())).executeFunction();
            return result.get("version");
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * True when the server is at least version major.minor.patch; an unknown version counts as
     * older.
     */
    public boolean equalsVersion(Model model, Dataset dataset, int major, int minor, int patch) {
        String version = getServerVersion(model, dataset);
        if (version == null || version.trim().isEmpty()) {
            return false;
        }
        // Parts are compared in order and the first unequal part decides; a missing part counts as
        // 0. Example: "9.2" against 9.2.0 gives true, and against 9.3.0 gives false because 2 < 3.
        String[] parts = version.trim().split("\\.");
        int[] wanted = {major, minor, patch};
        for (int i = 0; i < wanted.length; i++) {
            int have = i < parts.length ? leadingInt(parts[i]) : 0;
            if (have != wanted[i]) {
                return have > wanted[i];
            }
        }
        // All three parts equal means the server is exactly the wanted version, which passes.
        return true;
    }

    private static int leadingInt(String part) {
        // Keeps only a part's leading digits, so "5-beta" gives 5 and a part with no leading digit
        // gives 0.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
