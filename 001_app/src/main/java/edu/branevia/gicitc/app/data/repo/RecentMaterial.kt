package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.Material

/** A recently opened material together with its course. */
data class RecentMaterial(
    val courseSlug: String,
    val courseTitleEn: String,
    val courseTitleKm: String?,
    val material: Material,
)
