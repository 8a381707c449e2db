package com.ellarel.rapidwright.util;

import java.util.Objects;

/**
 * A mutable pair of two objects, equal to another pair when both elements are equal, so it can
 * serve as a map key.
 */
public class Pair<T1, T2> {

	private T1 first;

	private T2 second;

	public Pair() {
	}

	public Pair(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}

	public T1 getFirst() {
		return first;
	}

	public void setFirst(T1 first) {
		this.first = first;
	}

	public T2 getSecond() {
		return second;
	}

	public void setSecond(T2 second) {
		this.second = second;
	}

	@Override
	public int hashCode() {
		// Null elements are allowed. The hash follows the setters, so a pair must not be changed
		// while it is a map key.
		return Objects.hash(first, second);
	}

	@Override
	public boolean equals(Object obj) {
		// Type arguments are not checked, so any two pairs with equal elements are equal. Null
		// gives false.
		if (!(obj instanceof Pair)) return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}
}
