/*
 * Tests that ErrorTolerantSink forwards writes, segment writes, flushes and closes to a wrapped
 * BufferedSink, and reports failures through onError rather than to the caller. Recording counts
 * onError calls. Success tests write into a shared Buffer and read it back, while failure tests
 * use a pre-closed sink or one whose close throws.
 */
package app.sink

import java.io.IOException
import okio.*
import org.junit.Assert.*
import org.junit.Test

class ErrorTolerantSinkTest {
    class Recording(delegate: BufferedSink) : ErrorTolerantSink(delegate) {
        var errors = 0
        override fun onError(e: Exception) { errors++ }
    }

    private val out = Buffer()
    private val source = Buffer().writeUtf8("abc")
    /**
     * The delegate is closed before wrapping, so every later delegate call fails.
     */
    private fun closed() = Recording(blackholeSink().buffer().apply { close() })

    @Test fun write() {
        Recording(out).write(source, 3)
        assertEquals("abc", out.readUtf8())
        assertEquals(0, source.size)
    }

    @Test fun writeSegment() {
        Recording(out).writeSegment(source, 1, 2)
        assertEquals("bc", out.readUtf8())
        // Only bytes 1 and 2 are copied; source keeps all 3 bytes.
        assertEquals(3, source.size)
    }

    @Test fun flushAndClose() {
        val buffered = (out as Sink).buffer().writeUtf8("abc")
        val sink = Recording(buffered)
        sink.flush()
        assertEquals(3, out.size)
        sink.write(source, 4)
        sink.close()
        assertFalse(buffered.isOpen)
    }

    @Test fun firstFailureIsReportedOnce() {
        val sink = closed()
        sink.flush()
        // After the first failure this write still drains source but adds no report.
        sink.write(source, 3)
        sink.flush()
        assertEquals(1, sink.errors)
        assertEquals(0, source.size)
    }

    @Test fun eachCallReportsItsFailure() {
        val failingClose = object : ForwardingSink(out) {
            override fun close() = throw IOException()
        }
        // Each sink fails on a different call: write, writeSegment, or close via the throwing
        // ForwardingSink.
        val sinks = listOf(closed(), closed(), Recording(failingClose.buffer()))
        sinks[0].write(source, 3)
        sinks[1].writeSegment(source, 0, 3)
        sinks[2].close()
        for (sink in sinks) assertEquals(1, sink.errors)
    }
}
