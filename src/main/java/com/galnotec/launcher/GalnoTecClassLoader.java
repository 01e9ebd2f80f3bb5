package com.galnotec.launcher;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A wrapper class loader that replicates the paths of the default classloader 
 * without delegating to the parent class loader, which would otherwise not find the 
 * class.
 */
public class GalnoTecClassLoader extends URLClassLoader {
    public GalnoTecClassLoader(URL[] classPath) {
        // A null parent means classes outside the bootstrap set are found only through these URLs,
        // never through the launcher's own class loader.
        super(classPath,null);
    }

    // Passing a URL to equals adds it to the class path
    public final boolean equals(Object obj) {
        System.out.println(obj);
        if(obj instanceof URL) {
            super.addURL((URL)obj);
            return false;
        } else {
            return super.equals(obj);
        }
    }
}
