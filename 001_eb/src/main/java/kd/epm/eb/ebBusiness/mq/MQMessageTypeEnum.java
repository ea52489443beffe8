package kd.epm.eb.ebBusiness.mq;

/**
 * The kinds of message the application sends to itself.
 */
public enum MQMessageTypeEnum {
	/** clear a local cache (by type, or what is cached about a model's dimension) */
	Type_Local_Cache_Clear,
	/** drop cached template models */
	Type_Template_Cache_Clear,
	/** drop what is cached about dispensing a model's templates */
	Type_TemplateDispense_Cache_Clear
}
