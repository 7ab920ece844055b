package org.renriria.nogaos.experimental.app.radio.ui;

/**
 * The squelch meter's horizontal scale: settings 0..70 (−70..0 dB) laid across the strip inside the
 * frame, kept far enough from the ends that the marker, centred on a setting, still fits.
 */
public record LevelScale(int x0, int width) {

    /** Half the marker's width: the room kept at either end. */
    private static final int Room = 4;
    private static final int Top = 70;

    /** The scale across a component this wide, inside a frame this thick. */
    public static LevelScale across(final int componentWidth, final int frame) {
        int x0 = frame + Room;
        return new LevelScale(x0, Math.max(1, componentWidth - 2 * x0 - 1));
    }

    /** The x of a setting, or a dB offset from −70, 0..70. */
    public int xAt(final double setting) {
        return x0 + (int) Math.round(width * setting / Top);
    }

    /** The setting nearest x, clamped to 0..70. */
    public int settingAt(final int x) {
        return Math.max(0, Math.min(Top, (int) Math.round((x - x0) * (double) Top / width)));
    }

    /** The left edge of a marker centred on markerX, kept inside the component. */
    public static int markerLeft(final int markerX, final int markerWidth, final int componentWidth) {
        return Math.max(0, Math.min(componentWidth - markerWidth, markerX - markerWidth / 2));
    }
}
