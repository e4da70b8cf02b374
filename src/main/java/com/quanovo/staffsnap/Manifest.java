/*
 * Holds the app-specific C2D message permission name as the string constant
 * permission.C2D_MESSAGE.
 */
package com.quanovo.staffsnap;

/**
 * Permission name constants for C2D messaging.
 * */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.quanovo.staffsnap.permission.C2D_MESSAGE";
  }
}
