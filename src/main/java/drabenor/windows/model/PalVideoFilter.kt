/*
 * Defines the named colour filters, each pairing a display title with twelve coefficients written
 * as three rows of four; PalVideoStyle.changesPixels treats ORIGINAL as leaving pixels unchanged.
 */
package drabenor.windows.model

enum class PalVideoFilter(
    val title: String,
    val coefficients: FloatArray,
) {
    /**
     * Ones in the first three diagonal positions and zeros elsewhere, consistent with ORIGINAL
     * counting as no pixel change.
     */
    ORIGINAL("Оригинал", floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
    )),
    CLEAR("Свет", floatArrayOf(
        1.04f, 0f, 0f, 0.025f,
        0f, 1.04f, 0f, 0.025f,
        0f, 0f, 1.04f, 0.025f,
    )),
    WARM("Закат", floatArrayOf(
        1.08f, 0f, 0f, 0.020f,
        0f, 1.02f, 0f, 0.005f,
        0f, 0f, 0.91f, 0f,
    )),
    COOL("Лёд", floatArrayOf(
        0.94f, 0f, 0f, 0f,
        0f, 1.02f, 0f, 0.015f,
        0f, 0f, 1.08f, 0.020f,
    )),
    CINEMA("Кино", floatArrayOf(
        1.12f, -0.030f, -0.020f, -0.025f,
        -0.015f, 1.08f, -0.015f, -0.010f,
        -0.020f, 0.020f, 1.06f, 0.015f,
    )),
    /**
     * The three rows are identical and hold the BT.601 luma weights, which sum to exactly 1.0.
     */
    MONO("Моно", floatArrayOf(
        0.299f, 0.587f, 0.114f, 0f,
        0.299f, 0.587f, 0.114f, 0f,
        0.299f, 0.587f, 0.114f, 0f,
    )),
    FILM("Плёнка", floatArrayOf(
        0.92f, 0.060f, 0.020f, 0.035f,
        0.020f, 0.91f, 0.020f, 0.025f,
        0.020f, 0.050f, 0.82f, 0.035f,
    )),
}
