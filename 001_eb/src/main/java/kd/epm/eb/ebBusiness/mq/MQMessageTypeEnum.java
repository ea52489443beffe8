package kd.epm.eb.ebBusiness.mq;

public enum MQMessageTypeEnum {
}
