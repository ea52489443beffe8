package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * Long text part of a rule execution log's main row, stored as JSON.
 */
public class RuleInstanceBigText {

    /**
     * 执行结果示例
     */
    private String sample;

    /**
     * Holds the sample text as given; it is null until setSample is called.
     */
    public String getSample() {
        return sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }
}
