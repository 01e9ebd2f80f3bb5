/*
 * Checks that Messages.getString marks an unknown key with exclamation marks instead of failing.
 */
package com.galnotec.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void missingKeyIsShownBetweenExclamationMarks() {
        assertEquals("!no.such.key!", Messages.getString("no.such.key"));
    }
}
