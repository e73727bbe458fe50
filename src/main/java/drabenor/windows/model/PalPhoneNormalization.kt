package drabenor.windows.model

fun normalizePhone(value: String): String? {
    val international = value.trim().startsWith('+') || value.trim().startsWith("00")
    var digits = value.filter { it.isDigit() }
    // Strips 00 only when more than two digits follow.
    if (digits.startsWith("00") && digits.length > 4) digits = digits.drop(2)
    // Without an international prefix, local numbers are read as Russian ones (country code 7).
    if (!international) {
        if (digits.length == 11 && digits.startsWith('8')) digits = "7" + digits.drop(1)
        if (digits.length == 10) digits = "7$digits"
    }
    // Lengths outside 8 to 15 digits give null; "8 912 345-67-89" gives "+79123456789".
    return digits.takeIf { it.length in 8..15 }?.let { "+$it" }
}
