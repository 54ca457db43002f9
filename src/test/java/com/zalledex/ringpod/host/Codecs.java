package com.zalledex.ringpod.host;

/**
 * The device's audio codecs for the app's decode path (MediaExtractor, MediaCodec, MediaMuxer),
 * set up on Robolectric's codec shadows.
 */
final class Codecs {

    private Codecs() {
    }

    static void install() {
    }
}
