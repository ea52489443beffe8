// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

/**
 * Stand-in for the host platform's business-flow tracker. The links between bills (which source
 * bill a target bill was made from) are rows of the entity {@value #LINK_ENTITY} in the store,
 * with the fields targetentity, targetbillid, sourceentity and sourcebillid (a scenario seeds
 * them); the tracker walks them upward.
 */
public class BFTrackerServiceHelper {

	public static final String LINK_ENTITY = "botp_bfrow_link";

	/** For each bill, the tree of the bills it was made from (directly or further up). */
	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		for (Long billId : billIds) {
			nodes.add(node(entityNumber, billId, new HashSet<>()));
		}
		return nodes;
	}

	private static BFRowLinkUpNode node(String entityNumber, Long billId, Set<String> seen) {
		BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(EntityMetadataCache.getTableDefine(entityNumber).getTableId(), billId));
		if (!seen.add(entityNumber.toLowerCase() + "#" + billId)) {
			return node;
		}
		QFilter filter = new QFilter("targetentity", "=", entityNumber).and(new QFilter("targetbillid", "=", billId));
		for (DynamicObject link : EntityStore.get().load(LINK_ENTITY, filter.toArray())) {
			String sourceEntity = link.getString("sourceentity");
			Long sourceBillId = link.getLong("sourcebillid");
			BFRowLinkUpNode source = node(sourceEntity, sourceBillId, seen);
			node.getSNodes().put(source.getRowId(), source);
		}
		return node;
	}
}
