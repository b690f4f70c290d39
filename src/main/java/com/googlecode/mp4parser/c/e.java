package com.googlecode.mp4parser.c;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * List backed by an iterator; elements are pulled from the iterator only when they are requested.
 */
public class e<E> extends AbstractList<E> {
	/**
	 * Cache of elements already pulled from b, in iteration order; index i here is element i of
	 * the source.
	 */
	List<E> a;
	Iterator<E> b;
	private static final com.googlecode.mp4parser.util.Logger c = com.googlecode.mp4parser.util.Logger.getLogger(e.class);

	public e(List<E> items, Iterator<E> source) {
		this.a = items;
		this.b = source;
	}

	private void a() {
		c.logDebug("blowup running");
		while (b.hasNext()) {
			a.add(b.next());
		}
	}

	@Override
	public E get(int index) {
		// Missing elements are pulled in a loop before recursing once, so an index past the source's
		// end throws NoSuchElementException rather than IndexOutOfBoundsException.
		if (a.size() > index) {
			return a.get(index);
		} else {
			if (b.hasNext()) {
				while (a.size() <= index && b.hasNext()) {
					a.add(b.next());
				}
				return get(index);
			} else {
				throw new NoSuchElementException();
			}
		}
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {

			int a = 0;

			@Override
			public boolean hasNext() {
				return a < e.this.a.size() || e.this.b.hasNext();
			}

			@Override
			public E next() {
				if (a < e.this.a.size()) {
					return e.this.a.get(a++);

				} else {
					e.this.a.add(e.this.b.next());
					return next();
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public int size() {
		c.logDebug("potentially expensive size() call");
		// Drains all of b into a, so later calls never pull from b again.
		a();
		return a.size();
	}
}
