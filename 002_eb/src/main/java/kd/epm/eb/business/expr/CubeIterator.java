/*
 * Walks the Cartesian product of the member lists added per dimension, like an odometer in which
 * the first dimension changes fastest. hasNext does the advancing, and next only returns the
 * current array. That array is reused and overwritten, so callers must copy it to keep a
 * combination.
 */
package kd.epm.eb.business.expr;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class CubeIterator implements ICubeIterator {

	private final List<String> dimNumbers = Lists.newArrayListWithExpectedSize(16);

	private final List<List<Member>> memberLists = Lists.newArrayListWithExpectedSize(16);

	private Member[] currentMembers;

	private Member[] defaultMembers;

	private int[] indexs;

	@Override
	public void addDimension(String dimNumber, List<Member> members) {
		dimNumbers.add(dimNumber);
		memberLists.add(members);
	}

	/**
	 * Runs on the first hasNext, so dimensions added after that are not seen. Each member list
	 * must be non-empty, because its element 0 becomes the default.
	 */
	private void init(){
		defaultMembers = new Member[dimNumbers.size()];
		indexs = new int[dimNumbers.size()];
		Arrays.fill(indexs, 0);
		for (int i = 0; i < memberLists.size(); i++) {
			defaultMembers[i] = memberLists.get(i).get(0);
		}
	}

	@Override
	public boolean hasNext() {
		if(defaultMembers == null){
			init();
		}
		if (currentMembers != null) {
			// Example: A [a1,a2] and B [b1,b2,b3] yield (a1,b1), (a2,b1), (a1,b2) and so on up to
			// (a2,b3). Iteration ends when the last dimension runs out.
			for (int i = 0; i < indexs.length; i++){
				indexs[i] = indexs[i] + 1;
				if (indexs[i] < memberLists.get(i).size()) {
					currentMembers[i] = memberLists.get(i).get(indexs[i]);
					return true;
				} else {
					if (i == indexs.length - 1) {
						return false;
					} else {
						indexs[i] = 0;
						currentMembers[i] = defaultMembers[i];
					}
				}
			}
			return false;
		} else {
			currentMembers = new Member[dimNumbers.size()];
			for (int i = 0; i < defaultMembers.length; i++) {
				currentMembers[i] = defaultMembers[i];
			}
		}
		return true;
	}

	@Override
	public Member[] next() {
		return currentMembers;
	}

	@Override
	public List<String> getDimNumbers() {
		return dimNumbers;
	}

	/**
	 * Product of the list sizes, e.g. 2 × 3 = 6. Returns -1 once the running product turns
	 * negative.
	 */
	public long size() {
		long size = 1;
		for (List<Member> memberList : memberLists) {
			size *= memberList.size();
			if (size < 0) {
				return -1;
			}
		}
		return size;
	}

}
