// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

/** Holds the same settings as its online twin. */
public class OfflineModelConfig extends OnlineModelConfig {}
