/*
 * Turns a mask choice and a list of face landmarks into placement data. palMaskArtwork maps each
 * PalVideoMask to a PalMaskArtwork carrying its name, width, height and anchorY, and, for the
 * transformer masks, intensity and glitch values; NONE maps to null. palFacePose scales normalized
 * landmark coordinates by the frame size so that distances and angles are measured in pixels. It
 * then returns a PalFacePose whose width is divided back by the frame width, or null when the
 * input cannot give a usable pose.
 */
package drabenor.windows.model

import kotlin.ranges.coerceIn

/**
 * The when is used as an expression over an enum, so it must stay exhaustive and every new
 * PalVideoMask value needs a branch here; each branch passes the enum constant's name as the first
 * argument.
 */
internal fun palMaskArtwork(mask: PalVideoMask): PalMaskArtwork? = when (mask) {
    // CAT sets no anchorY and takes the constructor default.
    PalVideoMask.CAT -> PalMaskArtwork(
        "CAT",
        width = 1.50f,
        height = 1.65f,
    )

    PalVideoMask.LION -> PalMaskArtwork(
        "LION",
        width = 1.80f,
        height = 1.85f,
        anchorY = 0.670f,
    )

    PalVideoMask.FOX -> PalMaskArtwork(
        "FOX",
        width = 1.50f,
        height = 1.65f,
        anchorY = 0.790f,
    )

    PalVideoMask.PANDA -> PalMaskArtwork(
        "PANDA",
        width = 1.50f,
        height = 1.65f,
        anchorY = 0.730f,
    )

    PalVideoMask.BUNNY -> PalMaskArtwork(
        "BUNNY",
        width = 1.50f,
        height = 1.90f,
        anchorY = 0.760f,
    )

    PalVideoMask.PUPPY -> PalMaskArtwork(
        "PUPPY",
        width = 1.50f,
        height = 1.65f,
        anchorY = 0.710f,
    )

    PalVideoMask.TIGER -> PalMaskArtwork(
        "TIGER",
        width = 1.50f,
        height = 1.65f,
        anchorY = 0.700f,
    )

    PalVideoMask.BEAR -> PalMaskArtwork(
        "BEAR",
        width = 1.50f,
        height = 1.65f,
        anchorY = 0.730f,
    )

    PalVideoMask.UNICORN -> PalMaskArtwork(
        "UNICORN",
        width = 1.50f,
        height = 1.95f,
        anchorY = 0.700f,
    )

    PalVideoMask.ROBOT -> PalMaskArtwork(
        "ROBOT",
        width = 1.60f,
        height = 1.90f,
        anchorY = 0.660f,
    )

    // Сказочные маски
    PalVideoMask.BOGATYR -> PalMaskArtwork(
        "BOGATYR",
        width = 1.50f,
        height = 1.95f,
        anchorY = 0.720f,
    )

    PalVideoMask.KOSHCHEI -> PalMaskArtwork(
        "KOSHCHEI",
        width = 1.55f,
        height = 2.00f,
        anchorY = 0.680f,
    )

    PalVideoMask.BABA_YAGA -> PalMaskArtwork(
        "BABA_YAGA",
        width = 1.60f,
        height = 1.95f,
        anchorY = 0.700f,
    )

    PalVideoMask.VASILISA -> PalMaskArtwork(
        "VASILISA",
        width = 1.60f,
        height = 2.00f,
        anchorY = 0.700f,
    )

    PalVideoMask.LESHY -> PalMaskArtwork(
        "LESHY",
        width = 1.60f,
        height = 2.00f,
        anchorY = 0.700f,
    )

    PalVideoMask.DOMOVOY -> PalMaskArtwork(
        "DOMOVOY",
        width = 1.50f,
        height = 1.80f,
        anchorY = 0.660f,
    )

    PalVideoMask.FROG_PRINCESS -> PalMaskArtwork(
        "FROG_PRINCESS",
        width = 1.60f,
        height = 1.90f,
        anchorY = 0.750f,
    )

    PalVideoMask.FIREBIRD -> PalMaskArtwork(
        "FIREBIRD",
        width = 1.80f,
        height = 2.10f,
        anchorY = 0.720f,
    )

    PalVideoMask.GORYNYCH -> PalMaskArtwork(
        "GORYNYCH",
        width = 1.70f,
        height = 2.00f,
        anchorY = 0.700f,
    )

    PalVideoMask.SNEGUROCHKA -> PalMaskArtwork(
        "SNEGUROCHKA",
        width = 1.60f,
        height = 2.00f,
        anchorY = 0.700f,
    )

    // Трансформеры
    PalVideoMask.MECHA_STEEL -> PalMaskArtwork(
        "MECHA_STEEL",
        width = 1.60f,
        height = 1.95f,
        anchorY = 0.630f,
        maskIntensity = 0.75f,
        mechaGlitch = 0.045f,
    )

    // The three transformer branches are the only ones that set maskIntensity and mechaGlitch;
    // they differ from each other only in anchorY, 0.630 for MECHA_STEEL against 0.660 here and
    // for MECHA_SPACE.
    PalVideoMask.MECHA_RACER -> PalMaskArtwork(
        "MECHA_RACER",
        width = 1.60f,
        height = 1.95f,
        anchorY = 0.660f,
        maskIntensity = 0.75f,
        mechaGlitch = 0.045f,
    )

    PalVideoMask.MECHA_SPACE -> PalMaskArtwork(
        "MECHA_SPACE",
        width = 1.60f,
        height = 1.95f,
        anchorY = 0.660f,
        maskIntensity = 0.75f,
        mechaGlitch = 0.045f,
    )

    // GLASSES and CROWN are the only square entries, with width equal to height; every other mask
    // is taller than it is wide.
    PalVideoMask.GLASSES -> PalMaskArtwork(
        "GLASSES",
        width = 1.18f,
        height = 1.18f,
        anchorY = 0.760f,
    )

    // CROWN is the only mask with anchorY above 1.0.
    PalVideoMask.CROWN -> PalMaskArtwork(
        "CROWN",
        width = 1.25f,
        height = 1.25f,
        anchorY = 1.050f,
    )

    // NONE is the only value mapped to null, so a null result means the mask has no artwork.
    PalVideoMask.NONE -> null
}

