/*
 * Measures the time spent in member-permission checks. Three inherited methods are each wrapped
 * with timing log entries, and their results are left unchanged.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cost.TimeCountBuilder;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * 用于分析特征成员权限耗时情况
 */
public class DimMemberPermTimeCountChecker extends DimMemberPermChecker {


    /**
     * The same label is logged before and after the inherited check so the pair brackets its run;
     * the result is returned as is.
     */
    @Override
    public boolean check(Map<String, MemberItem> memberGroup) {
        TimeCountBuilder.getTimeCount().addLog("checkPerm1");
        boolean result = super.check(memberGroup);
        TimeCountBuilder.getTimeCount().addLog("checkPerm1");
        return result;
    }

    /**
     * Brackets the check on already resolved member items under its own label.
     */
    @Override
    public boolean checkPerm(Map<String, PermMemberItem> memberGroupItem) {
        TimeCountBuilder.getTimeCount().addLog("checkPerm2");
        boolean result = super.checkPerm(memberGroupItem);
        TimeCountBuilder.getTimeCount().addLog("checkPerm2");
        return result;
    }

    /**
     * Brackets the inherited match computation and returns its pairs of matched groups and
     * dimension lists untouched.
     */
    @Override
    public List<Pair<List<PermDimGroup>, List<String>>> getMatchInfo(Set<String> toCheckDimNums) {
        TimeCountBuilder.getTimeCount().addLog("getPermMatchInfo");
        List<Pair<List<PermDimGroup>, List<String>>> result = super.getMatchInfo(toCheckDimNums);
        TimeCountBuilder.getTimeCount().addLog("getPermMatchInfo");
        return result;
    }

}
