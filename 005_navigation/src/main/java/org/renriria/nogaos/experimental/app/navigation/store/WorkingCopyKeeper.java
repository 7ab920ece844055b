package org.renriria.nogaos.experimental.app.navigation.store;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;

import org.renriria.nogaos.api.storage.cache.UserAppCache;
import org.renriria.nogaos.experimental.app.navigation.trip.WorkingCopy;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The trip's working copy, kept in the user cache.
 *
 * The copy is written into two alternating entries, each one self-describing
 * with a sequence number, and read back as the newest one that is whole. A
 * failed or cut-short write therefore never takes the last good copy with it.
 *
 * Saves are coalesced: whatever is pending when the background turn runs is
 * what gets written, one entry at a time. The last state is eventually the one
 * that lands.
 */
public final class WorkingCopyKeeper {

	private static final Logger log = LoggerFactory.getLogger(
				WorkingCopyKeeper.class);

	/** The entries the copy alternates between. */
	public static final List<String> Keys = List.of(
				"recording-a.trip",
				"recording-b.trip");

	private final UserAppCache cache;
	private final Executor background;
	private final Object lock = new Object();

	/** Whatever has settled for the next turn to write — at most one copy's worth. */
	private @Nullable String pendingDestination;

	private @Nullable String pendingText;

	/**
	 * True from the save that scheduled a drain until that drain starts. Saves in between only
	 * replace the pending pair.
	 */
	private boolean scheduled;

	/** The highest sequence written or found, which every new write exceeds. */
	private long sequence;

	/**
	 * Index into Keys of the entry holding the newest copy, or -1 when none is known. The next
	 * write goes to the other entry.
	 */
	private int newest = -1;

	public WorkingCopyKeeper(final UserAppCache cache,
				final Executor background) {
		this.cache = cache;
		this.background = background;
	}

	/**
	 * The newest copy that is whole, if any. When entries exist but none of
	 * them is whole, they are deleted.
	 */
	public @Nullable WorkingCopy find() {
		synchronized (lock) {
			@Nullable WorkingCopy best = null;
			var anything = false;
			for (var i = 0; i < Keys.size(); i++) {
				@Nullable String text = read(Keys.get(i));
				anything |= text != null;
				@Nullable WorkingCopy copy = text == null ? null : WorkingCopy.read(text);
				// Strictly greater, so on equal sequences the first key read keeps the place.
				if (copy != null && (best == null || copy.sequence() > best.sequence())) {
					best = copy;
					newest = i;
				}
			}
			if (best == null) {
				if (anything) {
					// Something was left and none of it whole: say so, and let go.
					log.warn("The trip's working copies are cut short or unreadable;"
								+ " letting them go");
					deleteAll();
				}
				return null;
			}
			// The counter only goes up, so the next write outranks what was found.
			sequence = Math.max(sequence, best.sequence());
			return best;
		}
	}

	/**
	 * Settles what to write next and schedules a background write unless one
	 * is already pending. Never waits on the write itself.
	 */
	public void save(final String destination, final String tripText) {
		synchronized (lock) {
			// The destination and its text are settled together, so a pair is
			// never crossed between two saves.
			pendingDestination = destination;
			pendingText = tripText;
			if (scheduled) {
				return;
			}
			scheduled = true;
		}
		// Handed to the executor outside the lock; the drain takes the lock itself.
		background.execute(this::drain);
	}

	/** Forgets any pending save and deletes every working copy. */
	public void discard() {
		synchronized (lock) {
			pendingDestination = null;
			pendingText = null;
			deleteAll();
		}
	}

	private void drain() {
		synchronized (lock) {
			// Cleared before the pending pair is taken, so a save arriving after this schedules a
			// fresh turn instead of being lost.
			scheduled = false;
			var destination = pendingDestination;
			var text = pendingText;
			pendingDestination = null;
			pendingText = null;
			// A discard since the save leaves nothing to write.
			if (destination == null || text == null) {
				return;
			}
			// Slot 1 only when slot 0 is newest. From -1, when nothing is known, the first write
			// goes to slot 0.
			var slot = newest == 0 ? 1: 0;
			// The sequence advances even if the write fails, so it stays above anything already in
			// the cache.
			var copy = new WorkingCopy(++sequence, destination, text);
			try {
				cache.writeBytes(Keys.get(slot),
							copy.write().getBytes(StandardCharsets.UTF_8));
				// Only a completed write moves newest, so after a failure the next attempt targets
				// the same slot and the other entry is left alone.
				newest = slot;
			} catch (RuntimeException e) {
				// The next save tries again; the other entry still holds the last good copy.
				log.warn("Could not write the trip's working copy", e);
			}
		}
	}

	private void deleteAll() {
		// Every entry, whether written by this process or a past one — one that
		// survived a restart must not be the stale copy the next recording finds.
		for (var key: Keys) {
			try {
				cache.delete(key);
			} catch (RuntimeException e) {
				log.warn("Could not delete the trip's working copy {}", key, e);
			}
		}
		// With both entries gone the next write starts at slot 0. Sequence is kept and keeps
		// rising.
		newest = -1;
	}

	/**
	 * A failing read counts as no entry, and find moves on to the other key.
	 */
	private @Nullable String read(final String key) {
		try {
			return cache.read(key);
		} catch (RuntimeException e) {
			log.warn("Could not read the trip's working copy {}", key, e);
			return null;
		}
	}
}
