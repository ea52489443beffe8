/*
 * Holds one t_eb_rulefunction record. The table and column names used in its annotations come from
 * EbRulefunctionDbConstant through the implements clause, and EbRulefunctionOrmConstant adds a
 * parallel set of unprefixed names. Setters return the same instance so they can be chained,
 * getters return null for anything not yet set, and the class is Serializable.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

@OrmTableAnnotation(value = EbRulefunction.t_eb_rulefunction)
public class EbRulefunction implements Serializable,EbRulefunctionDbConstant,EbRulefunctionOrmConstant {

    /**
     * A fixed UID keeps the serialization identity stable across recompiles, so a stream written
     * before a field was added or removed still reads back, with the new fields left null and the
     * dropped ones ignored.
     */
    private static final long serialVersionUID = -1L;

    /**
     * EbRulefunction.fid resolves to the inherited interface constant, because this class declares
     * no column names of its own.
     */
    @OrmColumnAnnotation(value = EbRulefunction.fid)
    private Long idLong;

    @OrmColumnAnnotation(value = EbRulefunction.fruleid)
    private Long ruleidLong;

    @OrmColumnAnnotation(value = EbRulefunction.ffunctiontype)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String functiontypeString;

    @OrmColumnAnnotation(value = EbRulefunction.ffunctionkey)
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String functionkeyString;

    /**
     * The two str columns carry no length annotation, unlike the two fields above that are limited
     * to 50 characters.
     */
    @OrmColumnAnnotation(value = EbRulefunction.ffunctionshowstr)
    private String functionshowstrString;

    @OrmColumnAnnotation(value = EbRulefunction.ffunctioninfostr)
    private String functioninfostrString;



    public Long getIdLong() {
        return this.idLong;
    }

    public EbRulefunction setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public Long getRuleidLong() {
        return this.ruleidLong;
    }

    public EbRulefunction setRuleidLong(Long ruleidLong) {
        this.ruleidLong = ruleidLong;
        return this;
    }

    public String getFunctiontypeString() {
        return this.functiontypeString;
    }

    public EbRulefunction setFunctiontypeString(String functiontypeString) {
        this.functiontypeString = functiontypeString;
        return this;
    }

    public String getFunctionkeyString() {
        return this.functionkeyString;
    }

    public EbRulefunction setFunctionkeyString(String functionkeyString) {
        this.functionkeyString = functionkeyString;
        return this;
    }

    public String getFunctionshowstrString() {
        return this.functionshowstrString;
    }

    public EbRulefunction setFunctionshowstrString(String functionshowstrString) {
        this.functionshowstrString = functionshowstrString;
        return this;
    }

    public String getFunctioninfostrString() {
        return functioninfostrString;
    }

    public EbRulefunction setFunctioninfostrString(String functioninfostrString) {
        this.functioninfostrString = functioninfostrString;
        return this;
    }

}
