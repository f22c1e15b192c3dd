/*
 * Forwards uncaught exceptions on the threads it is installed on: a WrappedException first goes to
 * the main thread's handler, then every throwable is passed to Debugger.logUncaughtException.
 */
package co.garlador.garlador;

import android.os.Looper;

final class ExceptionForwarder implements Thread.UncaughtExceptionHandler {

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    if (throwable instanceof WrappedException) {
      Thread.UncaughtExceptionHandler parent =
          Looper.getMainLooper().getThread().getUncaughtExceptionHandler();
      parent.uncaughtException(thread, throwable);
    }
    Debugger.logUncaughtException(throwable, thread);
  }
}
