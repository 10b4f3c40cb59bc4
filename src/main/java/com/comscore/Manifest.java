/*
 * Exposes one permission name as a compile-time string constant nested under permission.
 */
package com.comscore;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.evtetec.hammer_goo.permission.C2D_MESSAGE";
    }
}
