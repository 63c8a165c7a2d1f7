// Stand-in for the Flutter embedding (not the real Flutter engine): gives access to the one
// BinaryMessenger that carries the channels between the app and the Dart side's stand-in.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
