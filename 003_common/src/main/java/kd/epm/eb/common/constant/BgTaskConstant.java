package kd.epm.eb.common.constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Control keys of the report page's dimension panel: the member F7 of each system dimension
 * ("ebf7_" and the lower-case dimension number) and of the custom dimensions ("ebf7_customize1",
 * ...), the filter text fields ("filter_1", ...) and the business variable text fields
 * ("syscurvar_1", ...). The panel fills them in order and hides them all first.
 */
public final class BgTaskConstant {

    public static final String F7_KEY_PREFIX = "ebf7_";
    public static final String CUSTOMIZE_KEY_PREFIX = "customize";
    public static final String FILTER_KEY_PREFIX = "filter_";
    public static final String SYSCURVAR_KEY_PREFIX = "syscurvar_";
    /** Number of custom dimension F7s, filter fields and business variable fields on the page. */
    public static final int KEY_COUNT = 10;

    /**
     * Built eagerly, once per class load. The key arrays are never changed after the constructor,
     * and the getters hand out copies.
     */
    private static final BgTaskConstant INSTANCE = new BgTaskConstant();

    private final String[] f7Keys;
    private final String[] filterKeys;
    private final String[] sysCurVarKeys;

    private BgTaskConstant() {
        // The capacity is only a hint. The list grows to the number of system dimensions plus
        // KEY_COUNT.
        List<String> keys = new ArrayList<>(32);
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            // Locale.ROOT keeps lower-casing the same whatever the server locale is, for example a
            // Turkish dotted i.
            keys.add(F7_KEY_PREFIX + dim.getNumber().toLowerCase(Locale.ROOT));
        }
        // The custom F7 keys follow the system dimension keys: ebf7_customize1 through
        // ebf7_customize10.
        for (int i = 1; i <= KEY_COUNT; i++) {
            keys.add(F7_KEY_PREFIX + CUSTOMIZE_KEY_PREFIX + i);
        }
        this.f7Keys = keys.toArray(new String[0]);
        this.filterKeys = numberedKeys(FILTER_KEY_PREFIX);
        this.sysCurVarKeys = numberedKeys(SYSCURVAR_KEY_PREFIX);
    }

    private static String[] numberedKeys(String prefix) {
        String[] keys = new String[KEY_COUNT];
        for (int i = 0; i < KEY_COUNT; i++) {
            // Keys are numbered from 1, for example filter_1 through filter_10.
            keys[i] = prefix + (i + 1);
        }
        return keys;
    }

    public static BgTaskConstant getInstance() {
        return INSTANCE;
    }

    /** A copy, so callers cannot change the shared keys. */
    public String[] getF7Keys() {
        return f7Keys.clone();
    }

    public String[] getFilterKeys() {
        return filterKeys.clone();
    }

    public String[] getSysCurVarKeys() {
        return sysCurVarKeys.clone();
    }
}
