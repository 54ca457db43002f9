// Stand-in for the object encoder type of the Firebase encoders library, under the short name that
// com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k;

import java.io.IOException;

/** Encodes a value of type T as an object, one named field at a time through the context. */
public interface d_2<T> {
    void a(T value, e context) throws IOException;
}