/**
 * Выводит позу лица из нормализованных ориентиров.
 * [points] — список пар (x, y) в [0..1] относительно кадра, не короче
 * 455 точек. Возвращает null, если ориентиров недостаточно, размеры кадра
 * не положительны, масштаб лица не конечен или меньше 12 пикселей, либо
 * координаты или поворот позы не конечны.
 */
internal fun palFacePose(
    points: List<Pair<Float, Float>>,
    width: Int,
    height: Int,
    smile: Float = 0f,
    blink: Float = 0f,
): PalFacePose? {
    // The highest landmark index read below is 454, so a size of at least 455 covers every lookup.
    if (points.size < 455 || width <= 0 || height <= 0) return null
    // Deltas are multiplied by the frame width and height before hypot, so the distance is in
    // pixels even on a non-square frame; for example, a 0.1 x-delta at width 640 gives 64 px.
    fun dist(a: Int, b: Int): Float = kotlin.math.hypot(
        ((points[a].first - points[b].first) * width).toDouble(),
        ((points[a].second - points[b].second) * height).toDouble(),
    ).toFloat()
    // For example, landmarks 234 and 454 lying 0.25 apart horizontally at width 640 give a scale
    // of 160 px, so the pose width becomes 160 / 640 = 0.25.
    val scale = dist(234, 454)
    // A NaN scale makes scale < 12f false, so the isFinite check is what rejects it.
    if (!scale.isFinite() || scale < 12f) return null
    // roll: наклон линии между точками 33 и 263, в градусах.
    val rightEye = points[33]
    val leftEye = points[263]
    // atan2 takes the pixel dy and dx between the two eye landmarks; eyes level at the same y give
    // 0°, and dx = dy = 100 px gives 45°.
    val roll = kotlin.math.atan2(
        ((leftEye.second - rightEye.second) * height).toDouble(),
        ((leftEye.first - rightEye.first) * width).toDouble(),
    ).toFloat() * 180f / kotlin.math.PI.toFloat()
    // Значение выражения лица: нечисловое даёт 0, остальное зажимается в [0..1].
    fun expression(f: Float) = if (f.isFinite()) f.coerceIn(0f, 1f) else 0f
    // Центр позиции — точка 1 в нормализованных координатах кадра.
    val pose = PalFacePose(
        x = points[1].first,
        y = points[1].second,
        width = scale / width,
        rotation = roll,
        mouth = expression(dist(13, 14) / maxOf(1f, dist(61, 291)) / 0.65f),
        smile = expression(smile),
        blink = expression(blink),
    )
    // Width is finite because scale passed its check and width is positive, and mouth, smile and
    // blink pass through expression; so only x, y and rotation still need checking. For example, a
    // lip gap of 13 px over a mouth width of 100 px gives 0.13 / 0.65 = 0.2, and maxOf(1f, …)
    // keeps the divisor at least 1.
    return if (pose.x.isFinite() && pose.y.isFinite() && pose.rotation.isFinite()) pose else null
}
