// Stand-in of the host API: the host's sounds, played as short tones.
package org.renriria.nogaos.api.gui;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/** Plays one of the host's sounds: "click", "ding", "chord" or "tada". */
public final class Sounds {

    private static final float Rate = 22_050f;

    private Sounds() {
    }

    /** Plays the sound on a background thread; nothing when no sound line can be had. */
    public static void play(String name) {
        double[] notes = switch (name) {
            case "click" -> new double[] {1_200};
            case "ding" -> new double[] {880};
            case "chord" -> new double[] {523, 659, 784};
            case "tada" -> new double[] {523, 659, 784, 1_047};
            default -> throw new IllegalArgumentException("No sound " + name);
        };
        int noteMs = name.equals("click") ? 15 : 120;
        Thread.ofPlatform().daemon().name("sound-" + name).start(() -> tone(notes, noteMs));
    }

    private static void tone(double[] notes, int noteMs) {
        AudioFormat format = new AudioFormat(Rate, 8, 1, true, false);
        int perNote = (int) (Rate * noteMs / 1000);
        byte[] samples = new byte[perNote * notes.length];
        for (int n = 0; n < notes.length; n++) {
            for (int i = 0; i < perNote; i++) {
                double fade = 1.0 - (double) i / perNote;
                samples[n * perNote + i] = (byte) (60 * fade * Math.sin(2 * Math.PI * notes[n] * i / Rate));
            }
        }
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            line.write(samples, 0, samples.length);
            line.drain();
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            // No sound line here: the host stays silent.
        }
    }
}
