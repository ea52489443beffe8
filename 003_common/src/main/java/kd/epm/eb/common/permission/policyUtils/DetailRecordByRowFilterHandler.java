/*
 * Collects the entry ids of permission detail rows whose full set of dimension members matches a
 * per-user set of member combinations. Each Row carries one member of one logical row. dealRow
 * groups them by main row id, then row sequence, then member sequence. Once a logical row holds as
 * many members as there are dimension numbers, it tests the combination and either records all of
 * the row's entry ids or drops the row. getResult returns the collected entry id list.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

import org.jetbrains.annotations.NotNull;

public class DetailRecordByRowFilterHandler extends AbstractDetailRecordHandler {
	
	/**
	 * Maps main row id, then row sequence, then member sequence, to the pair {member id, entry
	 * id}.
	 */
	private Map<Long, Map<Integer, Map<Integer, Long[]>>> detailRecordMap;
	
	private List<String> dimNumbers;
	
	private Map<Long, Set<String>> toDelMemberMap;
	
	private List<Long> fentryIdList = new ArrayList<>(16);
	
	private List<Integer> dimIndexList;
	
	private Map<Long, Long> mainIdUserMap;
	
	public DetailRecordByRowFilterHandler(@NotNull List<String> dimNumbers, 
			@NotNull List<Integer> dimIndexList, 
			@NotNull Map<Long, Set<String>> toDelMemberMap,
			@NotNull Map<Long, Long> mainIdUserMap) {
		detailRecordMap = new HashMap<>(16);
		
		this.dimNumbers = dimNumbers;
		this.toDelMemberMap = toDelMemberMap;
		this.dimIndexList = dimIndexList;
		this.mainIdUserMap = mainIdUserMap;
		
	}

	@Override
	public void dealRow(Row row) {
		Long mainRowId = getMainRowId(row);
		Integer rowSeq = getRowSeq(row);
		Integer memberSeq = getMemberSeq(row);
		Long memberId = getMemberId(row);
		Long id = getId(row);
		
		Map<Integer, Map<Integer, Long[]>> memberSeqMap = detailRecordMap.computeIfAbsent(mainRowId, k -> new HashMap<>(16));
		Map<Integer, Long[]> members = memberSeqMap.computeIfAbsent(rowSeq, k -> new HashMap<>(dimNumbers.size()));
		// A repeated member sequence overwrites the earlier pair and does not grow the size.
		members.put(memberSeq, new Long[] {memberId, id});
		
		Long userId = mainIdUserMap.get(mainRowId);
		// 一行的所有维度成员都已读到后再判断是否需要删除
		if (userId != null && members.size() == dimNumbers.size()) {
			// A user with no entry in toDelMemberMap matches by default, so every entry id of that
			// user's complete rows is collected.
			boolean match = true;
			Set<String> memberIdStrSet = toDelMemberMap.get(userId);
			
			if (memberIdStrSet != null) {
				// Example: for dimIndexList [2, 0] with member id 7 at sequence 2 and 9 at
				// sequence 0, this builds "7,9,", which must appear exactly, trailing comma
				// included, in the user's set.
				StringBuilder sb = new StringBuilder();
				for (Integer index : dimIndexList) {
					Long[] memberInfo = members.get(index);
					if (memberInfo != null) {
						sb.append(memberInfo[0]).append(',');
					}
				}
				if (!memberIdStrSet.contains(sb.toString())) {

					match = false;
				}
			}
			if (match) {
				// Adds the entry id of every member in the row, including those read in earlier
				// calls.
				members.values().forEach(member -> fentryIdList.add(member[1]));
			} else {

				// Removing the row means any further Rows with this row sequence start a fresh
				// member map.
				memberSeqMap.remove(rowSeq);
			}
		}
	}

	@Override
	public <T> T getResult() {
		return (T) fentryIdList;
	}
	
	@Override
	public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
		// Adds the columns dealRow reads to the base fpermval and fid.
		super.addSelFields(sqlBuilder);
		sqlBuilder.addSelFields("fseq", 
				"fmembseq", 
				"fentryid",
				"fmemberid");
	}

}
