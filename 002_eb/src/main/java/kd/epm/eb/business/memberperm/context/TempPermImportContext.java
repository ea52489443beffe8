/*
 * Import context for temporary permissions, with no fields of its own.
 */
package kd.epm.eb.business.memberperm.context;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("TempPermImportContext")
public class TempPermImportContext extends PermImportContext {
}
