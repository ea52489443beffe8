package kd.epm.eb.ebBusiness.mq.consumer;

public class MessageConsumerFactory {
}
