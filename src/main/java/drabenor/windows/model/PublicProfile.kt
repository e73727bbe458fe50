/*
 * Returns the value only if it is a plus sign followed by 8 to 15 digits with a non-zero first
 * digit. Otherwise it returns null.
 */
package drabenor.windows.model

fun publicProfilePhone(value: String?): String? = value?.takeIf { it.matches(Regex("\\+[1-9][0-9]{7,14}")) }
