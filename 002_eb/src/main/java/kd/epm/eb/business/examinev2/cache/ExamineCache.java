/*
 * Indexes examine rules by template id into one of two maps, chosen per rule by whether it is
 * bound to an apply template, and answers lookups with an empty set rather than null.
 */
package kd.epm.eb.business.examinev2.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * 一个体系下启用的审核规则，按绑定的报表模板（或申报模板）归集
 */
public class ExamineCache {

    private final Map<Long, Set<ExamineDto>> examineByTempId = new HashMap<>(16);

    private final Map<Long, Set<ExamineDto>> examineByApplyTempId = new HashMap<>(16);

    public void addExamine(ExamineDto examineDto) {
        Map<Long, Set<ExamineDto>> target = examineDto.isApplyTemplate() ? examineByApplyTempId : examineByTempId;
        for (Long templateId : examineDto.getTemplateIds()) {
            // A rule bound to several templates is added under each of their ids; the linked set
            // keeps the order in which rules were added.
            target.computeIfAbsent(templateId, k -> new LinkedHashSet<>(8)).add(examineDto);
        }
    }

    public Set<ExamineDto> getExamineByTempId(Long templateId) {
        Set<ExamineDto> examines = examineByTempId.get(templateId);
        // The stored set itself is returned, so changes made through it reach the cache; the empty
        // set is immutable.
        return examines == null ? Collections.emptySet() : examines;
    }

    public Set<ExamineDto> getExamineByApplyTempId(Long applyTemplateId) {
        Set<ExamineDto> examines = examineByApplyTempId.get(applyTemplateId);
        return examines == null ? Collections.emptySet() : examines;
    }
}
