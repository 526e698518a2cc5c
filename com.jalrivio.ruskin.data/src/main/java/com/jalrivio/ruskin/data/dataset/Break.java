package com.jalrivio.ruskin.data.dataset;

/**
 * A discontinuity in a dataset's time line: no samples were taken between its start and its end
 * (both in milliseconds).
 */
public class Break implements Comparable<Break> {

	private final long start;
	private final long end;

	public Break(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public Long getStart() {
		return start;
	}

	public Long getEnd() {
		return end;
	}

	/**
	 * The length of the gap in milliseconds.
	 */
	public Long getInterval() {
		return end - start;
	}

	/**
	 * Breaks are ordered by their start.
	 */
	public int compareTo(Break other) {
		return Long.compare(start, other.start);
	}
}
