/*
 * Carries the data an external-system model import page passes on: the dimension number, the
 * defined import source, and the import types for the account table and the entity table as enum
 * values. It is serializable, and each setter returns this for chaining. It only holds the values;
 * nothing here checks that the chosen enums fit the given dimension number.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.enums.EntitySystemInportTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.DefinedImpSourceEnum;

/**
 * 外部系统"模型引入"页面传入数据的实体类
 **/
public class SystemImportPojo implements Serializable {

    /**
     * 维度编码，例如：entity
     */
    private String dimensionNumberString;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    /**
     * The dimension number is stored as given, without trimming or validation, so lookups that use
     * it must match its exact text.
     */
    public SystemImportPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    /**
     * 定义导入来源。
     * 例如：viewattr表示“从视图界面引入”
     * 注释：维度BOTP_DIME_TEMPLATAE下的【导入设置】【定义导入来源】下的枚举
     */
    private DefinedImpSourceEnum definedImpSourceEnum;

    public DefinedImpSourceEnum getDefinedImpSourceEnum() {
        return definedImpSourceEnum;
    }

    public SystemImportPojo setDefinedImpSourceEnum(DefinedImpSourceEnum definedImpSourceEnum) {
        this.definedImpSourceEnum = definedImpSourceEnum;
        return this;
    }

    /**
     * 科目，科目、期间、数据源和接口联合唯一；科目表引入类型
     */
    private AccountSystemInportTypeEnum accountSystemInportTypeEnum;

    public AccountSystemInportTypeEnum getAccountSystemInportTypeEnum() {
        return accountSystemInportTypeEnum;
    }

    /**
     * Each of the three enum fields is set independently and stays null unless its setter is
     * called, so readers must handle null for any of them.
     */
    public SystemImportPojo setAccountSystemInportTypeEnum(AccountSystemInportTypeEnum accountSystemInportTypeEnum) {
        this.accountSystemInportTypeEnum = accountSystemInportTypeEnum;
        return this;
    }

    /**
     * 维护实体表引入类型
     */
    private EntitySystemInportTypeEnum entitySystemInportTypeEnum;

    public EntitySystemInportTypeEnum getEntitySystemInportTypeEnum() {
        return entitySystemInportTypeEnum;
    }

    /**
     * As with the account import type, this value is stored as given. It is not derived from the
     * dimension number or the import source.
     */
    public SystemImportPojo setEntitySystemInportTypeEnum(EntitySystemInportTypeEnum entitySystemInportTypeEnum) {
        this.entitySystemInportTypeEnum = entitySystemInportTypeEnum;
        return this;
    }
}
