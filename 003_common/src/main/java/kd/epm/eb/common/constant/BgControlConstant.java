package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.ebcommon.common.Tuple;

/**
 * Constants of budget control.
 */
public final class BgControlConstant {

    /**
     * Holds constants only, and the private constructor keeps it from being instantiated. Both
     * collections are unmodifiable, so any write through them throws UnsupportedOperationException
     * and callers must copy before changing. Column defaults are SQL literals: text defaults are
     * quoted and numeric defaults are bare.
     */
    private BgControlConstant() {
    }

    /**
     * Base data types whose items belong to the org that created them, so one number can stand for
     * a different item in each creating org; with mapping by creating org their business items are
     * mapped by number and creating org.
     */
    public static final Set<String> CREATEORG_BASEDATAS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "bd_expenseitem", "er_expenseitemedit", "bd_material", "bd_project", "bd_customer", "bd_supplier")));

    /**
     * Columns of a control record table added after its first version: name, SQL type and default
     * (null for a nullable column without default). Tables are created with them and older tables
     * get the missing ones added.
     */
    public static final List<Tuple<String, String, String>> addCRCols = Collections.unmodifiableList(Arrays.asList(
            Tuple.create("fentryid", "nvarchar(80)", "' '"),
            Tuple.create("foccperiodid", "bigint", "0"),
            Tuple.create("focctype", "nvarchar(10)", "' '"),
            Tuple.create("fbgmemberjson", "nvarchar(4000)", null),
            Tuple.create("fisdel", "char(1)", "'0'"),
            Tuple.create("frequestid", "nvarchar(80)", "' '"),
            Tuple.create("fstatus", "nvarchar(10)", "' '"),
            Tuple.create("fwriteofftype", "nvarchar(10)", "' '"),
            Tuple.create("frefentryid", "nvarchar(80)", "' '"),
            Tuple.create("fserialtextjson", "nvarchar(4000)", null)));
}
