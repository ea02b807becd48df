// Stand-in for the in-app billing helper (a billing service, not rebuilt here): nothing to release.
package ru.pribeto.coinsprice.util;

public class IabHelper {
    /**
     * Empty here; the real helper unbinds its billing service connection.
     */
    public void dispose() {
    }
}
