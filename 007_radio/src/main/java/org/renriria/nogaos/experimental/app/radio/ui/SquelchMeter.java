package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Fonts;
import org.renriria.nogaos.api.gui.LevelMeter;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.experimental.app.radio.dsp.Squelch;
import org.renriria.nogaos.experimental.app.radio.dsp.SquelchMark;
import org.jspecify.annotations.Nullable;

/**
 * A level meter with a dB scale and a squelch marker drawn over it. The marker can be dragged, clicked
 * into place or moved with the left and right arrow keys.
 */
public final class SquelchMeter extends JComponent {

    private static final Messages messages = Messages.of( SquelchMeter.class );

    private static final int Strip = 20; // meter strip height
    private static final int Frame = 2; // bevelled frame thickness
    private static final int Above = 1; // px above the frame, where the marker head overhangs
    private static final int Below = 2; // px below the frame, where the marker foot overhangs
    private static final int Divisions = 8; // ticks per labelled step
    private static final int LabelEvery = 10; // dB

    private static final int Grab = 7; // a press within this many px of the marker grabs it instead of jumping
    private static final int LabelPad = 2; // px clearance on either side of a number label
    private static final int Baseline = 16; // label baseline below the strip top

    /** The marker’s pixel art: one glyph per pixel, ‘#wgf’ for black and the button-face triad, anything
     * else drawn nothing, so its corners stand as transparent. It is drawn exactly as it stands: the
     * actual marker, at the size it is meant to show. */
    private static final String[] Top = { "#########", "#wwwwwwg#", "#wfffffg#", "#wfffffg#", " #wfffg# ", "  #wfg#  ", "   #g#   ",
            "    #    " }; // the head’s upper taper, at the strip’s top edge
    private static final String Line = "    #    "; // the posted level, repeated down the strip
    private static final String[] Bottom = { "   #g#   ", "  #wfg#  ", " #wfffg# ", "#wfffffg#", "#wfffffg#", "#ggggggg#", "#########" };
    private static final String[] Marker = marker(); // assembled once: top + repeated line + bottom

    private final LevelMeter meter = new LevelMeter();
    private final IntConsumer onChange; // called when the user moves the marker

    private int setting; // 0..70, 0 = off
    private boolean dragging;

    public SquelchMeter( final IntConsumer onChange )
    {
        this.onChange = onChange;
        setPreferredSize( new Dimension( 200, Above + 2 * Frame + Strip + Below ) );
        setMinimumSize( new Dimension( 120, Above + 2 * Frame + Strip + Below ) );
        setFocusable( true );
        MouseAdapter mouse = new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                // Focus is taken so the arrow keys, bound in the focused input map, work right
                // after a click.
                requestFocusInWindow();
                dragging = true;
                // A press within Grab px of the marker leaves the setting alone, so grabbing it
                // doesn't snap it to the pointer. The first drag event then moves it.
                if ( Math.abs( e.getX() - markerCentre() ) > Grab )
                    move( scale().settingAt( e.getX() ) );
            }

            @Override
            public void mouseDragged( MouseEvent e )
            {
                if ( dragging )
                    move( scale().settingAt( e.getX() ) );
            }

