package com.brivaza.bfsdk

/**
 *
 * This class handles conversions between android version strings (which are ints,) and BF readable versions, (1.0.0)
 *
 */

object BFVersionFactory {
    /**
     * matches must cover the whole string, so "", "1.", ".1" and "1.a" are rejected.
     */
    private fun isCorrectVersionPattern(version: String): Boolean {
        // The pattern is looking for numbers separated by dots, which covers versions like 1, 1.2, 1.2.3, etc.
        return Regex("[0-9]+(\\.[0-9]+)*").matches(version)
    }

    /**
     * Used to convert *android* versions into something readable, 1.0.0
     */
    fun convertVersionCodeToName(versionCode: Int): String {
        //drop the first two characters
        val stringVersionCode = versionCode.toString().removeRange(0, 2)

        // Example: 10203045 becomes "203045", then "20.3045", then "20.30.45". A code with fewer
        // than six digits makes removeRange or insert throw.
        val stringBuilder = StringBuilder(stringVersionCode)
        stringBuilder.insert(2, ".")
        stringBuilder.insert(5, ".")

        return stringBuilder.toString()
    }

    /**
     * For creating for android versions
     */
    fun createBFVersion(versionCode: Int): BFVersion {
        val version = this.convertVersionCodeToName(versionCode)
        return BFVersion(version)
    }

    /**
     * For BF readable version. I.E 1.0.0.
     */
    fun createBFVersion (version: String): BFVersion? {
        // A bad pattern returns null instead of throwing, so compareTo gets only numeric parts.
        if (!isCorrectVersionPattern(version)) { return null }
        return BFVersion(version)
    }
}
