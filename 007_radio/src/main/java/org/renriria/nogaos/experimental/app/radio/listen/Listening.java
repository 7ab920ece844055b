package org.renriria.nogaos.experimental.app.radio.listen;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import org.renriria.nogaos.api.hostprograms.HostProgramRun;
import org.renriria.nogaos.api.hostprograms.HostProgramStart;
import org.renriria.nogaos.api.hostprograms.HostPrograms;
import org.renriria.nogaos.experimental.app.radio.dsp.Decimator;
import org.renriria.nogaos.experimental.app.radio.dsp.Demodulator;
import org.renriria.nogaos.experimental.app.radio.dsp.Filters;
import org.renriria.nogaos.experimental.app.radio.dsp.Monitor;
import org.renriria.nogaos.experimental.app.radio.dsp.SignalLevel;
import org.renriria.nogaos.experimental.app.radio.dsp.Squelch;
import org.renriria.nogaos.experimental.app.radio.dsp.Wideband;
import org.renriria.nogaos.experimental.app.radio.record.Recorder;
import org.renriria.nogaos.experimental.app.radio.sound.Pcm;
import org.renriria.nogaos.experimental.app.radio.tuning.Centre;
import org.renriria.nogaos.experimental.app.radio.tuning.Retuner;
import org.renriria.nogaos.experimental.app.radio.tuning.RtlSdr;
import org.renriria.nogaos.experimental.app.radio.tuning.Tuning;
import org.jspecify.annotations.Nullable;

/**
 * The loop that listens: runs the I/Q capture program, demodulates what it reads and plays it
 * to a sound output, recording on request.
 *
 * <p>A retune restarts the capture program on a new centre; a move within the captured band
 * only shifts the station, without a restart.
 */
public final class Listening implements Runnable {

  /** The longest one read waits, in milliseconds. */
  public static final int ReadMillis = 200;

  /** The most bytes one read takes. */
  public static final int ReadBytes = 65536;

  /** The pause after the capture program is closed, before it starts again. */
  public static final long ReleaseMillis = 300;

  /** How long the squelch must stay shut before {@link #quiet()} says so. */
  public static final long QuietMillis = 1_000;

  /** The pause while there is nothing to read. */
  private static final int IdleMillis = 50;

  /** Informs when audio starts and stops flowing. */
  public interface Events {
    void started(Tuning spec);

    void ended(Outcome outcome);
  }

  /** Where finished takes go. */
  public interface Keeper {

    /** Keeps a take while listening goes on. */
    void keepLater(Recorder.Take take);

    /** Keeps a take as listening ends, on the listening thread. */
    void keepNow(Recorder.Take take);
  }

  /** Where the sound output comes from. */
  public interface Output {

    /** Opens the line at this sample rate, or fails. */
    SoundOut open(int sampleRate) throws IOException;
  }

  /** What the user asks of the recorder. */
  public enum RecordingWish {
    /** Starts recording at once. */
    RecordNow,
    /** Arms the recorder to wait for sound. */
    WhenSomeoneTalks,
    /** Stops recording. */
    Stop
  }

  private final HostPrograms programs;
  private final Retuner retuner;
  private final Output output;
  private final LongSupplier clock;
  private final LongConsumer pause;
  private final Events events;
  private final Monitor monitor;
  private final byte[] input = new byte[ReadBytes];
  /**
   * Sized for the audio from one full read of ReadBytes.
   */
  private final float[] sound = new float[Wideband.maxAudio(input.length)];
  private final byte[] played = new byte[Pcm.bytesFor(sound.length)];
  private final Squelch squelch = new Squelch();
  private final Recorder recorder;
  // The recording is kept at half the audio rate
  private final Decimator half = new Decimator(Filters.RecordingHalf, 2);
  /**
   * Half of sound, plus two samples for rounding in the decimator.
   */
  private final float[] halfSound = new float[sound.length / 2 + 2];
  private final byte[] recorded = new byte[Pcm.bytesFor(halfSound.length)];
  /** Set once the loop ends, so the last take is kept at once. */
  private boolean ending;

  // Set from other threads, taken by the loop.

  private final Queue<RecordingWish> recordingWishes = new ConcurrentLinkedQueue<>();
  /**
   * The loop reads this on every recording pass, so a new label applies to the next take handled.
   */
  private volatile String recordingLabel = "";
  // Written by the loop, read by other threads.

  private volatile Recorder.State recordingState = Recorder.State.Idle;
  private volatile long recordingMillis;
  private volatile boolean paused;

  private volatile boolean lineReleased;
  private volatile boolean stopping;
  private volatile double gain = 1;

  private volatile int squelchSetting;
  private volatile double level;
  /**
   * -1 means the quiet timer is not running, and quiet() then answers false.
   */
  private volatile long soundAt = -1;

