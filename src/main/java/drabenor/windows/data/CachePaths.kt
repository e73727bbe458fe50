package drabenor.windows.data

import java.io.File

/** Returns the persistent media cache root; never falls back to an OS temporary directory. */
internal fun persistentMediaCacheRoot(
  localAppData: String? = System.getenv("LOCALAPPDATA"),
  userHome: String = System.getProperty("user.home"),
): File {
  // Unset or blank LOCALAPPDATA falls back to userHome/AppData/Local.
  val local = localAppData?.takeIf { it.isNotBlank() }?.let(::File) ?: File(userHome, "AppData/Local")
  // Its parent, DrabeNor/cache, also holds clipboard-drafts.
  return local.resolve("DrabeNor/cache/media-v2")
}

/** Keeps clipboard drafts beside the media cache rather than inside it. */
internal fun clipboardDraftCacheRoot(
  localAppData: String? = System.getenv("LOCALAPPDATA"),
  userHome: String = System.getProperty("user.home"),
): File = persistentMediaCacheRoot(localAppData, userHome).parentFile.resolve("clipboard-drafts")
