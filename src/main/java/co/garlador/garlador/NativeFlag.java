package co.garlador.garlador;

/**
 * An int handed to the native frame writers as is.
 */
class NativeFlag {
    final int nativeValue;

    NativeFlag(int nativeValue) {
        // This class is immutable, so one instance can be shared across frame writes.
        this.nativeValue = nativeValue;
    }
}
