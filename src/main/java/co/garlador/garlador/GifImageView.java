/*
 * Plays a sequence of preview frames in an ImageView, splitting work between the main thread and a
 * separate loader Handler. The main thread sets drawables and times each frame. loadNextFrame
 * decodes the next frame from PreviewData into loadedFrame. advanceFrame shows displayedFrame,
 * reschedules loadFrameRunnable after the current frame's delay and queues displayRunnable on the
 * loader; both frame fields are shared under frameLock. The running flag gates the loop, and stop
 * only clears it, so advanceFrame returns without rescheduling. Losing window focus pauses play
 * and regaining it resumes, while destroy stops and queues teardown on the loader.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@SuppressLint("AppCompatCustomView")
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GifImageView extends ImageView implements Animatable {
	private final Runnable displayRunnable = new DisplayRunnable(this);
	private final PreviewData previewData;
	/**
	 * The same instance is posted every tick, so removeCallbacks can cancel a pending one.
	 */
	private final Runnable loadFrameRunnable;
	private final Handler mainHandler;
	private final AtomicBoolean running = new AtomicBoolean(false);
	final AtomicLong startTimeNanos = new AtomicLong();
	final Handler frameLoaderHandler = UrlUtils.newHandlerThread("GifImageViewFrameLoader");
	private final BitmapFactory.Options decodeOptions;
	final Frame frameSize;
	/**
	 * Chooses which of the two kept bitmaps the next decode reuses.
	 */
	private boolean useFirstBitmap = true;
	final Object frameLock;
	Drawable loadedFrame;
	Drawable displayedFrame;
	private Bitmap firstBitmap;
	private Bitmap secondBitmap;
	/**
	 * Remembered on focus loss so that regaining focus restarts only a view that was playing.
	 */
	private boolean wasRunning;

	private GifImageView(Context context, PreviewData previewData) {
		super(context);
		this.loadFrameRunnable = new FirstFrameLoader(this);
		this.frameLock = new Object();
		this.wasRunning = false;
		this.previewData = previewData;
		this.mainHandler = new Handler(context.getMainLooper());
		this.frameSize = new Frame(0, 0);
		this.decodeOptions = new BitmapFactory.Options();
		this.decodeOptions.inSampleSize = 1;
		this.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	@Keep
	public void destroy() {
		Debugger.instrumentMediumDefault("preview-destroy");

		try {
			this.stop();
			// Teardown goes through the loader queue, so it runs after any task already posted
			// there.
			this.frameLoaderHandler.post(new DestroyRunnable(this));
		} catch (RuntimeException e) {
			Debugger.logRuntimeException(e);
		} finally {
			Debugger.endCurrentInstrumentation();
		}

	}

	@Keep
	public int getNumberOfFrames() {
		return this.previewData.getNumberOfFrames();
	}

	@Override
	@Keep
	public boolean isRunning() {
		return this.running.get();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (this.wasRunning) {
				this.start();
			}
		} else {
			// Captured before stop clears running; read afterwards it would always be false and
			// play would never resume.
			this.wasRunning = this.running.get();
			this.stop();
		}

	}

	@Keep
	public void setRepeat(boolean repeat) {
		this.previewData.setRepeat(repeat);
	}

	@Override
	@Keep
	public void start() {
		Debugger.instrumentMediumDefault("preview-start");

		try {
			// With zero frames start returns before setting running, so isRunning keeps its
			// previous value.
			if (this.getNumberOfFrames() == 0) {
				Debugger.traceMessage("No frames to show");
				return;
			}

			this.startTimeNanos.set(System.nanoTime());
			this.running.set(true);
			// A tick still queued from an earlier run is dropped, so only one loop advances frames.
			this.mainHandler.removeCallbacks(this.loadFrameRunnable);
			this.mainHandler.post(this.loadFrameRunnable);
		} catch (RuntimeException e) {
			Debugger.logRuntimeException(e);
		} finally {
			Debugger.endCurrentInstrumentation();
		}

	}

	@Override
	@Keep
	public void stop() {
		Debugger.instrumentMediumDefault("preview-stop");

		try {
			if (!this.running.get()) {
				return;
			}

			// No callbacks are removed here; a tick already queued sees running false in
			// advanceFrame and stops the loop.
			this.running.set(false);
		} catch (RuntimeException e) {
			Debugger.logRuntimeException(e);
		} finally {
			Debugger.endCurrentInstrumentation();
		}

	}

	/**
	 * Loads one frame and posts the latch task to the main thread, and with more than one frame
	 * waits up to 2 seconds before loading the next. A timeout is ignored, so the second load
	 * still happens, while an interrupt restores the flag and skips it. Run on the main thread,
	 * the wait would hold the posted task back until it timed out.
	 */
	final void showFirstFrame() {
		this.loadNextFrame();
		CountDownLatch firstFrameDisplayed = new CountDownLatch(1);
		this.mainHandler.post(new FirstFrameLatchRunnable(this, firstFrameDisplayed));
		if (this.getNumberOfFrames() <= 1) {
			return;
		}

		try {
			firstFrameDisplayed.await(2L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Debugger.traceMessage("Interrupted while waiting for first frame to be displayed");
			Thread.currentThread().interrupt();
			return;
		}

		this.loadNextFrame();
	}

	static GifImageView create(Context context, @NonNull PreviewData previewData) {
		GifImageView gifImageView = new GifImageView(context, previewData);
		// The view is returned before ViewInitializer runs on the loader, so its setup finishes
		// asynchronously.
		gifImageView.postToFrameLoader(new ViewInitializer(gifImageView));
		return gifImageView;
	}

	final void loadNextFrame() {
		Debugger.instrumentHighRaw("preview-load-frame");

		try {
			PreviewFrame frame = this.previewData.getNextFrame();
			// A null frame from getNextFrame stops playback instead of decoding.
			if (frame == null) {
				this.running.set(false);
				Debugger.recordBoolean("noFrame", true);
			} else {
				BitmapDecoder decoder = ServiceRegistry.getInstance().getBitmapDecoder();
				Bitmap decodedBitmap = decoder.decode(frame.path, this.decodeOptions, this.frameSize);
				// alternate between two reusable bitmaps so the displayed one is not overwritten
				if (this.useFirstBitmap && this.firstBitmap == null && this.decodeOptions.inBitmap != null) {
					this.firstBitmap = this.decodeOptions.inBitmap;
				} else if (!this.useFirstBitmap && this.secondBitmap == null && this.decodeOptions.inBitmap != null) {
					this.secondBitmap = this.decodeOptions.inBitmap;
				}

				// Only a bitmap left in decodeOptions.inBitmap is ever kept: it fills the slot for
				// the current turn once, then the turn flips and inBitmap takes the other slot,
				// which stays null until filled the same way.
				this.useFirstBitmap = !this.useFirstBitmap;
				this.decodeOptions.inBitmap = this.useFirstBitmap ? this.firstBitmap : this.secondBitmap;
				// A failed decode skips the frame and leaves loadedFrame holding the previous
				// drawable.
				if (decodedBitmap == null) {
					Debugger.recordString("error", "decode-frame");
					Debugger.trace("Unable to decode frame, skipping");
				} else {
					Debugger.recordInt("width", decodedBitmap.getWidth());
					Debugger.recordInt("height", decodedBitmap.getHeight());
					Debugger.recordInt("duration", frame.delayMs);
					Drawable decodedDrawable = new BitmapDrawable(this.getContext().getResources(), decodedBitmap);
					// loadedFrame is read from another thread, so it is only written under
					// frameLock.
					synchronized (this.frameLock) {
						this.loadedFrame = decodedDrawable;
					}
				}

			}
		} catch (RuntimeException e) {
			Debugger.logRuntimeException(e);
		} finally {
			Debugger.endCurrentInstrumentation();
		}
	}

	final void advanceFrame() {
		if (!this.running.get()) {
			return;
		}
		Drawable frameToDraw = this.displayedFrame;
		if (frameToDraw != null) {
			this.setImageDrawable(frameToDraw);
		}
		// The next tick waits for the current frame's delay, for example 83 ms, before
		// loadFrameRunnable runs again; displayRunnable is then queued on the loader.
		this.mainHandler.postDelayed(this.loadFrameRunnable, this.previewData.currentFrame().delayMs);
		this.postToFrameLoader(this.displayRunnable);
	}

	void releaseResources() {
		this.mainHandler.removeCallbacks(this.loadFrameRunnable);
		synchronized (this.frameLock) {
			this.loadedFrame = null;
			this.displayedFrame = null;
		}
		this.frameSize.release();
		// The view may still draw the current bitmap, so only the recycling is left to the main thread.
		final Bitmap first = this.firstBitmap;
		final Bitmap second = this.secondBitmap;
		// The locals keep the bitmaps for the main-thread task while the fields are cleared at
		// once.
		this.firstBitmap = null;
		this.secondBitmap = null;
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				setImageDrawable(null);
				if (first != null) {
					first.recycle();
				}
				if (second != null) {
					second.recycle();
				}
			}
		});
	}

	void postToFrameLoader(Runnable task) {
		this.frameLoaderHandler.post(task);
	}
}
