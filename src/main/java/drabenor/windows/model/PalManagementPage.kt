/*
 * Lists the pages of a management screen. Each page pairs a Russian display title with an optional
 * member-section key, which only MEMBERS, ADMINS, BLOCKED and REQUESTS set; every other page
 * leaves it null.
 */
package drabenor.windows.model

enum class PalManagementPage(val title: String, val memberSection: String? = null) {
    EDIT("Изменить"),
    ACCESS("Тип"),
    MEMBERS("Участники", "members"),
    ADMINS("Администраторы", "admins"),
    BLOCKED("Удалённые пользователи", "blocked"),
    REQUESTS("Заявки на вступление", "requests"),
    RIGHTS("Права администратора"),
    ADD_MEMBERS("Добавить участников"),
    DISCUSSION("Обсуждение"),
    AUTO_DELETE("Автоудаление сообщений"),
    TOPICS("Темы"),
    PERMISSIONS("Разрешения"),
    MEMBER_RESTRICTIONS("Права участника"),
    INVITES("Приглашения"),
    ACTIONS("Недавние действия"),
    REACTIONS("Реакции")
}
