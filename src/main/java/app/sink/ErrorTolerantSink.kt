package app.sink

import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

/**
 * Forwarding sink that stops passing data on after the first failure and
 * reports that failure through [onError] instead of throwing it.
 */
abstract class ErrorTolerantSink(delegate: BufferedSink) : ForwardingSink(delegate) {

    /**
     * Set once and never cleared, so onError runs at most once and every later call returns early.
     */
    private var failed = false

    override fun write(source: Buffer, byteCount: Long) {
        // After a failure the source is not consumed, so its bytes stay with the caller.
        if (failed) return
        try {
            super.write(source, byteCount)
        } catch (e: Exception) {
            failed = true
            onError(e)
        }
    }

    fun writeSegment(buffer: Buffer, offset: Long, byteCount: Long) {
        if (failed) return
        try {
            // The constructor only accepts a BufferedSink, so this cast holds.
            val sink = delegate as BufferedSink
            // Copies without consuming the source buffer.
            buffer.copyTo(sink.buffer, offset, byteCount)
            sink.emitCompleteSegments()
        } catch (e: Exception) {
            failed = true
            onError(e)
        }
    }

    override fun flush() {
        if (failed) return
        try {
            super.flush()
        } catch (e: Exception) {
            failed = true
            onError(e)
        }
    }

    override fun close() {
        if (failed) return
        try {
            super.close()
        } catch (e: Exception) {
            failed = true
            onError(e)
        }
    }

    abstract fun onError(e: Exception)
}
