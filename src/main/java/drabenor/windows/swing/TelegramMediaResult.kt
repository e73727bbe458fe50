/*
 * Outcomes a Telegram Desktop media share reports back to its caller.
 */
package drabenor.windows.swing

internal enum class TelegramMediaResult {
  NOT_OPENED,
  FILES_OPENED,
  CAPTION_READY,
  PREVIEW_BUSY,
  CAPTION_OCCUPIED,
  CANCELLED,
  CAPTION_INCOMPLETE,
}
