// Stand-in for the encoder config type of the Firebase encoders library, under the short name that
// com.google.firebase.k.i.d_2 uses.
package com.google.firebase.k.h;

/** Something encoders can be registered on; T is the config itself, for chaining. */
public interface b_2<T extends b_2<T>> {
    /** Registers an object encoder for type. */
    <U> T a(Class<U> type, com.google.firebase.k.d_2<? super U> encoder);
}
