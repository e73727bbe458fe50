package drabenor.windows.model

/**
 * Визуальные маски PAL-видео. Сказочные маски и трансформеры
 * определяются по диапазонам ordinal, поэтому порядок значений важен.
 */
enum class PalVideoMask(
    val title: String,
    val symbol: String,
) {
    /**
     * Symbols repeat (CROWN and VASILISA, ROBOT and MECHA_STEEL), so a symbol cannot identify a
     * mask.
     */
    NONE("Без маски", "○"),
    CAT("Котёнок", "🐱"),
    LION("Львёнок", "🦁"),
    FOX("Лисёнок", "🦊"),
    PANDA("Панда", "🐼"),
    BUNNY("Зайчик", "🐰"),
    PUPPY("Щенок", "🐶"),
    TIGER("Тигрёнок", "🐯"),
    BEAR("Мишка", "🐻"),
    UNICORN("Единорог", "🦄"),
    ROBOT("Робот", "🤖"),
    GLASSES("Неоновые очки", "🕶️"),
    CROWN("Корона", "👑"),
    /**
     * Any entry inserted between BOGATYR and SNEGUROCHKA becomes fairytale.
     */
    BOGATYR("Богатырь", "⚔️"),
    KOSHCHEI("Кощей", "💀"),
    BABA_YAGA("Баба-яга", "🧹"),
    VASILISA("Василиса", "👑"),
    LESHY("Леший", "🌿"),
    DOMOVOY("Домовой", "🏡"),
    FROG_PRINCESS("Царевна-лягушка", "🐸"),
    FIREBIRD("Жар-птица", "🪶"),
    GORYNYCH("Змей Горыныч", "🐲"),
    SNEGUROCHKA("Снегурочка", "❄️"),
    /**
     * These three must stay contiguous, because transformer is an ordinal range check.
     */
    MECHA_STEEL("Стальной", "🤖"),
    MECHA_RACER("Гоночный", "🏎️"),
    MECHA_SPACE("Космический", "🛸"),
    ;

    /** Сказочная маска (от BOGATYR до SNEGUROCHKA включительно). */
    val fairytale: Boolean
        get() = ordinal in BOGATYR.ordinal..SNEGUROCHKA.ordinal

    /** Маска-трансформер (от MECHA_STEEL до MECHA_SPACE включительно). */
    val transformer: Boolean
        get() = ordinal in MECHA_STEEL.ordinal..MECHA_SPACE.ordinal
}
