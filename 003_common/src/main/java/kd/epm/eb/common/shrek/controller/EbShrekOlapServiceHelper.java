/*
 * Reaches a model's OLAP cube through a Dataset built from the model's id and number. Connections
 * come back unopened from the ConnectionManager. The writing method opens its connection and
 * closes it in a finally block. Data checks ask the member service which of the given members hold
 * data in that one cube. Member updates send a single member per call.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Collections;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * EB 体系的 OLAP 访问：整个体系一个立方体（以体系的立方体编码命名）
 */
public class EbShrekOlapServiceHelper {

    /**
     * An unopened connection to the model's cube.
     */
    public static OlapConnection getConnection(Model model) {
        return ConnectionManager.getInstance().getConnection(model, cube(model));
    }

    /**
     * Builds the descriptor from the model's own id and number rather than from a stored dataset,
     * so every call for a model targets the same cube.
     */
    private static Dataset cube(Model model) {
        return new Dataset(model.getId(), model.getNumber());
    }

    /**
     * Whether the model's cube holds data on any of the members.
     */
    public static boolean existCubeData(IModelCacheHelper modelCache, String dimensionNumber, Set<String> memberNumbers) {
        return existCubeData(modelCache.getModelobj(), dimensionNumber, memberNumbers);
    }

    public static boolean existCubeData(Model model, String dimensionNumber, Set<String> memberNumbers) {
        return !ShrekMemberServiceHelper.getExistDataMember(model, Collections.singletonList(cube(model)), dimensionNumber,
                memberNumbers).isEmpty();
    }

    /**
     * Writes the member's parent and aggregation to the model's cube (creating it there if missing).
     */
    public static void updateCubeMember(Model model, String dimensionNumber, Member member) {
        // A null member makes the call do nothing, and no connection is made.
        if (member == null) {
            return;
        }
        OlapConnection conn = null;
        try {
            conn = getConnection(model);
            conn.Open();
            ShrekServiceFactory.SHREK_MEMBER.updateMembers(conn, ShrekOlapUtils.getCubeNumber(model), dimensionNumber,
                    Collections.singletonList(member), null);
        } finally {
            // Runs even when opening or updating throws, so the connection is released on every
            // path.
            ShrekOlapUtils.close(conn);
        }
    }
}
