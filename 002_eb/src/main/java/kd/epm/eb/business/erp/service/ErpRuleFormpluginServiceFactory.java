/*
 * Builds one ErpRuleFormpluginServiceInterface implementation by reflection when the class is
 * first initialized and returns that shared object on every call; a load failure makes class
 * initialization fail with an IllegalArgumentException as the cause.
 */
package kd.epm.eb.business.erp.service;

public class ErpRuleFormpluginServiceFactory {
    private static final ErpRuleFormpluginServiceInterface INSTANCE;

    static {
        try {
            INSTANCE = (ErpRuleFormpluginServiceInterface) Class.forName(ErpRuleFormpluginServiceInterface.IMPL_CLASS_NAME_STRING).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static ErpRuleFormpluginServiceInterface getInstance(){
        return INSTANCE;
    }
}
