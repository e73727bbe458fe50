/*
 * Raised by SessionVault when stored sign-in data cannot be decrypted or parsed.
 */
package drabenor.windows.data

class SessionVaultReadException :
    IllegalStateException("Не удалось открыть сохранённый вход. Повторяем подключение…")
