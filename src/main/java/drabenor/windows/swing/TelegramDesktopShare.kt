/*
 * Opens a share step's files in Telegram Desktop, optionally with a caption. It reads the tg:
 * handler command from the registry and splits it with Windows quoting rules. It then checks for
 * Telegram.exe 7.3 or newer and replaces the %1 placeholder with file URIs. The resulting command
 * and the text go as JSON to a helper process, whose stdout is read on a virtual thread as
 * newline-separated lowercase words. If that path yields NOT_OPENED, Telegram is launched directly
 * with the same command.
 */
package drabenor.windows.swing

import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.VersionUtil
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.ExternalMessageStep
import drabenor.windows.data.WindowsMessageShare

/**
 * Registry, file and process work runs on the IO dispatcher, and runInterruptible lets
 * cancellation interrupt it; any exception while building the command gives NOT_OPENED.
 */
internal suspend fun openTelegramDesktopMedia(step: ExternalMessageStep): TelegramMediaResult =
  runInterruptible(Dispatchers.IO) {
    val launch = runCatching {
      val command = Advapi32Util.registryGetStringValue(
        WinReg.HKEY_CLASSES_ROOT,
        "tg\\shell\\open\\command",
        "",
      )
      val registration = splitWindowsCommandLine(command) ?: return@runCatching null
      val executable = registration.firstOrNull()?.let(::File)
        ?.takeIf { it.isFile && it.name.equals("Telegram.exe", ignoreCase = true) }
        ?: return@runCatching null
      val version = VersionUtil.getFileVersionInfo(executable.absolutePath)
      telegramDesktopFileCommand(
        registration = registration,
        files = step.files,
        major = version.fileVersionMajor,
        minor = version.fileVersionMinor,
      )
    }.getOrNull() ?: return@runInterruptible TelegramMediaResult.NOT_OPENED

    // The caption path is tried only for text of at most 32768 chars with no NUL; otherwise the
    // files open without a caption.
    if (step.text.length <= 32768 && '\u0000' !in step.text) {
      val captionResult = runCatching { WindowsMessageShare().extractHelper() }
        .getOrNull()
        ?.let { telegramCaptionProcess(it, launch, step.text) }
        ?: TelegramMediaResult.NOT_OPENED
      // A helper that cannot be found or started also ends here as NOT_OPENED and falls through to
      // the direct launch.
      if (captionResult != TelegramMediaResult.NOT_OPENED) return@runInterruptible captionResult
    }

    // FILES_OPENED only means Telegram started; its output is discarded and its stdin closed at
    // once.
    runCatching {
      ProcessBuilder(launch)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
        .outputStream
        .close()
      TelegramMediaResult.FILES_OPENED
    }.getOrDefault(TelegramMediaResult.NOT_OPENED)
  }

/**
 * A UTF-8 payload over 1048576 bytes makes require throw IllegalArgumentException.
 */
internal fun telegramCaptionPayload(command: List<String>, text: String): ByteArray =
  JSONObject()
    .put("mode", "telegramCaption")
    .put("command", JSONArray(command))
    .put("text", text)
    .toString()
    .toByteArray(Charsets.UTF_8)
    .also { require(it.size <= 1048576) }

private fun telegramCaptionProcess(helper: File, command: List<String>, text: String): TelegramMediaResult {
  val payload = telegramCaptionPayload(command, text)
  val process = runCatching {
    ProcessBuilder(helper.absolutePath)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
  }.getOrNull() ?: return TelegramMediaResult.NOT_OPENED
  // The helper replies with newline-separated lowercase status words.
  val reader = FutureTask<TelegramMediaResult> {
    val reply = TelegramCaptionReply()
    val line = StringBuilder()
    var bytes = 0
    process.inputStream.use { input ->
      while (true) {
        val value = input.read()
        if (value < 0) break
        // At most 512 bytes are read; the 513th makes check throw, which reaches reader.get and
        // ends as FILES_OPENED.
        check(bytes++ < 512)
        when (value) {
          '\n'.code -> {
            reply.accept(line.toString())
            line.setLength(0)
          }
          else -> {
            // Any byte other than a to z or newline, such as a carriage return or uppercase
            // letter, fails the read the same way.
            check(value in 'a'.code..'z'.code)
            line.append(value.toChar())
          }
        }
      }
    }
    // The reply must end with a newline; if it settles no result, the files count as opened.
    check(line.isEmpty())
    reply.result ?: TelegramMediaResult.FILES_OPENED
  }
  // Reading concurrently drains the helper's stdout while the payload is written and the process
  // is awaited.
  Thread.ofVirtual().name("drabenor-telegram-caption").start(reader)
  return try {
    process.outputStream.use { it.write(payload) }
    // The helper gets 135 seconds to exit, then the reader 5 more; a helper timeout counts as
    // FILES_OPENED.
    if (process.waitFor(135, TimeUnit.SECONDS)) {
      reader.get(5, TimeUnit.SECONDS)
    } else {
      TelegramMediaResult.FILES_OPENED
    }
  } catch (error: InterruptedException) {
    // Interruption is rethrown so runInterruptible turns it into cancellation.
    throw error
  } catch (_: Exception) {
    TelegramMediaResult.FILES_OPENED
  } finally {
    // Kills a helper still running, closes its stdout so a blocked read returns, and cancels the
    // reader.
    if (process.isAlive) process.destroyForcibly()
    runCatching { process.inputStream.close() }
    reader.cancel(true)
  }
}

/**
 * A blank command or a failed shell parse gives null.
 */
internal fun splitWindowsCommandLine(command: String): List<String>? {
  if (command.isBlank()) return null
  val arguments = IntByReference()
  val argv = Shell32.INSTANCE.CommandLineToArgvW(
    WString(command),
    arguments,
  ) ?: return null
  return try {
    argv.getWideStringArray(0, arguments.value).toList()
  } finally {
    // The shell allocates the argument array, so it is freed here even if copying fails.
    Kernel32.INSTANCE.LocalFree(argv)
  }
}

internal fun telegramDesktopFileCommand(
  registration: List<String>,
  files: List<File>,
  major: Int,
  minor: Int,
): List<String>? {
  // Version gate: 7.2 is refused, 7.3 and 8.0 pass; every file must exist as a regular file.
  if (major < 7 || major == 7 && minor < 3 || files.isEmpty() || files.any { !it.isFile }) return null
  val executable = registration.firstOrNull()?.let(::File) ?: return null
  if (!executable.isFile || !executable.name.equals("Telegram.exe", ignoreCase = true)) return null
  // The last argument must be %1 or %L in either case; the file URIs take its place.
  if (registration.lastOrNull()?.lowercase() !in listOf("%1", "%l")) return null
  val launchPrefix = registration.dropLast(1)
  // Accepted prefixes are [exe, --] and [exe, -workdir, non-blank dir, --], so URIs always follow
  // --.
  val shape = launchPrefix.size == 2 && launchPrefix[1] == "--" ||
    launchPrefix.size == 4 && launchPrefix[1] == "-workdir" &&
    launchPrefix[2].isNotBlank() && launchPrefix[3] == "--"
  if (!shape) return null
  val uris = files.map { it.absoluteFile.toURI().toASCIIString() }
  if (uris.any { it.length > 8192 }) return null
  val command = launchPrefix + uris
  // Counts two bytes per char plus 3 per argument: arguments of 10 and 20 chars give 23 + 43 = 66;
  // 32760 or more gives null.
  val createProcessLength = command.fold(0L) { length, value ->
    length + value.length * 2L + 3
  }
  return command.takeIf { createProcessLength < 32760L }
}
