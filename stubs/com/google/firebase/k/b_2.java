// Stand-in for the encoding exception of the Firebase encoders library, under the short name that
// com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k;

/** Thrown when a value can't be encoded, such as one of a type with no encoder. */
public class b_2 extends RuntimeException {
    public b_2(String message) {
        super(message);
    }
}
