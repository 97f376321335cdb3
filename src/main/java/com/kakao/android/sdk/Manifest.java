/*
 * Holds the push permission name under this package, with the same value as the game's own.
 */
package com.kakao.android.sdk;

public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive push.
     */
    public static final String C2D_MESSAGE="com.belvovo.friendsScpuzzle.permission.C2D_MESSAGE";
  }
}
