/*
 * Keeps fixed Russian-language legal texts as compile-time string constants: owner and
 * registration details, links to the tariff offer and licenses, and notices about account deletion
 * and data export.
 */
package drabenor.windows.model

/**
 * Every member is a const val, so Kotlin inlines the text into each caller at compile time, and
 * changing a value means recompiling the code that uses it.
 */
object PalLegalInfo {
    const val OWNER = "ИП Петров Иван Андреевич"
    const val REQUISITES = "ИНН 000000000000 · ОГРНИП 000000000000000"
    const val COPYRIGHT = "© 2026 ИП Петров Иван Андреевич. Все права защищены."
    const val ORI_REGISTRATION =
        "Реестр организаторов распространения информации Роскомнадзора: № 592-РР от 01.10.2026."
    const val OFFER_URL = "https://messenger.example/legal/tariff-offer/"
    const val LICENSES_URL = "https://messenger.example/legal/licenses/"
    const val DETAILS_UPDATED = "Реквизиты и ссылки уточнены 1 октября 2026 года."

    /**
     * Long texts are joined with + from literals only, which keeps them valid compile-time
     * constants. Each piece but the last ends with a space so words do not run together.
     */
    const val DELETION_NOTICE =
        "Сразу прекратятся вход и обычный доступ к профилю, контактам, сеансам, устройствам и " +
            "личным материалам. Отправленные другим людям сообщения обезличиваются. Содержание " +
            "сообщений и файлов хранится не дольше шести календарных месяцев от последнего " +
            "подтверждённого события приёма, передачи, доставки или обработки — удаление не " +
            "запускает новый шестимесячный срок."
    const val DELETION_RETENTION =
        "Минимальные сведения о фактах коммуникаций и удаления аккаунта хранятся три календарных " +
            "года. Остаточные копии удалённых данных могут сохраняться в резервных копиях не более " +
            "семи дней. Финансовые, договорные и модерационные документы имеют самостоятельные " +
            "законные сроки."
    /**
     * The password and daily-limit rules are only wording here, and this object checks neither.
     */
    const val EXPORT_NOTICE =
        "В JSON-файл входят профиль, устройства, чаты, сообщения, истории, жалобы и защищённые " +
            "ссылки на ваши файлы. В истории общения могут быть сведения других участников. " +
            "Не передавайте их без законного основания. Для выгрузки нужен пароль. Запрос доступен " +
            "не более трёх раз в сутки. Готовый файл не зашифрован — храните его в защищённом месте."
}
