package kd.epm.eb.common.enums;

/**
 * Kinds of global cache.
 */
public enum CacheTypeEnum {
    /**
     * The constants carry no code, so name() is their only text form.
     */
    DimMemberCache,
    TemplateModelReadCache,
    CommonCache,
    TemporaryCache
}
