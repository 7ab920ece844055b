package org.renriria.nogaos.experimental.app.navigation.trip;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.navigation.format.Figures;
import org.jspecify.annotations.Nullable;

/**
 * What the recording-state band shows, decided once: which trip — its name and
 * the distinguishing colour of a simulated one — whether it is being recorded
 * or viewed, and the actions on offer.
 * <p/>
 * Recording's action is <b>Finish</b>. Viewing offers <b>Continue</b> when the
 * trip may be continued, and <b>Close</b>.
 */
public final class TripBanner {

	private static final Messages messages = Messages.of(TripBanner.class);

	/** Whether a trip is being recorded, viewed, or none on screen. */
	public enum Mode {None, Recording, Viewing}

	/** Whether a Recording trip has readings flowing. */
	public enum Feed {Feeding, Waiting, OtherKind}

	/** The band's colour. */
	public enum Tint {Neutral, Recording, Simulated, Viewing}

	/** Everything the band asks to show the reader. */
	public record State(
			Mode mode,
			String name,
			boolean simulated,
			Feed feed,
			@Nullable Duration elapsed,
			double distanceNm,
			/* When viewing, the trip's day. */
			@Nullable Instant day,
			/** Whether the viewed trip may be continued. */
			boolean canContinue) {
		/**
		 * The state with no trip on screen. It yields the neutral band offering New and Open.
		 */
		public static final State NoTrip =
					new State(Mode.None, "", false, Feed.Waiting, null, 0, null, false);
	}

	/** One band action — its id drives both rendering and dispatch. */
	public enum Action {
		NewTrip,
		OpenTrip,
		FinishTrip,
		ContinueRecording,
		CloseTrip
	}

	/** The band exactly as it looks. */
	public record Look(
				Tint tint,
				/** Whether the recording dot shows. */
				boolean dot,
				String headline,
				String detail,
				List<Action> actions,
				/** The window title. */
				String title) {
	}

	private TripBanner() {
	}

	/** The band's look for {@code state}, with dates figured in {@code zone}. */
	public static Look of(final State state, final ZoneId zone) {
		// The app's name alone titles the window when no trip is shown, and follows the trip's
		// name otherwise.
		var app = messages.t("app.name");
		return switch (state.mode()) {
			case Recording -> new Look(
						state.simulated() ? Tint.Simulated : Tint.Recording,
						true,
						messages.t(state.simulated()
								? "band.recording_simulated"
								: "band.recording"),
						recordingDetail(state),
						List.of(Action.FinishTrip),
						messages.t("app.title_recording", state.name(), app));
			case Viewing -> {
				// A viewed trip without a day shows a dash in its place.
				var day = state.day() == null ? "–": Figures.day(state.day(), zone);
				yield new Look(
							Tint.Viewing,
							false,
							messages.t(state.simulated()
									? "band.viewing_simulated"
									: "band.viewing"),
							messages.t("band.viewing.detail", state.name(), day),
							state.canContinue()
										? List.of(Action.ContinueRecording, Action.CloseTrip)
										: List.of(Action.CloseTrip),
							messages.t("app.title_viewing", state.name(), app));
			}
			// None falls here, as would any mode added later.
			default -> new Look(
						Tint.Neutral,
						false,
						messages.t("band.none"),
						"",
						List.of(Action.NewTrip, Action.OpenTrip),
						app);
		};
	}

	private static String recordingDetail(final State state) {
		// No default branch: a new Feed constant must be handled here or this switch does not
		// compile.
		return switch (state.feed()) {
			case Feeding -> messages.t(
					"band.recording.detail",
					state.name(),
					Figures.duration(state.elapsed()),
					Figures.miles(state.distanceNm()));
			// OtherKind and Waiting show only the name, never elapsed time or distance.
			case OtherKind -> messages.t("band.recording.paused", state.name());
			case Waiting -> messages.t("band.recording.waiting", state.name());
		};
	}

}