  public Listening(
      HostPrograms programs,
      Retuner retuner,
      Output output,
      LongSupplier clock,
      LongConsumer pause,
      Events events,
      Monitor monitor,
      Keeper keeper,
      LongSupplier wallClock) {
    this.programs = programs;
    this.retuner = retuner;
    this.output = output;
    this.clock = clock;
    this.pause = pause;
    this.events = events;
    this.monitor = monitor;
    this.recorder =
        new Recorder(
            wallClock,
            take -> {
              // finish() runs in run's finally after ending is set, so the last take goes to
              // keepNow. Takes before that go to keepLater.
              if (ending) {
                keeper.keepNow(take);
              } else {
                keeper.keepLater(take);
              }
            });
  }

  /** Queues a recording wish for the loop. */
  public void wishRecording(RecordingWish wish) {
    recordingWishes.add(wish);
  }

  /** The label for the takes. */
  public void setRecordingLabel(String label) {
    recordingLabel = label;
  }

  /** The recorder's state, as the loop last saw it. */
  public Recorder.State recordingState() {
    return recordingState;
  }

  /** How long the current take has run. */
  public long recordingMillis() {
    return recordingMillis;
  }

  /** Pauses or resumes the sound; while paused the loop gives the line up. */
  public void setPaused(boolean paused) {
    this.paused = paused;
    if (!paused) {
      // Resuming clears the flag at once. The loop then recomputes it on each pass.
      lineReleased = false;
    }
  }

  /** Whether the sound line has been given up while paused. */
  public boolean lineReleased() {
    return lineReleased;
  }

  /** Asks the loop to end. */
  public void stop() {
    stopping = true;
  }

  /** Sets the audio gain factor. */
  public void setGain(double gain) {
    this.gain = gain;
  }

  /** Sets the squelch, 0 to {@link Squelch#Max}. */
  public void setSquelch(int dB) {
    squelchSetting = dB;
  }

  /** The signal level as a 0-1 meter position. */
  public double level() {
    return level;
  }

  /** Whether no sound has passed the squelch for {@link #QuietMillis}. */
  public boolean quiet() {
    long lastSound = soundAt;
    // The timer starts at tuning, so a station that gives no sound reads quiet one second after it
    // is tuned.
    return lastSound >= 0 && clock.getAsLong() - lastSound >= QuietMillis;
  }

