package org.renriria.nogaos.experimental.app.navigation.call;

import java.util.List;

/// A call rendered into its exchanges: the checks the caller does first, then the call.
///
/// @param before  what to check before the call is made; never spoken.
/// @param turns   the dialogue, caller and reply interleaved in speaking order.
public record CallSheet(List<String> before, List<Turn> turns)
{
    /// One exchange of the call.
    ///
    /// @param theirs     whether the other station speaks this turn.
    /// @param sentences  the exchange, one continuous piece of speech.
    public record Turn(boolean theirs, List<String> sentences)
    {
        public Turn
        {
            // Copied into an unmodifiable list, so later changes to the caller's list never reach
            // the turn; a null sentence throws here.
            sentences = List.copyOf(sentences);
        }

        /// The exchange's sentences folded into one line of text.
        public String text()
        {
            // An empty exchange gives an empty line.
            return String.join(" ", sentences);
        }
    }

    public CallSheet
    {
        // Both lists are copied for the same reason as a turn's sentences, and neither may hold
        // null.
        before = List.copyOf(before);
        turns = List.copyOf(turns);
    }
}
