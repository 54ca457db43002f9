// Stand-in for the configurator type of the Firebase encoders library, under the short name that
// com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k.h;

/** Registers a set of encoders on an encoder config. */
public interface a {
    void a(b_2<?> config);
}
