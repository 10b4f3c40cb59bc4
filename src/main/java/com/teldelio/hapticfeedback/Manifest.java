/*
 * Holds one permission name constant in a nested permission class.
 */
package com.teldelio.hapticfeedback;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evtetec.hammer_goo.permission.C2D_MESSAGE";
    }
}
