/*
 * Relaunches the application as a separate javaw process running SupportMain, with a private data
 * root under the user's local app data and the child's app-data variables moved beneath it. Any
 * exception during setup ends in an error dialog rather than a stack trace.
 */
package drabenor.windows.support

import java.io.File

import javax.swing.JOptionPane

object SupportBootstrap {
    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // A blank LOCALAPPDATA counts as missing, and error throws IllegalStateException,
            // which the catch below turns into the dialog.
            val local = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)
                ?: error("Каталог данных Windows недоступен")
            val root = File(local, "DrabeNorTechSupport").absoluteFile
            root.mkdirs()
            val javaw = File(System.getProperty("java.home"), "bin/javaw.exe")
            // A missing javaw.exe fails here with IllegalArgumentException and takes the same
            // dialog path.
            require(javaw.isFile)
            val command = listOf(
                javaw.absolutePath,
                "-Dfile.encoding=UTF-8",
                "-Djna.encoding=UTF-8",
                "-Dsun.java2d.d3d=false",
                "-Xms32m",
                "-Xmx768m",
                "-XX:+UseSerialGC",
                "-Djava.util.prefs.PreferencesFactory=drabenor.windows.support.SupportPreferencesFactory",
                "-cp",
                System.getProperty("java.class.path"),
                "drabenor.windows.support.SupportMain",
            )
            ProcessBuilder(command).apply {
                environment()["DRABENOR_SUPPORT_HOME"] = root.absolutePath
                // The child gets LOCALAPPDATA and APPDATA moved under root, so its per-user files
                // stay inside DrabeNorTechSupport.
                environment()["LOCALAPPDATA"] = File(root, "local").absolutePath
                environment()["APPDATA"] = File(root, "roaming").absolutePath
                // The child's output is discarded, so the parent never reads its pipes and returns
                // right after start without waiting.
                redirectOutput(ProcessBuilder.Redirect.DISCARD)
                redirectError(ProcessBuilder.Redirect.DISCARD)
            }.start()
        } catch (e: Exception) {
            JOptionPane.showMessageDialog(
                null,
                "Не удалось запустить ТехПоддержку. Проверьте доступ к локальному хранилищу.",
                "ТехПоддержка",
                JOptionPane.ERROR_MESSAGE,
            )
        }
    }
}
