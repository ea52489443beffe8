/*
 * Builds the rows of a member-picker tree from the remote member-tree query service rather than
 * from local tables. queryInitData sends model, dimension, scheme, permission type and user as a
 * JSON string, and turns each returned entry into a flat row map with "id", "number", "name",
 * "parent.id", "level", "dseq" and "isleaf". While doing so it handles the selected virtual
 * members: it either passes them straight on, or, when back-fill is on, rebuilds them from
 * returned rows whose number matches. Rows whose parent is not in the result are then hung under a
 * root, which is either the dimension's own member or the row from getDefaultRootNode. filterData
 * drops the first row only when it has a "use" key; rows built from the service never get that
 * key, but the default root does.
 */
package kd.epm.eb.business.tree;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 虚拟节点树，成员数据来自bcm的成员查询服务。
 */
public class VirtualBCMTreeBuilder extends VirtualTreeBuilder {

    /**
     * Turns the service's boolean strings into "1"/"0" flags; the null key sends a missing value
     * to "0", and any other value looks up to null.
     */
    private static final Map<Object, String> BOOLEANMAP = new HashMap<>();

    static {
        BOOLEANMAP.put(BgConstant.TRUE_STR, "1");
        BOOLEANMAP.put(BgConstant.FALSE_STR, "0");
        BOOLEANMAP.put(null, "0");
    }


    public static VirtualBCMTreeBuilder get(@NotNull MemberF7Parameter f7Parameter){
        return new VirtualBCMTreeBuilder(f7Parameter);
    }

    protected VirtualBCMTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    @Override
    protected List<Map<String, Object>> queryInitData() {
        List<Map<String, Object>> treeData = Lists.newLinkedList();
        String schemaNumber = getF7Parameter().getSchemaNumber();
        // An empty scheme number falls back to "DefaultScheme" before the request is built.
        if (StringUtils.isEmpty(schemaNumber)){
            schemaNumber = "DefaultScheme";
        }
        Map<String, Object> params = Maps.newHashMap();
        params.put("modelNum", getF7Parameter().getModelNumber());
        params.put("dimNum", getF7Parameter().getDimensionNumber());
        params.put("schemeNum", schemaNumber);
        params.put("permType", getF7Parameter().getPermissionType());
        // When the parameter carries no user id, the current user's id is sent instead, always as
        // a string.
        params.put("userId", IDUtils.isNotNull(getF7Parameter().getUserId()) ?
                String.valueOf(getF7Parameter().getUserId()) : String.valueOf(UserUtils.getUserId()));

        Set<String> backFillNumber = null;
        List<String[]> backFillMembers = null;

        // With back-fill on, only element [1] of each selected array is kept as a number to match,
        // and arrays that are empty, shorter than two or have an empty number are skipped; with
        // back-fill off, the selection is handed over unchanged.
        if (getF7Parameter().isBackFillVirtualMember() && getF7Parameter().getSelectedVirtualMember() != null
            && !getF7Parameter().getSelectedVirtualMember().isEmpty()){
            // 设置选中回填数据
            backFillNumber = new HashSet<>(getF7Parameter().getSelectedVirtualMember().size());
            backFillMembers = new ArrayList<>(getF7Parameter().getSelectedVirtualMember().size());
            for(String[] virMember : getF7Parameter().getSelectedVirtualMember()){
                if (!StringUtils.isEmptyArrays(virMember) && virMember.length > 1 && StringUtils.isNotEmpty(virMember[1])){
                    backFillNumber.add(virMember[1]);
                }
            }
        }else if (getF7Parameter().getSelectedVirtualMember() != null &&
                !getF7Parameter().getSelectedVirtualMember().isEmpty()){
            setVirtualMembers(getF7Parameter().getSelectedVirtualMember());
        }

        // Insertion-ordered map from member id to its row, used after the loop to check whether a
        // parent id exists in the result.
        Map<String, Map<String, Object>> allNodeMap = Maps.newLinkedHashMap();
        ObjectCache objCache = ObjectCache.get();
        String _rootId = null;
        boolean hasRootMember = false;
        try {
            String _paramsStr = SerializationUtils.toJsonString(params);
            String _treeData = (String) DispatchServiceHelper.invokeBizService("fi", "bcm"
                    , "MemberQueryMsService", "queryMemberTree", new Object[]{_paramsStr});

            if (StringUtils.isNotEmpty(_treeData)) {
                // The response is a JSON object whose keys are member ids and whose values hold
                // that member's fields, as in the sample below.
                Map<String, Object> members = JSON.parseObject(_treeData);
                if (members != null) {
                    for(Map.Entry<String, Object> entry : members.entrySet()){
                        Map<String, Object> _member = new HashMap<>();
                        _member.put("id", entry.getKey());

                        // A value that is not a map still yields a row, but one holding only the
                        // id.
                        if (entry.getValue() instanceof Map){
                            // {"use":"1","name":"manage_person","number":"manage_person","isleaf":"1","level":"3","parentId":"1185884344560409600","data":{"numberpath":"RPT/bcm_AD/cost_fee/cost_person/manage_person","id":"1185889432018610176","use":"1","level":"3","dseq":"200","isleaf":"1"}}
                           Map<String, Object> tmpMap = (Map<String, Object>)entry.getValue();
                           String _memberNumber = (String) tmpMap.get("number");
                           _member.put("number", _memberNumber);
                           // The first member whose number equals the dimension number becomes the
                           // root, and the check stops once one is found.
                           if (!hasRootMember){
                               // 是否有维度成员，没有则在前台添加一个虚拟维度的成员，这样用户想选择维度父级成员时候是可以的。
                               hasRootMember = StringUtils.equals(getF7Parameter().getDimensionNumber(), _memberNumber);
                               if (hasRootMember){
                                   _rootId = entry.getKey();
                               }
                           }

                           _member.put("name" , tmpMap.get("name"));
                           _member.put("parent.id", objCache.valueOf(tmpMap.get("parentId")));

                           Object _obj = tmpMap.get("data");
                           if (_obj instanceof Map){
                               tmpMap = (Map)_obj;
                               _member.put("level", objCache.valueOf(tmpMap.get("level")));
                               _member.put("dseq", objCache.valueOf(tmpMap.get("dseq")));
                               // The leaf flag comes from the nested "data" map, not the outer
                               // one, and goes through BOOLEANMAP, so for example "true" gives "1"
                               // and an unknown value gives null.
                               _member.put("isleaf", BOOLEANMAP.get(tmpMap.get("isleaf")));
                           }


                        }

                        treeData.add(_member);
                        allNodeMap.put(entry.getKey(), _member);

                        // Each matching row adds a {id, number, name} triple, the same layout the
                        // selection arrays use with the number at index 1.
                        if (backFillNumber != null && backFillNumber.contains((String)_member.get("number"))
                                && backFillMembers != null){
                            backFillMembers.add(new String[]{IDUtils.toString(_member.get("id")),
                                    (String)_member.get("number"),
                                    (String)_member.get("name")});
                        }
                    }
                }

                // With no dimension member in the result, a row built from the dimension itself is
                // appended so the dimension can still be picked; this happens only when the
                // response was non-empty.
                if (!hasRootMember){
                    Map<String, Object> _member = getDefaultRootNode();
                    _rootId = IDUtils.toString(_member.get("id"));
                    treeData.add(_member);
                    allNodeMap.put(_rootId, _member);
                }
            }else{
                // An empty response is only logged, so the method returns an empty list and no
                // root is set.
                log.info("MemberQueryMsService-queryMemberTree:data is null. params="+_paramsStr);
            }
        } catch (Exception ex) {
            log.error("queryInitData-error:", ex);
            // A failure wrapping an InvocationTargetException with a target is rethrown with the
            // target's own message; anything else becomes a formatted query-failed message.
            Throwable cause = ex.getCause();

            if (cause instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException)cause).getTargetException();

                if (targetException != null) {
                    throw new KDBizException(targetException.getMessage());
                }
            }

