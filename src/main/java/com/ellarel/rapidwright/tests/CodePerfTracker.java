package com.ellarel.rapidwright.tests;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures the run time of consecutive named segments of a task and prints a summary.
 */
public class CodePerfTracker {

	private String name;

	/** Whether each segment is printed as soon as it stops */
	private boolean printProgress;

	private List<String> segments = new ArrayList<>();

	private List<Long> durations = new ArrayList<>();

	/** Name of the running segment, or null if none runs */
	private String running;

	private long startTime;

	public CodePerfTracker(String name, boolean printProgress) {
		this.name = name;
		this.printProgress = printProgress;
	}

	/**
	 * Starts timing a new segment.
	 * @param segment Name of the segment.
	 * @return This tracker.
	 */
	public CodePerfTracker start(String segment) {
		// Starting while a segment runs drops that segment unrecorded; call stop first to keep it.
		running = segment;
		// nanoTime measures only elapsed time, not time of day.
		startTime = System.nanoTime();
		return this;
	}

	/**
	 * Stops the running segment and records its duration; does nothing if no segment runs.
	 * @return This tracker.
	 */
	public CodePerfTracker stop() {
		if (running == null) return this;
		long duration = System.nanoTime() - startTime;
		segments.add(running);
		durations.add(duration);
		if (printProgress) {
			System.out.println(format(running, duration));
		}
		running = null;
		return this;
	}

	/**
	 * Prints the duration of each stopped segment and their total.
	 */
	public void printSummary() {
		System.out.println("==== " + name + " ====");
		long total = 0;
		// segments and durations are parallel lists with one entry per stopped segment.
		for (int i = 0; i < durations.size(); i++) {
			System.out.println(format(segments.get(i), durations.get(i)));
			total += durations.get(i);
		}
		// The total counts only stopped segments, not a running one.
		System.out.println(format("[Total]", total));
	}

	private static String format(String segment, long nanos) {
		// 1500000000 ns prints as "1.500s", with the name right-aligned in 40 characters.
		return String.format("%40s: %10.3fs", segment, nanos / 1e9);
	}
}
