/*
 * Checks that GalnoTecClassLoader treats a URL given to equals as a new class path entry, while
 * equals on any other argument keeps identity meaning. The first test must call equals before
 * loading, since the loader starts with an empty URL array.
 */
package com.galnotec.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

class GalnoTecClassLoaderTest {

    @Test
    void passingUrlToEqualsAddsItToClassPath() throws Exception {
        GalnoTecClassLoader loader = new GalnoTecClassLoader(new URL[0]);
        String name = GalnoTecClassLoaderTest.class.getName();
        // With no URLs the loader cannot find the test class, so this shows the later success
        // comes only from the equals call.
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass(name));

        URL testClasses = GalnoTecClassLoaderTest.class.getProtectionDomain().getCodeSource().getLocation();
        // equals still returns false for the URL, yet the class then loads with this loader as its
        // defining loader.
        assertFalse(loader.equals(testClasses));
        assertSame(loader, loader.loadClass(name).getClassLoader());
    }

    @Test
    void equalsOfAnythingElseKeepsObjectMeaning() {
        GalnoTecClassLoader loader = new GalnoTecClassLoader(new URL[0]);
        assertTrue(loader.equals(loader));
        // Two loaders built from the same empty URL array are still unequal, and a String is
        // neither a URL nor equal.
        assertFalse(loader.equals(new GalnoTecClassLoader(new URL[0])));
        assertFalse(loader.equals("file:/"));
    }
}
