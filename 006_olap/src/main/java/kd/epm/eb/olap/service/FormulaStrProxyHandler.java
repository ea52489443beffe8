/*
 * bind builds a new RuleDto, fills it with the target's bean properties through commons BeanUtils,
 * then replaces only the formula string. This class never modifies the target itself.
 */
package kd.epm.eb.olap.service;

import org.apache.commons.beanutils.BeanUtils;

import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 以另一条公式代替规则的公式：绑定后得到的规则与原规则相同（范围、右侧项、函数、赋值数量），只有公式不同
 */
public class FormulaStrProxyHandler {

    private final RuleDto target;

    private final String formulaString;

    public FormulaStrProxyHandler(RuleDto target, String formulaString) {
        this.target = target;
        this.formulaString = formulaString;
    }

    public Object bind() {
        RuleDto proxy = new RuleDto();
        try {
            BeanUtils.copyProperties(proxy, target);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("copy rule " + target.getNumber() + " failed: " + e.getMessage());
        }
        proxy.setFormulaString(formulaString);
        return proxy;
    }
}
