package drabenor.windows.swing

import javax.swing.JComponent

// The plain call form of useAppearanceButtonRole, which callers use beside the extension; in its
// own file because both forms in one file clash on the JVM.

/** The same as [useAppearanceButtonRole] on [component], for callers that pass the component. */
internal fun useAppearanceButtonRole(component: JComponent, role: AppearanceButtonRole) =
    component.useAppearanceButtonRole(role)
