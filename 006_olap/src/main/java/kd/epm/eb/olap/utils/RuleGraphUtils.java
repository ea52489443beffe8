/*
 * Builds a directed Guava graph of rule ids with one node per distinct id. Each rule gets an edge
 * to every listed successor that is also in the input, while unknown ids and self references are
 * dropped.
 */
package kd.epm.eb.olap.utils;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.List;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.StringUtils;

public class RuleGraphUtils {

    /**
     * 构造依赖关系有向图
     */
    public static MutableGraph<Long> buildDagGraph(List<RuleDto> ruleDtoList) {

        MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (RuleDto ruleDto : ruleDtoList) {
            if (!graph.nodes().contains(ruleDto.getId())) {
                graph.addNode(ruleDto.getId());
            }
        }

        for (RuleDto ruleDto : ruleDtoList) {
            String successors = ruleDto.getSuccessors();
            if (StringUtils.isNotBlank(successors)) {
                // Empty tokens are skipped, so "7,,9" yields 7 and 9, but a non-numeric token
                // makes parseLong throw.
                String[] sus = StringUtils.split(successors, ",");
                for (String su : sus) {
                    long nodeId = Long.parseLong(su);
                    // Self-loops are disallowed, so putEdge(5, 5) would throw; rule 5 with "5,7"
                    // and only 7 present gets edge 5→7.
                    if (graph.nodes().contains(nodeId) && !ruleDto.getId().equals(nodeId)) {
                        graph.putEdge(ruleDto.getId(), nodeId);
                    }
                }
            }
        }
        return graph;
    }

}
