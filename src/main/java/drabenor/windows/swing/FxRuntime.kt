package drabenor.windows.swing

import javafx.embed.swing.JFXPanel

fun createPalFxPanel(): JFXPanel {
    // Runs before the JFXPanel is constructed, so the order is in place when JavaFX starts
    // rendering.
    if (System.getProperty("os.name").contains("Windows", ignoreCase = true)) {
        synchronized(System.getProperties()) {
            val configuredOrder = System.getProperty("prism.order")
            if (configuredOrder.isNullOrBlank()) {
                // Use the software pipeline unless a rendering order is already configured.
                System.setProperty("prism.order", "sw")
            }
        }
    }
    return JFXPanel()
}
