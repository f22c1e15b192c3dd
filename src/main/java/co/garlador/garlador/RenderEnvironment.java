package co.garlador.garlador;

/**
 * Holder for the app's render thread, which the OpenGL capture of the native library hooks into.
 */
class RenderEnvironment {
}