  @Override
  public void run() {
    // Any exit that sets nothing else reports Stopped.
    var outcome = Outcome.of(Outcome.Kind.Stopped);
    @Nullable SoundOut out = null;
    @Nullable HostProgramRun capture = null;
    @Nullable Demodulator demodulator = null;
    @Nullable Wideband stations = null;
    long tunedAt = 0;
    boolean autoStarted = false;
    boolean retried = false;
    try {
      while (!stopping && !Thread.currentThread().isInterrupted()) {
        var changed = retuner.due(clock.getAsLong());
        if (changed != null) {
          // A retune: restart the capture program on the new centre
          if (capture != null) {
            capture.close();
            capture = null;
            // autoStarted and retried feed Verdicts.retry when this restarted program ends.
            autoStarted = true;
            retried = false;
            quieten();
            // The pause comes between closing the old capture program and starting the new one.
            if (!rest(ReleaseMillis)) {
              break;
            }
          }
          recorder.cut();
          // The line is opened only if it is not already open and listening is not paused.
          if (out == null && !paused) {
            try {
              out = output.open(Demodulator.OutputRate);
            } catch (IOException e) {
              outcome = new Outcome(Outcome.Kind.NoSound, null, e.getMessage());
              break;
            }
          }
          var centreHz = Centre.forStation(changed.frequencyHz());
          var start = programs.start(RtlSdr.ProgramId, RtlSdr.values(centreHz, changed));
          if (!(start instanceof HostProgramStart.Started started)) {
            // A refusal that arrives while stopping is reported as Stopped.
            if (!stopping && !Thread.currentThread().isInterrupted()) {
              outcome = Verdicts.refused(start);
            }
            break;
          }

          capture = started.run();

          // A new Wideband and demodulator come with each capture program, so no filter state
          // carries over from the old centre.
          stations = new Wideband(monitor);
          stations.tune(changed.frequencyHz() - centreHz);
          demodulator = Demodulator.of(changed.mode(), monitor);
          monitor.reset();
          squelch.reset();

          tunedAt = clock.getAsLong();
          // Starts the quiet timer from the moment of tuning.
          soundAt = tunedAt;
          retuner.started(changed, centreHz);
          events.started(changed);
        } else if (stations != null && demodulator != null) {

          // A move within the captured band: shift the station, no restart
          var station = retuner.playing();
          var shift = retuner.moved();
          if (shift != null && station != null) {
            recorder.cut();
            stations.tune(shift.frequencyHz() - retuner.centreHz());
            // The demodulator is replaced only on a change of mode, so its filters keep running
            // across a plain shift.
            if (shift.mode() != station.mode()) {
              demodulator = Demodulator.of(shift.mode(), monitor);
            }
            retuner.retuned(shift);
            // The quiet timer starts again from the moment of tuning, as on a restart.
            soundAt = clock.getAsLong();
            events.started(shift);
          }
        }
        if (paused && out != null) {
          out.close();
          out = null;
        }
        // The flag is true only once the line has actually been closed.
        lineReleased = paused && out == null;
        // When resumed, the line is reopened only while a capture program runs.
        if (!paused && out == null && capture != null) {
          try {
            out = output.open(Demodulator.OutputRate);
          } catch (IOException e) {
            outcome = new Outcome(Outcome.Kind.NoSound, null, e.getMessage());
            break;
          }
        }
        if (capture == null || stations == null || demodulator == null) {
          if (!rest(IdleMillis)) {
            break;
          }
          continue;
        }
        int count;
        try {
          // Reads at most ReadBytes, waiting no more than ReadMillis.
          count = capture.read(input, ReadMillis);
        } catch (IOException e) {
          // A read failure while stopping is reported as Stopped.
          if (!stopping && !Thread.currentThread().isInterrupted()) {
            outcome = new Outcome(Outcome.Kind.EndedByItself, null, e.getMessage());
          }
          break;
        }
        if (count == -1) {
          // The capture program ended
          recorder.cut();
          var code = capture.exitCode();
          capture.close();
          capture = null;
          quieten();
          // The decision uses the exit code, whether this run followed a retune, how long it ran
          // since tuning, and whether a retry already happened.
          if (!Verdicts.retry(code, autoStarted, clock.getAsLong() - tunedAt, retried)) {
            outcome = Verdicts.ended(code);
            break;
          }
          retried = true;
          retuner.stopped();
          if (!rest(ReleaseMillis)) {
            break;
          }
          continue;
        }
        // A read of zero bytes zeroes the meter without touching the squelch.
        if (count > 0) {
          monitor.clipping().count(input, count);
          var samples = stations.process(input, count, demodulator, sound);
          var db = demodulator.levelDb();
          level = SignalLevel.fraction(db);
          // The squelch gets the dB reading, not the meter fraction.
          var open = squelch.update(db, squelchSetting);
          if (open) {
            soundAt = clock.getAsLong();
          }
          monitor.heard(sound, 0, samples);
          // Recording goes on while the squelch is shut, with silence and the open flag passed
          // along.
          record(samples, open);
          if (out != null) {
            // Samples are still written at zero gain, so the line keeps running while muted.
            out.play(played, Pcm.convert(sound, samples, open ? gain : 0, played)); // muted while the squelch is shut
          }
        } else {
          level = 0;
        }
      }
    } catch (IOException e) {
      // out.play can throw IOException, and such a failure ends listening as NoSound.
      outcome = new Outcome(Outcome.Kind.NoSound, null, e.getMessage());
    } finally {
      // Must be set before finish(), so the last take goes to keepNow.
      ending = true;
      recorder.finish();
      recordingState = Recorder.State.Idle;
      recordingMillis = 0;
      if (capture != null) {
        capture.close();
      }
      if (out != null) {
        out.close();
      }
      quieten();
      retuner.stopped();
    }
    // Reached only after a normal exit or a handled IOException.
    events.ended(outcome);
  }

  // Applies the queued wishes and feeds the recorder the half-rate audio

  private void record(int count, boolean open) {
    recorder.setLabel(recordingLabel);
    // Applies every queued wish, in order, before the samples are fed.
    for (var wish = recordingWishes.poll(); wish != null; wish = recordingWishes.poll()) {
        switch (wish) {
          case RecordNow -> recorder.recordNow();
          case WhenSomeoneTalks -> recorder.arm();
          case Stop -> recorder.stop();
       }
    }
    // Half-rate conversion runs only while the recorder is taking sound.
    if (recorder.listening()) {
      int frames = half.process(sound, count, halfSound, 0);
      // Recorded at unit gain regardless of the user's gain, and silent while the squelch is shut.
      recorder.feed(recorded, Pcm.convert(halfSound, frames, open ? 1 : 0, recorded), open);
    }
    recordingState = recorder.state();
    recordingMillis = recorder.elapsedMillis();
  }

  /** Clears the meter and the quiet timer. */
  private void quieten() {
    level = 0;
    soundAt = -1;
  }

  /** Pauses, then tells whether the loop should go on. */
  private boolean rest(long millis) {
    pause.accept(millis);
    // The same stop test as the loop, so a stop during a pause ends listening without another
    // pass.
    return !stopping && !Thread.currentThread().isInterrupted();
  }
}
