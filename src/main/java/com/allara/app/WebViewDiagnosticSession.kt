/*
 * Counts diagnostics per page load. The first message with a given signature inside a time window
 * is captured, repeats inside that window are suppressed, and filtered messages are counted
 * separately. beginLoad clears all windows and counters and increments loadId. Every public member
 * is synchronized, so one instance can be shared across threads.
 */
package com.allara.app

/** Collapses identical diagnostics per load while keeping every distinct message visible. */
internal class WebViewDiagnosticSession(
  private val clockMs: () -> Long = { System.nanoTime() / 1_000_000 },
  private val windowMs: Long = 60_000,
  private val maxEntries: Int = 256,
) {
  data class Decision(val capture: Boolean, val occurrenceCount: Int, val suppressedCount: Int)
  data class Summary(val capturedCount: Int, val suppressedCount: Int, val filteredCount: Int)

  private data class Window(val startedAtMs: Long, var occurrenceCount: Int)

  private val windows = linkedMapOf<String, Window>()
  private var capturedCount = 0
  private var suppressedCount = 0
  private var filteredCount = 0

  @get:Synchronized
  var loadId = 0
    private set

  init {
    require(windowMs > 0) { "windowMs must be positive" }
    require(maxEntries > 0) { "maxEntries must be positive" }
  }

  @Synchronized
  fun beginLoad() {
    windows.clear()
    capturedCount = 0
    suppressedCount = 0
    filteredCount = 0
    loadId++
  }

  @Synchronized
  fun record(signature: String): Decision {
    val now = clockMs()
    val window = windows[signature]
    // With the default 60 000 ms window started at 0, a repeat at 59 999 is suppressed, and one at
    // 60 000 starts a new window.
    if (window != null && now - window.startedAtMs < windowMs) {
      window.occurrenceCount++
      suppressedCount++
      return Decision(false, window.occurrenceCount, window.occurrenceCount - 1)
    }

    windows.remove(signature)
    // When the map is full, the oldest inserted signature is evicted. Removing an expired
    // signature above first makes its new window go to the end of the order.
    if (windows.size >= maxEntries) {
      val iterator = windows.entries.iterator()
      iterator.next()
      iterator.remove()
    }
    windows[signature] = Window(now, 1)
    capturedCount++
    return Decision(true, 1, 0)
  }

  @Synchronized
  fun recordFiltered() {
    filteredCount++
  }

  @Synchronized
  fun summary(): Summary =
    Summary(capturedCount, suppressedCount, filteredCount)
}
