/*
 * Drives call-warning banners and warning audio for one call at a time. DesktopCallWarnings keeps
 * all its state under one lock. A 250 ms timer, activation and observations all call refresh,
 * which asks the risk controller for the current view, pushes changes to onView, saves checkpoints
 * through the bound delivery, and may start one playback on a background audio thread. bind
 * restores a journaled checkpoint before attaching a delivery, and stop saves a closed checkpoint
 * and resets everything. desktopWarningAudio loads and checks the bundled MP3 for a family and
 * reports when its first samples reach the device.
 */
package drabenor.windows.calls

import java.io.ByteArrayInputStream

import javazoom.jl.player.AudioDevice
import javazoom.jl.player.FactoryRegistry
import javazoom.jl.player.Player
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Families other than "spam" and "fraud" all map to the illegal-actions clip.
 */
internal fun desktopWarningAudio(family: String): DesktopWarningAudio {
    val (resource, expectedHash) = when (family) {
        "spam" -> "drabenor_spam_warning" to "c30a9f6384ebc0c59c36aa9c551effa9b369c37c86976c000b36a5e5e1b4f636"
        "fraud" -> "drabenor_fraud_warning" to "641da6550c6c8b112ce7ab9dddcd8422b9d0bbebcdbb933015d138a70bb03d25"
        else -> "drabenor_illegal_actions_warning" to "d75fa86056a6d89a9dd5f9d69cfd19338de0216ae37beec4336bb81f574f31ba"
    }
    // One byte past the limit is read, so an oversized clip shows up as size 4000001. A missing
    // resource gives null, and require then throws IllegalArgumentException.
    val bytes = DesktopCallWarnings::class.java.getResourceAsStream("/call-warnings/$resource.mp3")
        ?.use { it.readNBytes(4000001) }
    // The bundled clip must fit the size limit and match its known SHA-256.
    require(bytes != null && bytes.size <= 4000000 &&
        DrabeNorCallProtectionModel.sha256(bytes) == expectedHash)
    return object : DesktopWarningAudio {
        private val device = FactoryRegistry.systemRegistry().createAudioDevice()
        private var onStarted: (() -> Unit)? = null
        private var pendingStart: (() -> Unit)? = null
        // Delegates every device call and overrides only write, to detect when audio actually
        // starts.
        private val player = Player(ByteArrayInputStream(bytes), object : AudioDevice by device {
            override fun write(samples: ShortArray?, offs: Int, len: Int) {
                device.write(samples, offs, len)
                // The started callback fires at most once, after the first write that carries
                // samples, once that frame is done. It is cleared before the call.
                if (len <= 0) return
                val notify = onStarted ?: return
                // The callback moves to pendingStart, so it runs from the play loop instead of
                // from inside the device write.
                onStarted = null; pendingStart = notify
            }
        })
        // Blocks the calling thread while decoding one frame per play(1) call; started runs at
        // most once, between frames.
        override fun play(started: () -> Unit): Boolean {
            onStarted = started
            while (player.play(1)) {
                val notify = pendingStart ?: continue
                pendingStart = null; notify()
            }
            return player.isComplete
        }
        // Called from interrupt and finish on other threads while play may still be running on the
        // audio thread.
        override fun close() {
            player.close()
        }
    }
}

/**
 * Single owner of visual and audible call warnings on Windows.
 */
