/*
 * Base class for source-system settings. It carries the reference-field flag shared by every
 * source type and a field-by-field copy that each subclass inherits.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 数据集成方案来源系统的设置（以 json 存在方案的 sourcesysinfo），各来源系统各有子类
 */
public class SysSettingInfo implements java.io.Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private boolean useRefField;

    public boolean isUseRefField() {
        return useRefField;
    }

    public void setUseRefField(boolean useRefField) {
        this.useRefField = useRefField;
    }

    /**
     * 复制一份设置（浅复制：数组字段与原设置共用，替换而非修改它）
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch should not be reached. It is still
            // turned into an unchecked exception so that clone declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

}
