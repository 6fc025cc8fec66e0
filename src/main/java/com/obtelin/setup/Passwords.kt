/*
 * Builds random passwords from four character sets and reads the Caps Lock state through AWT; both
 * are independent calls that share one SecureRandom.
 */
package com.obtelin.setup

import java.awt.Toolkit
import java.security.SecureRandom

// Génère des mots de passe forts (SecureRandom, jeu de caractères sans
// ambigüités I/l/O/o/0/1) et lit l'état du verrouillage majuscules.
object Passwords {
    private const val LOWER = "abcdefghijkmnpqrstuvwxyz"
    private const val UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    private const val DIGITS = "23456789"
    private const val SYMBOLS = "@#%+=?!"
    private val rnd = SecureRandom()

    fun generate(length: Int = 12): String {
        // Four characters are always taken one per set, so the random tail is length minus four;
        // length 12 gives 4 fixed plus 8 drawn.
        require(length >= 8)
        val sets = listOf(LOWER, UPPER, DIGITS, SYMBOLS)
        val all = sets.joinToString("")
        // 1 caractère de chaque jeu garanti, le reste aléatoire, puis mélange.
        val chars = sets.map { it[rnd.nextInt(it.length)] }.toMutableList()
        repeat(length - sets.size) { chars += all[rnd.nextInt(all.length)] }
        // Without the shuffle, the guaranteed characters would always sit first, in set order.
        chars.shuffle(rnd)
        return chars.joinToString("")
    }

    // true si Verr Maj est allumé, false si l'état ne peut pas être lu.
    fun capsLockOn(): Boolean = runCatching {
        Toolkit.getDefaultToolkit().getLockingKeyState(java.awt.event.KeyEvent.VK_CAPS_LOCK)
    }.getOrDefault(false)
}
