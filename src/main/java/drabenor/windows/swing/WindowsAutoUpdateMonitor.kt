/*
 * Runs update checks on one daemon worker thread, triggered by a repeating Swing Timer whose ticks
 * call checkNow on the event thread. The worker builds a fresh client for each check and passes
 * only an available result back through invokeLater. On the event thread, offer opens the dialog
 * once per versionCode. The volatile closed flag stops new checks and also drops offers that are
 * still queued.
 */
package drabenor.windows.swing

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities
import javax.swing.Timer
import drabenor.windows.data.WindowsUpdateCheckResult
import drabenor.windows.data.WindowsUpdateClient

/**
 * Checks for a new Windows release in the background of the main window: once shortly after the
 * start, then periodically. A signed manifest with a newer version opens the update dialog, once
 * per version; a current version or a failed check (including a refused signature) stays silent.
 */
internal class WindowsAutoUpdateMonitor(
    private val frame: DrabeNorFrame,
    private val client: () -> WindowsUpdateClient = { WindowsUpdateClient() },
    firstDelayMillis: Int = FIRST_CHECK_DELAY_MILLIS,
    periodMillis: Int = CHECK_PERIOD_MILLIS,
) : AutoCloseable {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "drabenor-auto-update").apply { isDaemon = true }
    }
    // Timer(periodMillis) also sets the first delay to the period, so initialDelay is overwritten
    // here. With the defaults the first tick comes after 20 s, then every 21,600,000 ms (6 h).
    private val timer = Timer(periodMillis) { checkNow() }.apply {
        initialDelay = firstDelayMillis
        isRepeats = true
    }
    private var running: Future<*>? = null
    private var offeredVersionCode: Int? = null
    @Volatile
    private var closed = false

    fun start() {
        if (closed || timer.isRunning) return
        timer.start()
    }

    /** Runs one check off the EDT unless one is still running. */
    internal fun checkNow(): Future<*>? {
        // A trigger that arrives while a check is unfinished returns the same Future instead of
        // queueing a second check.
        if (closed || running?.isDone == false) return running
        running = worker.submit {
            val result = client().check()
            if (result is WindowsUpdateCheckResult.Available) {
                SwingUtilities.invokeLater { offer(result) }
            }
        }
        return running
    }

    private fun offer(result: WindowsUpdateCheckResult.Available) {
        // Checks closed again because this runs later on the event thread, and close may have come
        // in between.
        if (closed || offeredVersionCode == result.info.versionCode) return
        offeredVersionCode = result.info.versionCode
        showWindowsUpdateDialog(frame, result)
    }

    override fun close() {
        closed = true
        timer.stop()
        running?.cancel(true)
        worker.shutdownNow()
    }

    private companion object {
        const val FIRST_CHECK_DELAY_MILLIS = 20_000
        const val CHECK_PERIOD_MILLIS = 6 * 60 * 60 * 1000
    }
}
