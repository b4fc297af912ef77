// Stand-in for androidx.core.util.Pair (androidx is not served by the registries here).
package androidx.core.util;

/**
 * Declares no equals or hashCode, unlike androidx's Pair, which compares both fields.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
