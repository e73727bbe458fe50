/*
 * Maps the seller type codes that PalSellerProfile checks to display labels, keeping insertion
 * order, and holds fixed notices shown to sellers and market users.
 */
@file:JvmName("PalSellerProfileKt")

package drabenor.windows.model

val PAL_SELLER_TYPES = linkedMapOf(
    "individual_entrepreneur" to "Индивидуальный предприниматель",
    "legal_entity" to "Организация",
    "self_employed" to "Самозанятый"
)

const val PAL_SELLER_PUBLIC_NOTICE =
    "Эти сведения будут видны покупателям. Укажите реквизиты продавца и контакты для обращений. " +
        "Сохранение сведений не означает прохождение проверки."

const val PAL_MARKET_PRIVATE_NOTICE =
    "Барахолка — только для частных объявлений. До 5 позиций от одного пользователя."
