package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * A control call over several bills of one entity at once: the bills, the model and business
 * model they are read for, and the control schemes, loaded once for all of them.
 */
public interface IBatchControlParameter extends IControlParameter {

	/**
	 * Bill ids as text; a set, so each bill is handled once.
	 */
	void setBizIds(Set<String> bizIds);

	Set<String> getBizIds();

	void setBizModelId(Long bizModelId);

	Long getBizModelId();

	void setBussModelId(Long bussModelId);

	Long getBussModelId();

	void setSchemes(Map<String, Collection<BgControlScheme>> schemes);

	/**
	 * The control schemes by group; null until loaded.
	 */
	Map<String, Collection<BgControlScheme>> getSchemes();
}
