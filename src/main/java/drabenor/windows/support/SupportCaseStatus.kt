/*
 * Lists case statuses, each rendered as its Russian display title through toString.
 */
package drabenor.windows.support

enum class SupportCaseStatus(val title: String) {
    NEW("Новое"),
    ACTIVE("В работе"),
    WAITING("Ждём абонента"),
    OWNER("Нужно решение"),
    RESOLVED("Решено"),
    ;

    override fun toString(): String = title
}
