/*
 * Lists the device platforms a client can identify as, one constant each.
 */
package com.brivaza.bfsdk.models.enums

enum class BFPlatformType {
    Roku,
    AppleTV,
    AndroidTV,
    AmazonFireTV,
    AppleMobile,
    AndroidMobile,
    AmazonFireMobile;
}
