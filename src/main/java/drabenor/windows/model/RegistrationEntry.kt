/*
 * Registration options, each taking its id and title from its phone provider.
 */
package drabenor.windows.model

enum class RegistrationEntry(
 val phoneProvider: RegistrationPhoneProvider,
) {
 VK(RegistrationPhoneProvider.VK),
 MAX(RegistrationPhoneProvider.MAX),
 MTS(RegistrationPhoneProvider.MTS),
 ;
 val id: String get() = phoneProvider.id
 val title: String get() = phoneProvider.title
 /**
  * Russian text meaning "confirm the number via" followed by the title.
  */
 val accessibilityLabel: String get() = "Подтвердить номер через $title"
}
