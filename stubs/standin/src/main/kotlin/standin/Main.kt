// Stand-in (not part of the product): replacement for the program's native secure transport and
// its messenger server, so the app can run against a local world on Linux. Entry point.
package standin

import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val mode = args.firstOrNull()
    val rest = args.drop(1)
    when (mode) {
        "transport" -> TransportMode(StateDir.resolve(), option(rest, "--parent-pid")?.toLongOrNull()).run()
        "serve" -> StandInServer(StateDir.resolve(), exitWhenIdle = "--exit-when-idle" in rest).run()
        "prepare" -> StandInServer(StateDir.resolve(), exitWhenIdle = false).prepare().let { println(StateDir.resolve().root) }
        else -> {
            System.err.println("usage: standin.jar transport --parent-pid PID | serve [--exit-when-idle] | prepare")
            exitProcess(2)
        }
    }
}

private fun option(args: List<String>, name: String): String? =
    args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
