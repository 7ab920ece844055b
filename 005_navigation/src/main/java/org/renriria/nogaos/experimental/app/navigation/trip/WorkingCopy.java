package org.renriria.nogaos.experimental.app.navigation.trip;

import org.jspecify.annotations.Nullable;

/**
 * The recording as the session keeps it: a {@code .trip} carried whole, behind lines naming its
 * sequence and destination, and followed by a trailer counting its lines against truncation:
 *
 * <pre>
 * navigation-recording 2
 * seq 28506
 * into C:/Trips/Race to the Island.trip
 * navigation-trip 1
 * ...
 * end 10204
 * </pre>
 *
 * @param sequence the copy's place in the order of copies
 * @param tripText always complete lines
 */
public record WorkingCopy(long sequence, String destination, String tripText) {

	private static final String Magic = "navigation-recording 2";
	private static final String Seq = "seq ";
	private static final String Into = "into ";
	private static final String End = "end ";

	public WorkingCopy {
		// Keep the text a run of complete lines, so the trailer's count and position stay exact.
		if (!tripText.isEmpty() && !tripText.endsWith("\n")) {
			tripText = tripText + "\n";
		}
	}

	public String write() {
		// The destination is forced onto one line so the header stays three lines. Only the trip
		// text's lines are counted by the trailer.
		return Magic + '\n' + Seq + sequence + '\n' + Into + TripFile.oneLine(destination) + '\n' + tripText + End + lines(tripText) + '\n';
	}

	/** {@code null} for anything but a whole copy in this format: truncated, another version, or
	 * another file. */
	public static @Nullable WorkingCopy read(final String text) {
		final String[] head = new String[3];
		int at = 0;

		for (int i = 0; i < head.length; ++i) {
			final int end = text.indexOf('\n', at);

			if (end < 0) {
				return null;
			}

			head[i] = text.substring(at, end);
			at = end + 1;
		}

		// A text not ending in a line-break was cut off mid-line.
		if (!head[0].strip().equals(Magic) || !head[1].startsWith(Seq) || !head[2].startsWith(Into) || head[2].substring(Into.length()).isBlank() || !text.endsWith("\n")) {
			return null;
		}

		// Searching from length - 2 skips the final line-break and finds the one before the
		// trailer. Example: "...\nend 3\n" gives the index of the break just before "end".
		final int last = text.lastIndexOf('\n', text.length() - 2);

		// last must not reach back into the header. At exactly at - 1 the trip text is empty.
		if (last < at - 1 || !text.startsWith(End, last + 1)) {
			return null;
		}

		final String trip = text.substring(at, last + 1);

		try {
			final long sequence = Long.parseLong(head[1].substring(Seq.length()).strip());
			final long count = Long.parseLong(text.substring(last + 1 + End.length(), text.length() - 1).strip());

			// A count that differs means lines were lost or added, so the copy is refused.
			if (count != lines(trip)) {
				return null;
			}

			return new WorkingCopy(sequence, head[2].substring(Into.length()).strip(), trip);
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	private static long lines(final String text) {
		return text.chars().filter(c -> c == '\n').count();
	}
}
