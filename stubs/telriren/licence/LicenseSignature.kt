// Stand-in for the licence signature check. The maker's public key can't be had, so no signature can
// be verified here and this check refuses every token.
package telriren.licence

object LicenseSignature {
    /** Whether [signature] signs [signedPart] (a JWT's "header.payload") with the maker's key. */
    fun verify(signedPart: String, signature: ByteArray): Boolean = false
}