            @Override
            public void mouseReleased( MouseEvent e )
            {
                dragging = false;
            }
        };
        addMouseListener( mouse );
        addMouseMotionListener( mouse );
        bindKey( KeyEvent.VK_LEFT, -1 );
        bindKey( KeyEvent.VK_RIGHT, 1 );
        tip();
    }

    public void display( double value )
    {
        meter.display( value );
        repaint();
    }

    public void clear()
    {
        meter.clear();
        repaint();
    }

    /** Sets the marker, clamped, without notifying the listener. */
    public void setThreshold( int setting )
    {
        // Clamped to 0..70. The listener isn't called, so a value pushed in from outside is not
        // echoed back to it.
        int v = Math.max( 0, Math.min( Squelch.Max, setting ) );
        if ( v != this.setting )
        {
            this.setting = v;
            tip();
            repaint();
        }
    }

    @Override
    protected void paintComponent( Graphics graphics )
    {
        // Works on a copy so the hints, font and colours set below don't carry over to the
        // caller's Graphics. It is disposed in finally.
        Graphics2D g = (Graphics2D) graphics.create();
        try
        {
            int top = Above;
            int w = getWidth();
            int stripY = top + Frame;
            LevelScale scale = scale();

            // Painted back to front: ground, level bar, frame, scale, then the marker on top.
            g.setColor( Color.WHITE );
            g.fillRect( Frame, stripY, w - 2 * Frame, Strip ); // ground
            meter.paintBar( g, scale.x0(), stripY, scale.width() + 1, Strip );
            paintFrame( g, 0, top, w, Frame + Strip + Frame );
            paintScale( g, stripY );
            // Starts at y 0, so the head overhangs the frame top by Above and the foot overhangs
            // the bottom.
            paintMarker( g, 0 );
        }
        finally
        {
            g.dispose();
        }
    }

    /** A sunken bevelled frame. */
    private static void paintFrame( Graphics2D g, int x, int y, int w, int h )
    {
        // Shadow and black on the top and left, face and white on the bottom and right, give the
        // sunken look.
        g.setColor( Colors.ButtonShadow );
        g.fillRect( x, y, w - 1, 1 );
        g.fillRect( x, y, 1, h - 1 );
        g.setColor( Color.BLACK );
        g.fillRect( x + 1, y + 1, w - 3, 1 );
        g.fillRect( x + 1, y + 1, 1, h - 3 );
        g.setColor( Colors.ButtonFace );
        g.fillRect( x + 1, y + h - 2, w - 2, 1 );
        g.fillRect( x + w - 2, y + 1, 1, h - 2 );
        g.setColor( Color.WHITE );
        g.fillRect( x, y + h - 1, w, 1 );
        g.fillRect( x + w - 1, y, 1, h );
    }

    /** A number every ten dB from −70 to 0, a taller tick halfway between, and short ticks at the other
     * eighths wherever they clear the numbers. */
    private void paintScale( Graphics2D g, int stripY )
    {
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setFont( Fonts.ui().deriveFont( 18f ) );
        FontMetrics fm = g.getFontMetrics();
        g.setColor( isEnabled() ? Color.BLACK : Colors.TextDisabled );
        for ( int n = 0; n <= Divisions - 1; n++ )
        {
            for ( int j = 0; j < Divisions; j++ )
            {
                // The last step, at 0 dB, gets only its number, since no ticks lie beyond it.
                if ( n >= Divisions - 1 && j != 0 )
                    break;
                // xAt takes 0..70 from the left end, and the label is that offset minus 70. For
                // example, n = 2, j = 4 gives xAt(25), the halfway tick between −50 and −40.
                int x = xAt( ( n + j / (double) Divisions ) * LabelEvery );
                if ( j == 0 )
                {
                    String label = Integer.toString( n * LabelEvery - 70 );
                    int lw = fm.stringWidth( label );
                    // End labels are pulled inside the strip by LabelPad, so −70 and 0 don't spill
                    // over the frame.
                    int lx = Math.max( xAt( 0 ) + LabelPad, Math.min( xAt( 70 ) - LabelPad - lw + 1, x - lw / 2 ) );
                    g.drawString( label, lx, stripY + Baseline );
                } else if ( j == Divisions / 2 )
                    g.fillRect( x, stripY + 6, 1, 8 ); // halfway tick
                else if ( clear( fm, x, n, j ) )
                    g.fillRect( x, stripY + 9, 1, 2 );
            }
        }
    }

    /** Whether a short tick at x clears the nearer of the two numbers beside it. */
    private boolean clear( FontMetrics fm, int x, int n, int j )
    {
        // Ticks in the first half of a step are tested against that step's own number, the rest
        // against the next step's.
        int nearerStep = j < Divisions / 2 ? n : n + 1;
        String label = Integer.toString( nearerStep * LabelEvery - 70 );
        int labelCentre = xAt( nearerStep * (double) LabelEvery );
        return Math.abs( x - labelCentre ) > fm.stringWidth( label ) / 2 + LabelPad;
    }

    private void paintMarker( Graphics2D g, int y0 )
    {
        int x0 = LevelScale.markerLeft( markerX(), Marker[0].length(), getWidth() );
        for ( int row = 0; row < Marker.length; row++ )
        {
            String pixels = Marker[row];
            for ( int col = 0; col < pixels.length(); col++ )
            {
                Color colour = colourOf( pixels.charAt( col ) );
                // Null glyphs are skipped, leaving what is already painted showing through.
                if ( colour != null )
                {
                    g.setColor( colour );
                    g.fillRect( x0 + col, y0 + row, 1, 1 );
                }
            }
        }
    }

    /** Top taper, the line repeated, then the bottom taper, spanning the component's full height. */
    private static String[] marker()
    {
        // 8 top rows, 20 − 8 = 12 line rows and 7 bottom rows make 27. That matches the
        // component's height of 1 + 2·2 + 20 + 2.
        String[] rows = new String[Top.length + Strip - Top.length + Bottom.length];
        System.arraycopy( Top, 0, rows, 0, Top.length );
        for ( int k = Top.length; k < Top.length + Strip - Top.length; k++ )
            rows[k] = Line;
        System.arraycopy( Bottom, 0, rows, Top.length + Strip - Top.length, Bottom.length );
        return rows;
    }

    private static @Nullable Color colourOf( char pixel )
    {
        return switch ( pixel )
        {
            case '#' -> Color.BLACK;
            case 'w' -> Color.WHITE;
            case 'g' -> Colors.ButtonShadow;
            case 'f' -> Colors.ButtonFace;
            default -> null; // transparency
        };
    }

    private int markerX()
    {
        return xAt( setting );
    }

    private int markerCentre()
    {
        // Left edge plus half the 9-px width is column 4, where the marker's one-pixel line runs.
        return LevelScale.markerLeft( markerX(), Marker[0].length(), getWidth() ) + Marker[0].length() / 2;
    }

    private int xAt( double dB )
    {
        return scale().xAt( dB );
    }

    private LevelScale scale()
    {
        return LevelScale.across( getWidth(), Frame );
    }

    private void move( int setting )
    {
        // The listener hears only a real change, so a drag within one setting, or an arrow key at
        // either end, sends nothing.
        int v = Math.max( 0, Math.min( Squelch.Max, setting ) );
        if ( v != this.setting )
        {
            this.setting = v;
            tip();
            repaint();
            onChange.accept( v );
        }
    }

    private void tip()
    {
        // Setting 0 means off, so it shows no dB figure.
        setToolTipText( setting == 0 ? messages.t( "squelch.marker.off" )
                : messages.t( "squelch.marker.tip", Math.round( SquelchMark.thresholdDb( setting ) ) ) );
    }

    private void bindKey( int keyCode, int direction )
    {
        String name = direction < 0 ? "squelch-down" : "squelch-up";
        getInputMap().put( KeyStroke.getKeyStroke( keyCode, 0 ), name );
        getActionMap().put( name, new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Each key press moves the marker one setting, and move clamps it at 0 and 70.
                move( setting + direction );
            }
        } );
    }
}
