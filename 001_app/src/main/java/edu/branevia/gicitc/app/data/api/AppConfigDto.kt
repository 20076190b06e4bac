/*
 * Serializable record of per-platform minimum and latest versions and store links; every field is
 * nullable with a null default, so absent keys decode without failing.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigDto(
    val minVersionAndroid: String? = null,
    val minVersionIos: String? = null,
    val latestVersion: String? = null,
    val latestVersionAndroid: String? = null,
    val storeUrlAndroid: String? = null,
    val storeUrlIos: String? = null,
    val minVersionWindows: String? = null,
    val latestVersionWindows: String? = null,
)
