// Stand-in for the value encoder type of the Firebase encoders library, under the short name that
// com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k;

import java.io.IOException;

/** Encodes a value of type T as a single primitive value through the context. */
public interface f_2<T> {
    void a(T value, g context) throws IOException;
}
