/*
 * Parses JSON by recursive descent over one shared cursor: value() inspects the next character and
 * dispatches to obj, arr, str or num, each advancing pos past what it read.
 */
package com.obtelin.setup

/** Petit lecteur JSON (cartes → Map, tableaux → List, scalaires). */
object MiniJson {

    fun parse(s: String): Any? = JsonCursor(s).run { value().also { skipWhitespace() } }

    private class JsonCursor(val text: String) {
        /**
         * Next unread index, shared by all parse methods.
         */
        var pos = 0
        fun skipWhitespace() { while (pos < text.length && text[pos].isWhitespace()) pos++ }
        fun value(): Any? {
            skipWhitespace()
            return when (text.getOrNull(pos)) {
                '{' -> obj(); '[' -> arr(); '"' -> str()
                't' -> { pos += 4; true }; 'f' -> { pos += 5; false }; 'n' -> { pos += 4; null }
                // End of text, so empty or blank input parses to null.
                null -> null
                else -> if (text[pos] == '-' || text[pos].isDigit()) num() else error("JSON invalide à $pos")
            }
        }
        fun obj(): Map<String, Any?> {
            // pos++ skips the brace; LinkedHashMap keeps source key order, and a repeated key
            // keeps its later value.
            val m = LinkedHashMap<String, Any?>(); pos++; skipWhitespace()
            if (text.getOrNull(pos) == '}') { pos++; return m }
            while (true) {
                skipWhitespace(); val k = str(); skipWhitespace()
                require(text[pos] == ':'); pos++
                m[k] = value(); skipWhitespace()
                // The separator is consumed before checking, so error positions point one past it.
                when (text[pos++]) { ',' -> {} '}' -> return m; else -> error("JSON invalide à $pos") }
            }
        }
        fun arr(): List<Any?> {
            val l = ArrayList<Any?>(); pos++; skipWhitespace()
            if (text.getOrNull(pos) == ']') { pos++; return l }
            while (true) { l.add(value()); skipWhitespace()
                when (text[pos++]) { ',' -> {} ']' -> return l; else -> error("JSON invalide à $pos") } }
        }
        fun str(): String {
            val b = StringBuilder(); pos++
            while (text[pos] != '"') {
                if (text[pos] == '\\') {
                    pos++
                    when (text[pos]) {
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000C')
                        'u' -> { b.append(text.substring(pos + 1, pos + 5).toInt(16).toChar()); pos += 4 }
                        else -> b.append(text[pos])
                    }
                } else b.append(text[pos])
                pos++
            }
            pos++; return b.toString()
        }
        fun num(): Number {
            val st = pos
            while (pos < text.length && (text[pos].isDigit() || text[pos] in "+-.eE")) pos++
            val t = text.substring(st, pos)
            // Text like 42 becomes Long; 1.5 or 1e3 fails toLongOrNull and becomes Double.
            return t.toLongOrNull() ?: t.toDouble()
        }
    }
}
