package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

import org.renriria.nogaos.api.gui.Fonts;

/**
 * Square step buttons of a common size.
 */
public final class StepButton
{
    /** Side of a button, in px. */
    public static final int Size = 28;
    public static final int Gap = 4;

    public static final int GroupGap = 3;

    /** The glyphs: − and +. */
    public static final String Minus = "\u2212";
    public static final String Plus = "+";

    /**
     * Holds only constants and factories, so it is never instantiated.
     */
    private StepButton()
    {
    }

    /** A text button, sized to the family. */
    public static JButton of( String label, Runnable action )
    {
        return square( new JButton( label ), action );
    }

    /** An icon button, sized to the family. */
    public static JButton of( Icon icon, Runnable action )
    {
        return square( new JButton( icon ), action );
    }

    private static JButton square( JButton button, Runnable action )
    {
        button.setFont( Fonts.uiBold() );
        button.putClientProperty( "noPadding", true );
        button.setMargin( new Insets( 0, 0, 0, 0 ) ); // the stand-in's look and feel does not read noPadding
        Dimension size = new Dimension( Size, Size );
        button.setPreferredSize( size );
        // Minimum equals preferred, so layouts don't shrink the button below 28 × 28.
        button.setMinimumSize( size );
        // The event is dropped, and the action runs on every activation, whether by click or
        // keyboard.
        button.addActionListener( ignored -> action.run() );
        return button;
    }
}
