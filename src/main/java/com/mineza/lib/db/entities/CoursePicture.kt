package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A course's picture; its uid is the course's uid.
 */
@Serializable
data class CoursePicture(
    var coursePictureUid: Long = 0L,
    var coursePictureUri: String? = null,
    var coursePictureThumbnailUri: String? = null,
    var coursePictureActive: Boolean = false,
    var coursePictureLct: Long = 0L,
)
