/*
 * Stand-in for the main GalnoTec application (lib/wf.jar), a separate whole program
 * that is not part of this project: it only prints, on one line, the arguments it
 * was started with.
 */
package com.galnotec.gui;

public class WF {
    public static void main(String[] args) {
        System.out.println(String.join(" ", args)); //$NON-NLS-1$
    }
}
