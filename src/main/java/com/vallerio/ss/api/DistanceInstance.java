package com.vallerio.ss.api;

import com.wcohen.ss.api.StringWrapper;

import java.util.Comparator;

/**
 * Distance instances are special kinds of pairs (they have two elements)
 * in which one of those elements (here called a) is a "query" or "probe" element
 * which is to be compared to the other element (b).
 */
public interface DistanceInstance {
	/** Return the first, or target, instance. */
	public StringWrapper getA();

	/** Return the second, or 'query', instance. */
	public StringWrapper getB();

	/** Return a distance between A and B. */
	public double getDistance();

	/** Return true if the problem is labeled correct. */
	public boolean isCorrect();

	/** Override the distance. */
	public void setDistance(double newVal);

	/**
	 * Elements must be DistanceInstance objects, otherwise the casts throw ClassCastException.
	 */
	static final Comparator INCREASING_DISTANCE =
		new Comparator() {
			public int compare(Object oA, Object oB) {
				DistanceInstance a = (DistanceInstance) oA;
				DistanceInstance b = (DistanceInstance) oB;
				// The larger distance sorts first (-1), e.g. 0.9 before 0.2. A NaN distance
				// compares equal to everything.
				return a.getDistance() > b.getDistance()
					? -1
					: a.getDistance() < b.getDistance() ? 1 : 0;
			}
		};
}
