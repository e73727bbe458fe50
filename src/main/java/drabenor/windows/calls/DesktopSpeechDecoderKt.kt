/*
 * Opens the bundled Russian speech model with Vosk and adapts it to the speech interfaces. Each
 * recognizer call builds a new 16 kHz Recognizer over the one model, without word details or
 * alternatives. Closing a decoder frees only its recognizer, while closing the model object frees
 * the shared model.
 */
@file:JvmName("DesktopSpeechDecoderKt")

package drabenor.windows.calls

import org.vosk.Model
import org.vosk.Recognizer

internal fun openDesktopSpeechModel(): DesktopSpeechModel {
    val path = BundledRussianSpeechModel.prepare().absolutePath
    val model = Model(path)
    return object : DesktopSpeechModel {
        override fun recognizer(): DesktopSpeechDecoder {
            val recognizer = Recognizer(model, 16000F)
            try {
                recognizer.setWords(false)
                recognizer.setPartialWords(false)
                recognizer.setMaxAlternatives(0)
            } catch (error: Throwable) {
                // If configuration fails, the recognizer is freed and any close error is
                // swallowed, so the original error propagates.
                runCatching { recognizer.close() }
                throw error
            }
            return object : DesktopSpeechDecoder {
                override fun accept(samples: ShortArray): Boolean =
                    recognizer.acceptWaveForm(samples, samples.size)

                override fun result(): String = recognizer.result

                override fun partial(): String = recognizer.partialResult

                override fun finish(): String = recognizer.finalResult

                override fun close() = recognizer.close()
            }
        }

        override fun close() = model.close()
    }
}
