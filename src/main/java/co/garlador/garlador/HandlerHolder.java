package co.garlador.garlador;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the Handler of the thread that last asked for shares with a callback. It is set on that
 * thread and read on the API thread, where UrlUtils.postOrRun posts the callback to it.
 */
interface HandlerHolder {
    /**
     * An interface field is implicitly static and final, so there is one reference for the whole
     * process, replaced atomically.
     */
    AtomicReference<Handler> looperHandler = new AtomicReference<Handler>();
}
