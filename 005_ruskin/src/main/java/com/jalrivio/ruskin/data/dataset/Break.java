package com.jalrivio.ruskin.data.dataset;

/**
 * A discontinuity in a dataset's time line: no samples were taken between its start and its end
 * (both in milliseconds). Breaks sort by their start, the order the segmented date axis walks them.
 */
public class Break implements Comparable<Break> {

	private final long start;
	private final long end;

	public Break(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	/**
	 * The length of the gap in milliseconds.
	 */
	public long getInterval() {
		return end - start;
	}

	@Override
	public int compareTo(Break other) {
		return Long.compare(start, other.start);
	}
}
