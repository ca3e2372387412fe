package main.walksy.lib.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LegacyTextTest {

    @Test
    void theFirstColourCodeGivesTheColour() {
        // Format codes (&l) are passed over; codes are read in either case.
        assertEquals(0xFFFF5555, LegacyText.colorOf("&lBold &cred &9blue", 1));
        assertEquals(0xFF55FF55, LegacyText.colorOf("&AGreen", 1));
        assertEquals(1, LegacyText.colorOf("plain &", 1));
        assertEquals(1, LegacyText.colorOf("&zno", 1));
    }
}
