package drabenor.windows.data

/** Exception carrying a human-readable message. */
class DeviceQrReadException(message: String) : Exception(message)
