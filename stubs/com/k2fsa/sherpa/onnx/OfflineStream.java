// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

import java.util.Map;

public class OfflineStream extends OnlineStream {
    OfflineStream(Map<Integer, String> symbols) { super(symbols); }
}
