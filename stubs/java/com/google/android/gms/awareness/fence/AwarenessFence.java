// Stand-in for Google Play services' AwarenessFence (not served by any registry here): only the
// member this library calls; an OR fence holds the fences it combines.
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AwarenessFence {
    private final List<AwarenessFence> anyOf;

    AwarenessFence(List<AwarenessFence> anyOf) {
        this.anyOf = Collections.unmodifiableList(anyOf);
    }

    public static AwarenessFence or(Collection<AwarenessFence> fences) {
        return new AwarenessFence(new ArrayList<>(fences));
    }
}
