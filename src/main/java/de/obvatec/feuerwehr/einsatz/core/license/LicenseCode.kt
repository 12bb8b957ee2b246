package de.obvatec.feuerwehr.einsatz.core.license

import java.security.MessageDigest
import java.time.LocalDate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Lizenzcodes, 20 Zeichen Crockford-Base32, automatisch in 5er-Blöcke
 * gegliedert (XXXXX-XXXXX-XXXXX-XXXXX).
 *
 * Kodierte 96 Bit:
 *  - Nutzlast (32 Bit): version(2) | typ(2) | app(4) | ablaufTag(12) | rest(12)
 *  - Signatur (64 Bit): HMAC-SHA256(nutzlast) abgeschnitten
 *
 * ablaufTag = Tage seit [EPOCH]; 4095 steht für unbegrenzt.
 */
object LicenseCode {

    /**
     * 32 symbols, so each character holds exactly 5 bits; a symbol's value is its index in this
     * string.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // ohne I L O U
    private const val CODE_LENGTH = 20

    /** Tage seit diesem Datum stehen im Code. Fester Bezugspunkt der Lizenzcodes. */
    private val EPOCH: LocalDate = LocalDate.of(2026, 1, 1)

    /** Wert von ablaufTag, der "unbegrenzt" bedeutet. */
    private const val UNLIMITED_DAY = 4095

    /** Aktuelles Format der Nutzlast. */
    private const val FORMAT_VERSION = 0

    /** Vereinheitlicht Eingaben: Großbuchstaben, Trennzeichen weg, Tippfehler korrigiert. */
    fun normalize(input: String): String = buildString {
        // Uppercasing first lets lowercase input be accepted and the I, L and O mappings apply; U
        // is not mapped and is rejected in decode.
        for (c in input.uppercase()) when (c) {
            '-', '_', ' ', '\t', '\n', '\r' -> Unit
            'I', 'L' -> append('1')
            'O' -> append('0')
            else -> append(c)
        }
    }

    /** Schreibt die 20 Zeichen in 5er-Blöcke. */
    fun format(normalized: String): String = normalized.chunked(5).joinToString("-")

    /**
     * Prüft einen eingetragenen Code gegen [secret] und liest ihn aus.
     * Null heißt: Tippfehler, kaputt oder nicht mit diesem Schlüssel erzeugt.
     * Ob die App passt, ob er gilt, entscheidet [LicenseEvaluator].
     */
    fun parse(input: String, secret: String): LicenseData? {
        val normalized = normalize(input)
        val payload = decode(normalized) ?: return null
        val words = payload.copyOfRange(0, 4)
        val signature = payload.copyOfRange(4, 12)
        if (secret.isEmpty()) return null
        // Constant-time comparison of the 8 signature bytes with the truncated HMAC over the first
        // 4 bytes.
        if (!MessageDigest.isEqual(signature, mac(secret, words))) return null

        // Nutzlast als 32-Bit-Zahl, MSB zuerst: version | typ | app | tag | rest
        var v = 0L
        // Example: bytes 12 34 56 78 (hex) give v = 0x12345678, so typeId 1, appId 2, day 0x345 =
        // 837 and version 0.
        for (b in words) v = (v shl 8) or (b.toLong() and 0xFF)
        val typeId = ((v shr 28) and 0x3L).toInt()
        val appId = ((v shr 24) and 0xFL).toInt()
        val day = ((v shr 12) and 0xFFFL).toInt()
        // v has only 32 bits, so shifting right by 30 leaves the top 2 bits, 0 to 3.
        val version = (v shr 30).toInt()

        if (version != FORMAT_VERSION) return null
        // Type id 3 has no entry, so codes carrying it are rejected.
        val type = LicenseType.entries.firstOrNull { it.id == typeId } ?: return null
        // Nur unbegrenzte Lizenzen tragen den Tag 4095:
        // passen Typ und Tag nicht zusammen, ist der Code ungültig.
        if ((type == LicenseType.UNLIMITED) != (day == UNLIMITED_DAY)) return null

        // Day 0 is EPOCH itself, and the largest limited day is 4094.
        val expiry = if (day == UNLIMITED_DAY) null else EPOCH.plusDays(day.toLong())
        // Keeps the normalized, grouped form, so differently typed spellings of one code give the
        // same string.
        return LicenseData(format(normalized), type, appId, expiry)
    }

    /** Löst 20 × 5 Bit aus dem rohen Code auf. Liefert 12 Byte oder null. */
    private fun decode(raw: String): ByteArray? {
        // 20 × 5 = 100 bits: 96 data bits plus 4 padding bits.
        if (raw.length != CODE_LENGTH) return null
        val out = ByteArray(12)
        var acc = 0
        var bits = 0
        var pos = 0
        for (c in raw) {
            val index = ALPHABET.indexOf(c)
            if (index < 0) return null
            acc = (acc shl 5) or index
            bits += 5
            // After 12 bytes nothing more is written; the leftover 4 bits stay in acc for the
            // padding check.
            if (bits >= 8 && pos < out.size) {
                bits -= 8
                out[pos++] = ((acc shr bits) and 0xFF).toByte()
                acc = acc and ((1 shl bits) - 1) // nur die nicht abgearbeiteten Bits behalten
            }
        }
        // Die vier Füllbits hinter den 96 Nutzbits müssen null sein, das hält den Code eindeutig.
        return if (pos == out.size && acc == 0) out else null
    }

    private fun mac(secret: String, payload: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Only the first 8 of the 32 HMAC bytes are used, matching the 64 signature bits.
        return m.doFinal(payload).copyOf(8)
    }
}
