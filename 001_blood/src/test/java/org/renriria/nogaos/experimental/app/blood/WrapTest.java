/*
 * Checks Wrap with String::length as the measure, so width counts characters.
 */
package org.renriria.nogaos.experimental.app.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WrapTest {

    @Test
    void keepsTheWidthBreaksAtSpacesAndNewlines() {
        // The double space yields an empty word that is skipped. Adding "carry" to "red cells"
        // would make 15 characters, over 10, so it starts a new line. "carry oxygen" would be 12,
        // so "oxygen" also stands alone.
        List<String> lines = Wrap.lines("red cells  carry oxygen\nto the body", String::length, 10);
        assertEquals(List.of("red cells", "carry", "oxygen", "to the", "body"), lines);
        lines.forEach(line -> assertTrue(line.length() <= 10 && line.equals(line.strip()), line));
    }

    @Test
    void aWordTooWideStandsAlone() {
        assertEquals(List.of("a", "haemoglobin", "b"), Wrap.lines("a haemoglobin b", String::length, 4));
    }

    @Test
    void emptyTextGivesNoLines() {
        assertEquals(List.of(), Wrap.lines("", String::length, 10));
        assertEquals(List.of(), Wrap.lines("   ", String::length, 10));
    }
}
