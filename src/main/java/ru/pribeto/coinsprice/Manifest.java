/*
 * Constant for the app's cloud-to-device message permission name.
 */
package ru.pribeto.coinsprice;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.pribeto.coinsprice.permission.C2D_MESSAGE";
    }
}
