// Stand-in for the game's Blaze3D helpers (stubs/): only what MelneTra uses.
package com.mojang.blaze3d;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class Blaze3D {
    /** Every URI the client asked to open in the browser, in order (the stand-in has no browser). */
    public static final List<URI> OPENED_URIS = new ArrayList<>();

    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        OPENED_URIS.add(uri);
    }
}
