/*
 * Parses a JWT-shaped licence token and decides whether it holds. The payload is decoded into
 * plain Kotlin values once, at construction, while isValid checks the signature and expiry on
 * every call. claims is filled even when the signature fails, so only isValid tells whether the
 * token holds.
 */
package telriren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import telriren.licence.LicenseSignature
import java.util.Base64

/**
 * A licence token (a JWT). [claims] are its payload's; it is valid only while its signature checks
 * out and its "exp" claim, when present, lies ahead.
 */
class License(token: String?) {
    /**
     * A token without exactly three dot-separated parts leaves parts null, so claims is empty and
     * isValid returns false.
     */
    private val parts = token?.split('.')?.takeIf { it.size == 3 }

    val claims: Map<String, Any?> = parts?.let { decodeClaims(it[1]) }.orEmpty()

    fun isValid(): Boolean {
        val (header, payload, signature) = parts ?: return false
        // A signature that isn't url-safe Base64 makes the licence invalid instead of throwing.
        val signatureBytes = runCatching { Base64.getUrlDecoder().decode(signature) }.getOrNull() ?: return false
        if (!LicenseSignature.verify("$header.$payload", signatureBytes)) return false
        // A missing or non-numeric "exp" means no expiry. "exp" is in seconds, so with exp 100 the
        // licence is valid while the clock reads 99 seconds and invalid from 100.
        val expiry = (claims["exp"] as? Number)?.toLong() ?: return true
        return System.currentTimeMillis() / 1000 < expiry
    }

    private fun decodeClaims(payload: String): Map<String, Any?>? = runCatching {
        val json = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        (Json.parseToJsonElement(json) as JsonObject).mapValues { plain(it.value) }
    }.getOrNull()

    /**
     * Numbers come out as Long when whole and as Double otherwise, so 42 gives 42L and 1.5 gives
     * 1.5. Strings stay strings.
     */
    private fun plain(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonPrimitive -> if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
        is JsonArray -> element.map { plain(it) }
        is JsonObject -> element.mapValues { plain(it.value) }
    }
}

@Composable
fun rememberLicence(token: String?): License = remember(token) { License(token) }
