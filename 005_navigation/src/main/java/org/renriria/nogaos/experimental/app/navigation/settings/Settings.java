package org.renriria.nogaos.experimental.app.navigation.settings;

import org.jspecify.annotations.Nullable;

/**
 * What the application remembers between runs: the last receiver it opened and the view it was set
 * up with.
 *
 * <p>A value type: reading parses text into a settings object, writing turns it back, and nothing
 * in either direction touches the disk.
 *
 * @param lastPort the system name of the port of the last receiver in use, null when none was
 * @param lastBaudRate the rate of the last receiver in use, null when unknown
 * @param panelShown whether the reading panel is shown
 * @param ghostShown whether the ghost pen is drawn under the trail
 * @param gridShown whether the latitude/longitude grid is drawn
 */
public record Settings(
    @Nullable String lastPort,
    @Nullable Integer lastBaudRate,
    boolean panelShown,
    boolean ghostShown,
    boolean gridShown) {

  /** What a cold start looks like: nothing remembered, everything on. */
  public static final Settings Default =
      new Settings(null, null, true, true, true);

  /**
   * Reads settings from INI text.
   *
   * <p>Only {@code [receiver]} and {@code [window]} are read. Missing flags answer the
   * {@link #Default} for those values.
   */
  public static Settings read(final String text) {
    var ini = IniText.parse(text);
    // These section and key names must match those in write, or a saved value is lost on the next
    // start.
    return new Settings(
        ini.get("receiver", "port"),
        ini.integer("receiver", "baud"),
        ini.flag("window", "panel", Default.panelShown),
        ini.flag("window", "ghost", Default.ghostShown),
        ini.flag("window", "grid", Default.gridShown));
  }

  /** Writes these settings to INI text. */
  public String write() {
    var ini = new IniText();
    ini.set("receiver", "port", lastPort);
    ini.set("receiver", "baud", lastBaudRate);
    ini.set("window", "panel", panelShown);
    ini.set("window", "ghost", ghostShown);
    ini.set("window", "grid", gridShown);
    return ini.write();
  }

  /** Returns these settings as last using {@code port} at {@code baudRate}. */
  public Settings withReceiver(final String port, final int baudRate) {
    // The three view flags carry over; only the receiver is replaced.
    return new Settings(port, baudRate, panelShown, ghostShown, gridShown);
  }

  /**
   * Each with-method returns a new instance and leaves this one untouched.
   */
  public Settings withPanelShown(final boolean shown) {
    return new Settings(lastPort, lastBaudRate, shown, ghostShown, gridShown);
  }

  public Settings withGhostShown(final boolean shown) {
    return new Settings(lastPort, lastBaudRate, panelShown, shown, gridShown);
  }

  public Settings withGridShown(final boolean shown) {
    return new Settings(lastPort, lastBaudRate, panelShown, ghostShown, shown);
  }
}
