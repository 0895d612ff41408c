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
     * Set once and never cleared, so onError runs at most once.
     */
    private var failed = false

    override fun write(source: Buffer, byteCount: Long) {
        // After a failure the source's bytes are dropped.
        if (failed) return source.skip(byteCount)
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
        try {
            super.close()
        } catch (e: Exception) {
            if (failed) return
            failed = true
            onError(e)
        }
    }

    abstract fun onError(e: Exception)
}
