package kd.epm.eb.spread.template.spreadmanager.list;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list laid over rows or columns of a sheet, where a position may be empty: reading past the end
 * gives null, and setting or inserting past the end first fills the gap with nulls.
 */
public class SPArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	public SPArrayList() {
		super();
	}

	public SPArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	public SPArrayList(Collection<? extends E> c) {
		super(c);
	}

	@Override
	public E get(int index) {
		// A negative index also gives null instead of throwing.
		if (index < 0 || index >= size())
			return null;
		return super.get(index);
	}

	@Override
	public E set(int index, E element) {
		// On a list of size 2, set(5, x) adds nulls at 2 to 4, then appends x at 5 and returns
		// null, as there was no old element.
		fillTo(index);
		if (index == size()) {
			super.add(element);
			return null;
		}
		return super.set(index, element);
	}

	@Override
	public void add(int index, E element) {
		fillTo(index);
		super.add(index, element);
	}

	private void fillTo(int index) {
		while (size() < index)
			super.add(null);
	}
}
