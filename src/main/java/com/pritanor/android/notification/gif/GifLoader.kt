/*
 * Plays a GIF in two steps. load decodes the whole file into a Glide decoder, and start runs a
 * loop that advances the decoder, delivers the frame and sleeps for that frame's delay. The loop
 * runs until stop clears the volatile flag and interrupts the thread. load must come before start,
 * because start without a decoder does nothing.
 */
package com.pritanor.android.notification.gif

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import java.io.File

/**
 * Plays a GIF file frame by frame on its own thread, handing each frame to the listener on that
 * thread. The frames are decoded by Glide's GIF decoder.
 */
class GifLoader {

    interface GifFrameListener {
        fun onFrame(bitmap: Bitmap?)
    }

    private var frameListener: GifFrameListener? = null
    private var decoder: StandardGifDecoder? = null
    private var player: Thread? = null

    @Volatile
    private var playing = false

    fun setFrameListener(listener: GifFrameListener) {
        frameListener = listener
    }

    /**
     * A missing file, or one that is not a GIF, leaves nothing to play.
     */
    fun load(file: File?) {
        // takeIf keeps a decoder only when it read at least one frame, so a zero-frame result
        // leaves decoder null and start returns at once. A null file also resets decoder to null.
        decoder = file?.let { StandardGifDecoder(BitmapProvider()).apply { read(it.readBytes()) } }
            ?.takeIf { it.frameCount > 0 }
    }

    fun start() {
        // Copying the decoder into a local means a later load does not change the frames of a
        // thread that is already playing.
        val gif = decoder ?: return
        playing = true
        player = Thread {
            try {
                while (playing) {
                    gif.advance()
                    val frame = gif.nextFrame
                    // The flag is read again after decoding, so a stop that lands while a frame is
                    // being decoded delivers no further frame.
                    if (playing) frameListener?.onFrame(frame)
                    Thread.sleep(gif.nextDelay.toLong())
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }.apply { start() }
    }

    fun stop() {
        // Clearing the flag ends a thread that is decoding when the call arrives. The interrupt
        // ends one that is sleeping without waiting out the frame delay.
        playing = false
        player?.interrupt()
    }

    fun isPlaying() = playing

    fun getCurrentFrame() = decoder?.currentFrameIndex ?: -1

    fun getFrameCount() = decoder?.frameCount ?: 0

    /**
     * Every buffer is freshly allocated and the release methods do nothing, so freed memory is
     * left to the garbage collector.
     */
    private class BitmapProvider : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap = Bitmap.createBitmap(width, height, config)

        override fun release(bitmap: Bitmap) {}

        override fun obtainByteArray(size: Int) = ByteArray(size)

        override fun release(bytes: ByteArray) {}

        override fun obtainIntArray(size: Int) = IntArray(size)

        override fun release(array: IntArray) {}
    }
}
