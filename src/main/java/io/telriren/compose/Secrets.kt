package io.telriren.compose

/**
 * A null token gives a License with no claims whose isValid() is false.
 */
object Secrets {
    /** The licence bundled with the library; none ships, so forms run unlicensed unless given one. */
    val LICENSE: String? = null
}
