package drabenor.windows.state

fun validRegistrationHandle(value: String): Boolean {
    val handle = value.trim().removePrefix("@")
    return Regex("[A-Za-z0-9_.-]{3,32}").matches(handle)
}
