package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A person's profile picture; its uid is the person's uid.
 */
@Serializable
data class PersonPicture(
    var personPictureUid: Long = 0L,
    var personPictureUri: String? = null,
    var personPictureThumbnailUri: String? = null,
    var personPictureFileSize: Int = 0,
    var personPictureActive: Boolean = false,
    var personPictureLct: Long = 0L,
)