            throw new KDBizException(ResManager.loadResFormat("数据查询失败（%1）。", "VirtualBCMTreeBuilder_0", "epm-eb-business",
                    new Object[] {ex.getMessage()}));
        }

        // Back-filled members replace the selection only when at least one returned number
        // matched.
        if (backFillMembers != null && !backFillMembers.isEmpty()){
            setVirtualMembers(backFillMembers);
        }

        // 处理无父级节点
        Long rootId = IDUtils.toLong(_rootId);
        // Orphans are reparented to the root: a row whose parent id, say "99", is not a key in
        // allNodeMap gets the root id as a Long, while the root row itself is skipped.
        for(Map.Entry<String, Map<String, Object>> entry : allNodeMap.entrySet()){
            String _id = entry.getKey();
            String _parentId = IDUtils.toString(entry.getValue().get("parent.id"));
            if (!allNodeMap.containsKey(_parentId)
                    && StringUtils.notEquals(_rootId, _id)){
                 entry.getValue().put("parent.id", rootId);
            }
        }

        return treeData;
    }

    /**
     * Root row built from the dimension's id, number and name, at level 1 with an empty parent id,
     * and with the "use" key that filterData looks for.
     */
    protected Map<String, Object> getDefaultRootNode(){
        Map<String, Object> rootNode = new HashMap<>();
        rootNode.put("id", IDUtils.toString(getF7Parameter().getDimensionId()));
        rootNode.put("number", getF7Parameter().getDimensionNumber());
        rootNode.put("name", getF7Parameter().getDimensionName());
        rootNode.put("parent.id", "");
        rootNode.put("level", "1");
        rootNode.put("dseq", "1");
        rootNode.put("isleaf", "0");
        rootNode.put("use", "0");
        return rootNode;
    }

    @Override
    protected void filterData(List<Map<String, Object>> memberTreeData) {
        // Removes the first row only when it has a "use" key; an empty list is left as it is.
        if (!memberTreeData.isEmpty()){
            Map<String, Object> treeData = memberTreeData.get(0);
            if (treeData.containsKey("use")){
                memberTreeData.remove(0);
            }
        }
    }

}
