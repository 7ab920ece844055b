package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Instant;
import java.util.Arrays;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * The trace, columnar: five parallel arrays rather than an object per point,
 * with nothing beyond the five plus a few scalars.
 * <p/>
 * Ordered by time: a trace with backwards steps cannot be drawn honestly.
 * {@link #add(Reading)} <em>refuses</em> an out-of-order reading — silently
 * sorting it would re-state history.
 * <p/>
 * When full, the oldest tenth of the readings is dropped to make room.
 */
public final class Readings {

	private final int capacity;

	/**
	 * Arrays start at 256 and grow by half, up to capacity. With a capacity below 256 they never
	 * grow.
	 */
	private long[] times = new long[256];
	private double[] latitudes = new double[256];
	private double[] longitudes = new double[256];
	// NaN marks an absent instrument value.
	private float[] speeds = new float[256];
	private float[] courses = new float[256];
	private int size;

	public Readings(final int capacity) {
		// At least 10, so capacity / 10 is at least 1 and a full trace always makes room.
		this.capacity = Math.max(10, capacity);
	}

	/**
	 * Appends {@code reading} in time order; {@code false} when it would break
	 * the ordering.
	 */
	public boolean add(final Reading reading) {
		var time = reading.time().toEpochMilli();
		// Equal times are accepted; only a strictly earlier time is refused.
		if (size > 0 && time < times[size - 1]) {
			return false;
		}
		if (size == capacity) {
			// A capacity of 1000 drops 100, leaving 900 before this reading is appended.
			dropOldest(capacity / 10);
		}
		if (size == times.length) {
			// 256 becomes 384, then 576, and never goes past capacity.
			var grown = Math.min(capacity, size + (size >> 1));
			times = Arrays.copyOf(times, grown);
			latitudes = Arrays.copyOf(latitudes, grown);
			longitudes = Arrays.copyOf(longitudes, grown);
			speeds = Arrays.copyOf(speeds, grown);
			courses = Arrays.copyOf(courses, grown);
		}
		var speed = reading.speedKnots();
		var course = reading.courseTrue();
		times[size] = time;
		latitudes[size] = reading.position().latitude();
		longitudes[size] = reading.position().longitude();
		// Stored as float, so values lose precision beyond about seven digits. NaN stands for
		// null.
		speeds[size] = speed == null ? Float.NaN: speed.floatValue();
		courses[size] = course == null ? Float.NaN: course.floatValue();
		size++;
		return true;
	}

	public void dropOldest(final int count) {
		// Clamped to [0, size]: a negative count drops nothing, and an oversized one empties the
		// trace.
		var n = Math.max(0, Math.min(size, count));
		if (n == 0) {
			return;
		}
		System.arraycopy(times, n, times, 0, size - n);
		System.arraycopy(latitudes, n, latitudes, 0, size - n);
		System.arraycopy(longitudes, n, longitudes, 0, size - n);
		System.arraycopy(speeds, n, speeds, 0, size - n);
		System.arraycopy(courses, n, courses, 0, size - n);
		size -= n;
	}

	public void clear() {
		// Only the size resets; the arrays keep their grown length.
		size = 0;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public long timeMillis(final int index) {
		check(index);
		return times[index];
	}

	public double latitude(final int index) {
		check(index);
		return latitudes[index];
	}

	public double longitude(final int index) {
		check(index);
		return longitudes[index];
	}

	/** Copies out one reading, for the odd caller that wants the record. */
	public Reading get(final int index) {
		check(index);
		return new Reading(
					Instant.ofEpochMilli(times[index]),
					new Position(latitudes[index], longitudes[index]),
					Float.isNaN(speeds[index]) ? null: (double) speeds[index],
					Float.isNaN(courses[index]) ? null: (double) courses[index]);
	}

	public @Nullable Reading last() {
		return size == 0 ? null: get(size - 1);
	}

	/**
	 * The first index whose time is at or after {@code epochMillis}, or
	 * {@link #size()}.
	 */
	public int firstAtOrAfter(final long epochMillis) {
		var low = 0;
		var high = size;
		while (low < high) {
			var middle = (low + high) >>> 1;
			// Relies on the time order that add keeps. Among equal times, the first is found.
			if (times[middle] < epochMillis) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		return low;
	}

	private void check(final int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(index);
		}
	}

}
