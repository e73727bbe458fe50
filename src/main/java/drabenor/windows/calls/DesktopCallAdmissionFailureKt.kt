/*
 * Picks the status text for a call's protection state. It is empty when ready; on failure it is
 * the label whose code matches failureCode, or else a generic recovery message.
 */
@file:JvmName("DesktopCallAdmissionFailureKt")

package drabenor.windows.calls

fun desktopCallSafetyLabel(state: DesktopCallSafetyState, failureCode: String?): String =
    when (state) {
        DesktopCallSafetyState.PREPARING -> "Запуск защиты разговора…"
        DesktopCallSafetyState.READY -> ""
        DesktopCallSafetyState.LIMITED -> "Защита разговора ограничена"
        DesktopCallSafetyState.FAILED -> DesktopCallAdmissionFailure.entries
            .firstOrNull { it.code == failureCode }
            ?.label
            ?: "Защита разговора требует восстановления"
    }
