/*
 * Shows one fact at a time and steps to the next on a press of the board, the button, space or
 * enter. The index in current picks both the card text, looked up as "facts." plus the fact's key,
 * and the picture painted above a one-based count.
 */
package org.renriria.nogaos.experimental.app.blood;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JComponent;

import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.i18n.Messages;

/** One fact at a time. Press the board, the button, space or enter to get the next one. */
public final class FactsBoard extends Board {

    private static final Messages messages = Messages.of(FactsBoard.class);

    private final List<JComponent> controls;
    private final Font countFont = Fonts.ui().deriveFont(20f);
    /**
     * Index into Facts.ALL, starting at 0.
     */
    private int current;

    public FactsBoard() {
        this.controls = List.of(button(messages.t("facts.another"), this::another));
        showFact();
    }

    @Override
    public List<JComponent> controls() {
        return controls;
    }

    public int current() {
        return current;
    }

    public void another() {
        // Wraps around: with nine facts, index 8 becomes (8 + 1) % 9 = 0, the first fact again.
        this.current = (this.current + 1) % Facts.ALL.size();
        showFact();
        repaint();
    }

    private void showFact() {
        setCard(
                messages.t("facts.title"),
                messages.t("facts." + Facts.ALL.get(this.current).key()));
    }

    @Override
    protected void typed(final char key) {
        if (key == ' ' || key == '\n') {
            another();
        }
    }

    @Override
    protected void pressed(final Point2D p) {
        another();
    }

    @Override
    protected void paintPicture(final Graphics2D g) {
        Facts.ALL.get(this.current).picture().paint(g, 380, 180, 230);
        g.setColor(INK);
        // The count is shown one-based, so index 0 reads as fact 1 of 9.
        drawCentred(g, messages.t("facts.count", this.current + 1, Facts.ALL.size()),
                this.countFont, 380, 330, 400);
    }
}
