/*
 * Builds a test model with a Version dimension holding V1 and V2 in the constructor, which JUnit 5
 * runs again for each test method. check turns alternating option names and values into a map and
 * asks MemberQuoteService, through DispatchServiceHelper, for a pair of referenced-flag and
 * message. The first test saves references through VersionCopyQuoteUtils and removes them with the
 * service's delete. The second saves references directly on V2 and checks V1's parent with
 * different options.
 */
package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.TestModel;
import kd.epm.eb.business.quote.utils.VersionCopyQuoteUtils;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * The member-reference service: a version copy's references are saved, refuse the member with the
 * resource named, and are gone once deleted; a child's reference counts for its parent with
 * "checkChild", a view member's not with "excludeViewMember".
 */
public class MemberQuoteServiceTest {

	private final TestModel model = new TestModel(850001L, 850100L);
	private final Map<String, DynamicObject> leaves;
	private final long dimensionId;

	public MemberQuoteServiceTest() {
		model.saveModel("QM02", "7", null);
		// The returned map is keyed by member number, so the tests find V1 and V2 by name.
		leaves = model.saveDimensions(new String[][] {{"Version", "epm_versionmembertree", "V1,V2"}});
		dimensionId = model.dimensions.get(0).getLong("id");
	}

	/**
	 * Options come as name, value, name, value. An odd count would read past the end of the array.
	 */
	private Pair<Boolean, String> check(long memberId, Object... options) {
		Map<String, Object> optMap = new HashMap<>();
		for (int i = 0; i < options.length; i += 2) {
			optMap.put((String) options[i], options[i + 1]);
		}
		return DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "checkQuoteResult",
				model.id, dimensionId, memberId, MemberTypeEnum.MEMBER, optMap);
	}

	@Test
	public void versionCopyReferencesRefuseTheMemberUntilDeleted() {
		long v1 = leaves.get("V1").getLong("id");
		DynamicObject copy = model.row("eb_versioncopyscheme", "number", "VC01", "model", model.id, "srcversion", leaves.get("V1"));
		VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[] {copy});
		// The message holds the member number, then the resource label with the scheme number VC01
		// in brackets.
		assertEquals(Pair.of(true, "成员已被引用：V1：版本复制方案[VC01]"), check(v1));

		// delete takes the resource type and the set of resource ids. Once the scheme's references
		// are gone, the check gives false with an empty message.
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				MemberQuoteResourceEnum.VersionCopy.getType(), Collections.singleton(copy.getLong("id")));
		assertEquals(Pair.of(false, ""), check(v1));
	}

	@Test
	public void childReferencesCountWithCheckChildViewMembersNotWithExcludeViewMember() {
		// Both references below sit on V2, not on this parent, so they can only count when
		// children are checked.
		long root = leaves.get("V1").getLong("parent");
		long v2 = leaves.get("V2").getLong("id");
		// The two references are a view-member reference with resource id 1 and a task-list
		// reference with id 2. These ids appear in brackets in the messages below.
		new MemberQuoteService().save(Arrays.asList(
				new MemberQuoteDao(model.id, 0L, dimensionId, v2, MemberQuoteResourceEnum.ViewMember, 1L),
				new MemberQuoteDao(model.id, 0L, dimensionId, v2, MemberQuoteResourceEnum.TaskList, 2L)));

		// Without options, only the parent's own references count, and it has none.
		assertEquals(false, check(root).getLeft());
		assertEquals("成员已被引用：V2：任务列表[2]、视图成员[1]", check(root, "checkChild", true).getRight());
		// excludeViewMember drops only the view-member reference. The task-list one still makes V2
		// count.
		assertEquals("成员已被引用：V2：任务列表[2]", check(root, "checkChild", true, "excludeViewMember", true).getRight());
	}
}
