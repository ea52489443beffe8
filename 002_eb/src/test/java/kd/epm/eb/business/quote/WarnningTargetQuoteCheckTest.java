/*
 * Writes warning-target entries straight into the tables with DB.execute. Each entry row points to
 * its target through fid, and one detail row under it names a dimension and a member.
 * WarnningTargetQuoteCheckImpl is then asked for the member-to-targets map of dimension 85, for
 * members 811 and 812.
 */
package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.business.quote.impl.WarnningTargetQuoteCheckImpl;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * The member quote check of warning targets: each member of the checked dimension maps to the
 * targets whose entries name it; entries of other dimensions do not count.
 */
public class WarnningTargetQuoteCheckTest {

	/**
	 * Writes the entry row with fseq 1 and a detail row that points to it through fentryid.
	 */
	private static void entry(long entryId, long targetId, long detailId, long dimensionId, long memberId) {
		DB.execute(BgBaseConstant.epm, "insert into t_eb_warnningtarget (fentryid, fid, fseq) values (?, ?, 1)", entryId, targetId);
		DB.execute(BgBaseConstant.epm, "insert into t_eb_warnningtargetentity (fdetailid, fentryid, fdimension, fmember) values (?, ?, ?, ?)",
				detailId, entryId, dimensionId, memberId);
	}

	@Test
	public void mapsMembersOfTheDimensionToTheirTargets() {
		entry(820001L, 821L, 830001L, 85L, 811L);
		entry(820002L, 822L, 830002L, 85L, 811L);
		entry(820003L, 823L, 830003L, 86L, 812L);

		// Both 811 and 812 are asked about, but 812 appears only under dimension 86.
		CheckQuote checkQuote = new CheckQuote(1L, 85L, 0L, new HashSet<>(Arrays.asList(811L, 812L)), null, false);
		Map<Long, Set<Long>> result = new WarnningTargetQuoteCheckImpl().getResourceMap(checkQuote, new Object[0]);

		Map<Long, Set<Long>> expected = new HashMap<>();
		expected.put(811L, new HashSet<>(Arrays.asList(821L, 822L)));
		// 811 maps to targets 821 and 822 because two entries of dimension 85 name it. 812 is
		// missing from the map altogether rather than mapped to an empty set.
		assertEquals(expected, result);
	}
}
