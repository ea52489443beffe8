package kd.epm.eb.ebBusiness.mq;

public class MQMessage {
}