internal class DesktopCallWarnings(
    private val onView: (Float, String?, String?) -> Unit,
    private val onPlayback: (Boolean) -> Unit,
    private val onPersistence: (Boolean) -> Unit = {},
    private val openAudio: (String) -> DesktopWarningAudio = ::desktopWarningAudio,
    private val now: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) },
    private val onOutput: (String) -> Unit = {},
) : AutoCloseable {
    // All controller calls happen while holding lock.
    private val controller = DrabeNorCallRiskController()
    private val playbackGate = DrabeNorCallWarningPlaybackGate(now)
    // Guards every mutable field; the onView, onPlayback, onPersistence and onOutput callbacks run
    // while it is held.
    private val lock = Any()
    // A single daemon thread, so playbacks run one at a time in submission order and never keep
    // the JVM alive.
    private val audio = Executors.newSingleThreadExecutor { task ->
        Thread(task, "DrabeNorWarningAudio").apply { isDaemon = true }
    }
    private val timer = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "DrabeNorWarningView").apply { isDaemon = true }
    }
    // Null while idle; refresh returns at once, and callbacks for an older id are ignored.
    private var callId: String? = null
    private var journal: DesktopCallWarningDelivery? = null
    private var journalScope: JSONObject? = null
    // The Playback that currently owns audio; finish and the started callback compare by identity
    // to ignore stale ones.
    private var playing: Playback? = null
    // Last values sent to onView, so unchanged views are not sent again.
    private var lastView: Triple<Float, String?, String?>? = null
    private var displayedId: String? = null
    // -1 never matches the controller's persistenceVersion, so the next persist always writes.
    private var savedVersion = -1L
    private var savedAt = 0L
    // Per-family time before which audio may not start again after an incomplete playback.
    private val retryAt = linkedMapOf<String, Long>()

    init {
        // The first run is after 250 ms, then 250 ms after each run ends; this also drives the
        // periodic checkpoint rewrite in persist.
        timer.scheduleWithFixedDelay({ synchronized(lock) { refresh() } }, 250, 250, TimeUnit.MILLISECONDS)
    }

    // Repeating the same id does nothing; a new id first stops the old call, which saves its
    // closed checkpoint.
    fun start(id: String): Unit = synchronized(lock) {
        if (callId == id) return
        stop()
        callId = id
        onPersistence(false)
    }

    // Activation for any call other than the started one is ignored.
    fun activate(call: String, digest: String, generation: Long, execution: Long = 1): Unit = synchronized(lock) {
        if (callId != call) return
        controller.activate(call, digest, generation, execution)
        refresh()
    }

    /**
     * Restores and commits the journaled warning checkpoint for the bound call.
     */
    suspend fun bind(
        binding: DrabeNorCallProtectionBinding,
        delivery: DesktopCallWarningDelivery?,
        current: () -> Boolean,
    ): Boolean {
        val selected = DrabeNorCallWarningCheckpoint.scope(binding)
        val alreadyBound = synchronized(lock) {
            if (callId != binding.callId || !current()) return false
            // Rebinding to a different scope is refused while a scope is attached.
            if (journalScope != null && journalScope.toString() != selected.toString()) return false
            // Same delivery object and scope already attached means the restore is skipped.
            journal === delivery && journalScope != null
        }
        // The restore suspends, so it runs outside the lock. Cancellation propagates; other
        // errors, including a null delivery when not yet bound, are kept so binding can still go
        // ahead without restored episodes.
        val restored: Result<List<DrabeNorCallRiskController.SavedEpisode>> = try {
            Result.success(
                if (alreadyBound) emptyList()
                else requireNotNull(delivery).restore(binding)?.let {
                    DrabeNorCallWarningCheckpoint.decode(it, binding, now())
                }.orEmpty()
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        return synchronized(lock) {
            // Checked again because the call may have changed while the restore was suspended.
            if (callId != binding.callId || !current()) return false
            if (!controller.activate(binding.callId, binding.model.digest, binding.mediaGeneration, binding.executionGeneration)) return false
            if (!alreadyBound && restored.isSuccess) {
                // Restored episodes are applied only if the controller has none yet, so live state
                // observed before binding is not overwritten.
                if (controller.checkpoint().isEmpty()) controller.restore(restored.getOrThrow())
                journal = delivery
                journalScope = selected
                // Forces the next persist to write to the newly attached delivery.
                savedVersion = -1L
            }
            // On a failed restore the delivery is not attached, and persistence is reported as
            // unconfirmed.
            if (restored.isFailure) onPersistence(false)
            persist()
            refresh()
            true
        }
    }

    fun observe(event: DrabeNorCallRiskController.Observation): Unit = synchronized(lock) {
        if (event.callId != callId) return
        controller.observe(event, now())
        refresh()
    }

    /**
     * Records that the currently shown warning was displayed, once per warning id.
     */
    fun displayed(id: String): Unit = synchronized(lock) {
        if (id == displayedId) return
        val current = controller.view(now()).warning ?: return
        // displayedId is set only when the commit was queued, so a refused save is tried again on
        // the next call.
        if (current.id == id && persist(id, "displayed")) displayedId = id
    }

    // interrupt runs first so its audio_interrupted record and the closed checkpoint reach the
    // journal before it is detached.
    fun stop() = synchronized(lock) {
        interrupt()
        persist(closed = true)
        callId = null
        journal = null
        journalScope = null
        controller.clear()
        savedVersion = -1L
        savedAt = 0L
        displayedId = null
        retryAt.clear()
        playbackGate.clear()
        lastView = null
        onPlayback(false)
        onView(0f, null, null)
    }

    // Returns false with no journal attached. Plain saves are skipped while the version is
    // unchanged and under 60 s old: at 20 s it returns true without writing, and at 60 s it
    // rewrites. Stage or closed saves always write. A refused commit reports false and leaves
    // savedVersion alone, so the next refresh retries.
    private fun persist(episode: String? = null, stage: String? = null, attempt: String? = null, closed: Boolean = false): Boolean {
        val target = journal ?: return false
        val selected = journalScope ?: return false
        if (!closed && stage == null && savedVersion == controller.persistenceVersion && now() - savedAt < 60_000) return true
        val snapshot = DrabeNorCallWarningCheckpoint.encode(controller.checkpoint())
        val version = controller.persistenceVersion
        return target.commit(selected, snapshot, episode, stage, attempt, closed) { durable ->
            synchronized(lock) {
                // Durability is reported only while the same delivery and scope are still
                // attached, and never for the closing save.
                if (journal === target && journalScope === selected && !closed) onPersistence(durable)
            }
        }.also {
            if (it) {
                savedVersion = version
                savedAt = now()
            } else onPersistence(false)
        }
    }

    // Closing the output ends the blocked play on the audio thread; its finish then sees playing
    // changed and does nothing further.
    private fun interrupt() {
        val previous = playing ?: return
        playing = null
        previous.output?.close()
        controller.audioFinished(previous.warning, false)
        onOutput("interrupted")
        persist(previous.warning.id, "audio_interrupted", previous.attempt)
        onPlayback(false)
    }

    private fun refresh() {
        if (callId == null) return
        persist()
        val view = controller.view(now())
        // A warning's category text wins; otherwise a generic message appears only while strength
        // is above zero, else null.
        val text = view.warning?.let { warningText(it.assessment.category) }
            ?: view.strength.takeIf { it > 0f }?.let { "Опасность: обнаружены признаки риска" }
        val current = Triple(view.strength, text, view.warning?.id)
        if (current != lastView) {
            lastView = current
            onView(current.first, current.second, current.third)
        }
        val warning = view.audio ?: return
        // Audio for a family whose last playback was incomplete waits out its retry time; the
        // banner still updates.
        if (now() < (retryAt[warning.family] ?: 0L)) return

        val call = callId ?: return
        // A null ticket from the gate means no playback this time; the next refresh asks again.
        val ticket = playbackGate.tryStart(call, warning.assessment.category, true) ?: return
        if (playing != null) interrupt()
        val playback = Playback(warning, ticket)
        playing = playback
        controller.audioStarted(warning)
        audio.execute {
            var delivered = false

            // Complete means play returned true and the started callback fired; anything else
            // marks the family for a retry 30 s later.
            fun finish(): Unit = synchronized(lock) {
                if (callId != call || playing !== playback) return
                playback.output?.close()
                playing = null
                val complete = delivered && playback.started
                onOutput(if (complete) "finished" else "interrupted")
                playbackGate.complete(playback.ticket)
                controller.audioFinished(warning, complete)
                persist(warning.id, if (complete) "audio_finished" else "audio_interrupted", playback.attempt)
                if (complete) retryAt.remove(warning.family) else retryAt[warning.family] = now() + 30_000
                onPlayback(false)
                refresh()
            }
            try {
                val output = openAudio(warning.family)
                // The output is attached only if this playback is still current; otherwise it is
                // closed without playing.
                val active = synchronized(lock) {
                    if (callId == call && playing === playback) {
                        playback.output = output
                        true
                    } else false
                }
                if (active) {
                    // Blocks the audio thread until the clip ends or the output is closed.
                    delivered = output.play {
                        synchronized(lock) {
                            if (callId == call && playing === playback && !playback.started) {
                                playback.started = true
                                onPlayback(true)
                                onOutput("started")
                                persist(warning.id, "audio_started", playback.attempt)
                            }
                        }
                    }
                } else output.close()
            } catch (_: Exception) {
                // Visual guidance remains available and we do not retry tightly.
            } finally {
                // Always runs, so the gate ticket, controller and journal learn the outcome even
                // when opening or playing threw.
                finish()
            }
        }
    }

    // shutdownNow also interrupts a playback still running on the audio thread, after stop has
    // already detached it.
    override fun close() {
        stop()
        timer.shutdownNow()
        audio.shutdownNow()
    }

    // started lives on the gate's ticket, so the gate sees whether output actually began.
    private class Playback(
        val warning: DrabeNorCallRiskController.Warning,
        val ticket: DrabeNorCallWarningPlaybackGate.Playback,
    ) {
        var output: DesktopWarningAudio? = null
        val attempt get() = ticket.attemptId
        var started: Boolean
            get() = ticket.outputStarted
            set(value) {
                ticket.outputStarted = value
            }
    }

    companion object {
        /**
         * Any category other than spam or fraud gets the third, general text.
         */
        private fun warningText(category: String): String = when (category) {
            "spam" -> "Опасность: навязчивое предложение или спам"
            "fraud" -> "Опасность: возможное мошенничество. Не сообщайте коды и не переводите деньги."
            else -> "Опасность: возможная угроза или опасный призыв. Не выполняйте требования собеседника."
        }
    }
}
