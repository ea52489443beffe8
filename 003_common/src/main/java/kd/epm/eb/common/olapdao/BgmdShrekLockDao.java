/*
 * Manages data lock rules on an OLAP cube through one shared instance. Create, alter and drop
 * build a slice scope item by reflection from the scope name and, for create and alter, add one
 * filter per dimension with its member set. They then hand the item to execCubeDataScope, which
 * opens a connection, sends a cube lock rule metadata command and closes the connection. The two
 * read methods call server functions and parse their JSON answers. Reflection failures are logged
 * and rethrown as a KDBizException asking for a newer OLAP client and server.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.CubeDataScopeItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Model;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public final class BgmdShrekLockDao {

    private static final Log log = LogFactory.getLog(BgmdShrekLockDao.class);

    private BgmdShrekLockDao() {
    }

    /**
     * The enum holds the only instance, which the JVM creates once when getInstance first touches
     * INSTANCE.
     */
    private enum Singleton {

        INSTANCE;

        private final BgmdShrekLockDao instance;

        private Singleton() {

            instance = new BgmdShrekLockDao();
        }
    }

    public static BgmdShrekLockDao getInstance() {
        return BgmdShrekLockDao.Singleton.INSTANCE.instance;
    }

    /**
     * lockScope keeps insertion order, so filters are added in the order its dimensions were put.
     * Any failure, including the KDBizException thrown inside the lambda, reaches the outer catch,
     * is logged again and is replaced by an exception with the same message.
     */
    public void createLockRule(Model model, String cubeNumber, String scopeName, LinkedHashMap<String, Set<String>> lockScope) {
        try {
            Class<?> SliceScopeItemV2Clz = Class.forName("kd.bos.olap.dataSources.SliceScopeItemV2");
            // The class is loaded by name at run time, so a missing class shows up as an exception
            // caught here.
            Object instance = ConstructorUtils.invokeConstructor(SliceScopeItemV2Clz, scopeName);
            lockScope.forEach((dimNumber, memberSet) -> {
                // Each member set becomes a String array passed as the filter values for its
                // dimension.
                String[] filterValue = memberSet.toArray(new String[]{});
                try {
                    //反射调用
                    MethodUtils.invokeMethod(instance, "addFilter", dimNumber, filterValue);
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
                }
            });

            execCubeDataScope(model, cubeNumber, CommandTypes.create, (CubeDataScopeItem) instance);
        } catch(Throwable ex){
            log.error(ex);
            throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
        }
    }

    /**
     * Dropping sends a scope item that carries only the name and no filters.
     */
    public void dropLockRule(Model model, String cubeNumber, String scopeName) {
        try {
            Class<?> SliceScopeItemV2Clz = Class.forName("kd.bos.olap.dataSources.SliceScopeItemV2");
            Object instance = ConstructorUtils.invokeConstructor(SliceScopeItemV2Clz, scopeName);
            execCubeDataScope(model, cubeNumber, CommandTypes.drop, (CubeDataScopeItem) instance);
        }catch(Throwable ex){
            log.error(ex);
            throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
        }
    }

    /**
     * Follows the same steps as createLockRule but with the alter action; execCubeDataScope then
     * also sets the command name from this item.
     */
    public void alterLockScope(Model model, String cubeNumber, String scopeName, LinkedHashMap<String, Set<String>> lockScope) {

        try {
            Class<?> SliceScopeItemV2Clz = Class.forName("kd.bos.olap.dataSources.SliceScopeItemV2");
            Object instance = ConstructorUtils.invokeConstructor(SliceScopeItemV2Clz, scopeName);
            lockScope.forEach((dimNumber, memberSet) -> {
                String[] filterValue = memberSet.toArray(new String[]{});
                try {
                    //反射调用
                    MethodUtils.invokeMethod(instance, "addFilter", dimNumber, filterValue);
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
                }
            });
            execCubeDataScope(model, cubeNumber, CommandTypes.alter, (CubeDataScopeItem) instance);
        }catch(Throwable ex){
            log.error(ex);
            throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
        }
    }

    /**
     * Runs the server function getCubeDataLockRule with the cube and scope name, and parses the
     * returned scope JSON into LockRuleInfo entries. The connection is closed in finally even when
     * the call or the parse fails.
     */
    public List<LockRuleInfo> getCubeLockRule(Model model, String cubeNumber, String scopeName) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        try {
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNumber);
            propertyBag.set("name", scopeName);
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeDataLockRule", propertyBag);
            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
            PropertyBag retPropertyBag = cmd.executeFunction();
            String scope = retPropertyBag.get("scope");
            return JSON.parseArray(scope, LockRuleInfo.class);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Uses the same pattern with getCubeDataLockRuleNames and returns the scopeNames JSON array as
     * strings.
     */
    public List<String> getCubeLockRuleNames(Model model, String cubeNumber) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        try {
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNumber);
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeDataLockRuleNames", propertyBag);
            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
            PropertyBag retPropertyBag = cmd.executeFunction();
            String scopeNames = retPropertyBag.get("scopeNames");
            return JSON.parseArray(scopeNames, String.class);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Cached after the first successful reflective lookup; a failed lookup leaves it null, so the
     * next call tries again.
     */
    private static MetadataTypes _CubeLockRule = null;

    private static MetadataTypes getCubeLockRule() {
        if (_CubeLockRule == null) {
            try {
                //MetadataTypes.CubeLockRule
                Class<?> MetadataTypesClz = Class.forName("kd.bos.olap.metadata.MetadataTypes");
                // valueOf throws when the enum has no CubeLockRule constant, and that becomes the
                // KDBizException below.
                _CubeLockRule = (MetadataTypes) MethodUtils.invokeStaticMethod(MetadataTypesClz, "valueOf", "CubeLockRule");
            } catch (Throwable ex) {
                log.error(ex);
                throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
            }
        }
        return _CubeLockRule;
    }


    /**
     * The metadata type, owner cube, name and action are all set before the items are added and
     * the command runs. All items go into one command.
     */
    public static void execCubeDataScope(Model model, String cubeNumber, CommandTypes type, CubeDataScopeItem... scopeItems) {
        ShrekDataSource ds = ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;
        try {
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            try {
                MetadataTypes  cubeLockRule = getCubeLockRule();
                //MetadataTypes.CubeLockRule
                MethodUtils.invokeMethod(commandInfo, "setMetadataType", cubeLockRule);
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException("need upgrade olap client above 2.8.17, and olap server above 9.16");
            }
            commandInfo.setOwnerUniqueName(cubeNumber);
            // Only alter sets the command name, taken from the first item, so an alter call needs
            // at least one item; create and drop set no name here.
            if (CommandTypes.alter == type) {
                commandInfo.setName(scopeItems[0].getName());
            }
            commandInfo.setAction(type);
            Arrays.stream(scopeItems).forEach(item -> commandInfo.getItems().add(item));
            OlapCommand command = new OlapCommand(conn, commandInfo);
            command.executeNonQuery();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * fastjson fills this class from the scope JSON through its setters, so the property names
     * must match the JSON keys.
     */
    public static class LockRuleInfo {

        private String name;
        private ArrayList<String> dimensions;
        /**
         * Nested lists of member strings, read as the server sends them.
         */
        private ArrayList<ArrayList<String>> members;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<String> getDimensions() {
            return dimensions;
        }

        public void setDimensions(ArrayList<String> dimensions) {
            this.dimensions = dimensions;
        }

        public ArrayList<ArrayList<String>> getMembers() {
            return members;
        }

        public void setMembers(ArrayList<ArrayList<String>> members) {
            this.members = members;
        }
    }

}
