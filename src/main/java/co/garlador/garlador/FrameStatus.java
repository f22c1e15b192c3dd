package co.garlador.garlador;

/**
 * The outcome of drawing one frame into the encoder.
 */
enum FrameStatus {
    /**
     * The frame is not fully drawn yet.
     */
    INCOMPLETE,
    COMPLETE,
    ERROR
}
