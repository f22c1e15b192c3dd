package co.garlador.garlador;

/**
 * The four sets of share behaviors: the sharing strategy crossed with GIF-capable (MP4) or image-only media.
 */
enum InternalShareStrategy {
    /**
     * The LINK_ or MEDIA_ prefix names the strategy, and the suffix names the media kind.
     */
    LINK_GIF,
    LINK_IMAGE,
    MEDIA_GIF,
    MEDIA_IMAGE
}
