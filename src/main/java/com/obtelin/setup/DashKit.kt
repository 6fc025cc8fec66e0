/*
 * Provides pure unit conversions and axis scaling for dashboard charts, where null, blank or
 * non-numeric input counts as zero.
 */
package com.obtelin.setup

/** Outils purs du dashboard : conversions d'unités et mise à l'échelle propre. */
object DashKit {

    /** bits/s → Mb/s. */
    fun mbps(bits: String?): Float = ((bits?.trim()?.toDoubleOrNull() ?: 0.0) / 1_000_000.0).toFloat()

    /** octets → Mo. */
    fun mb(bytes: String?): Long = (bytes?.trim()?.toLongOrNull() ?: 0L) / 1_048_576L

    /** Échantillon [v] dans le buffer de tendance (bornée à [n] derniers points). */
    fun <T> push(list: List<T>, v: T, n: Int = 90): List<T> = (list + v).takeLast(n)

    /** Échelle « propre » ((1,2,5,10,…)×k) juste au-dessus de la valeur la plus haute, ≥ [floor]. */
    fun niceMax(values: List<Float>, floor: Float): Float {
        val m = (values.maxOrNull() ?: 0f).coerceAtLeast(floor)
        val nice = listOf(1f, 2f, 5f, 10f, 20f, 25f, 50f, 100f, 200f, 250f, 500f, 1000f, 2000f, 5000f, 10000f)
        // The chosen step must leave 15% headroom: for m = 3.5 the step must reach 4.025, so 5 is
        // picked, and past 10000/1.15 the result is m × 1.2.
        return nice.firstOrNull { it >= m * 1.15f } ?: (m * 1.2f)
    }
}
