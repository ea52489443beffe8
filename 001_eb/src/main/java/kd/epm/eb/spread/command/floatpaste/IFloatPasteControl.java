package kd.epm.eb.spread.command.floatpaste;

import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Decides which member a value pasted into a float area stands for, among the members found for
 * it: (nothing found, the one member found, the member to offer first when several were found).
 */
public interface IFloatPasteControl {

	/**
	 * Each call makes a new default control with no form view set.
	 */
	static IFloatPasteControl getControl() {
		return new DefaultFloatPasteControl();
	}

	void setFormView(IFormView formView);

	Triple<Boolean, Member, Member> getMatchMember(Set<Member> members);

	/**
	 * One member found is taken; of several, the last found is offered first.
	 */
	class DefaultFloatPasteControl implements IFloatPasteControl {

		private IFormView formView;

		@Override
		public void setFormView(IFormView formView) {
			this.formView = formView;
		}

		public IFormView getFormView() {
			return formView;
		}

		@Override
		public Triple<Boolean, Member, Member> getMatchMember(Set<Member> members) {
			// Null and empty both report nothing found (TRUE).
			if (members == null || members.isEmpty())
				return Triple.of(Boolean.TRUE, null, null);
			if (members.size() == 1)
				return Triple.of(Boolean.FALSE, members.iterator().next(), null);
			// "Last found" is the last in the set's iteration order, which depends on the Set
			// implementation passed in.
			Member latest = null;
			for (Member member : members)
				latest = member;
			return Triple.of(Boolean.FALSE, null, latest);
		}
	}
}
