/*
 * Defines a fixed, ordered scale of reactions and looks them up by key. Each entry carries an
 * emoji, a Russian label, a whole number from -10 to 10 and a key string of the form
 * "reaction-NN".
 */
package drabenor.windows.swing

object PalSquadReactions {
    /**
     * Entries are listed in ascending order of their number, one per step, so there are 21 of
     * them. The list index equals the number plus 10: "😐" with -1 sits at index 9.
     */
    val all: List<PalSquadReaction> = listOf(
        PalSquadReaction("😡", "Бесит", -10, "reaction-00"),
        PalSquadReaction("❌", "Фу", -9, "reaction-01"),
        PalSquadReaction("🤡", "Кринж", -8, "reaction-02"),
        PalSquadReaction("😢", "Разочаровал", -7, "reaction-03"),
        PalSquadReaction("👎", "Мимо", -6, "reaction-04"),
        PalSquadReaction("🙄", "Не зашло", -5, "reaction-05"),
        PalSquadReaction("🤨", "Слабо", -4, "reaction-06"),
        PalSquadReaction("😴", "Скучновато", -3, "reaction-07"),
        PalSquadReaction("🤔", "Не моё", -2, "reaction-08"),
        PalSquadReaction("😐", "Так себе", -1, "reaction-09"),
        PalSquadReaction("👀", "Ровно", 0, "reaction-10"),
        PalSquadReaction("👌", "Норм", 1, "reaction-11"),
        PalSquadReaction("👍", "Неплохо", 2, "reaction-12"),
        PalSquadReaction("😊", "Зашло", 3, "reaction-13"),
        PalSquadReaction("😎", "Кайф", 4, "reaction-14"),
        PalSquadReaction("🔥", "Вайб", 5, "reaction-15"),
        PalSquadReaction("😂", "Угар", 6, "reaction-16"),
        PalSquadReaction("\u2764\ufe0f", "В сердечко", 7, "reaction-17"),
        PalSquadReaction("🤯", "Мощно", 8, "reaction-18"),
        PalSquadReaction("💯", "Разнос", 9, "reaction-19"),
        PalSquadReaction("⭐", "Легендарно", 10, "reaction-20")
    )

    /**
     * A linear scan that returns the first entry whose key equals the argument. When nothing
     * matches, including for a null argument, the result is null, so callers must handle that
     * case.
     */
    fun find(key: String?): PalSquadReaction? = all.firstOrNull { it.key == key }
}
