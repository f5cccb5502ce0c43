package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * A person with an account: a learner, teacher, parent or administrator.
 */
@Serializable
data class Person(
    var personUid: Long = 0L,
    var username: String? = null,
    var firstNames: String? = null,
    var lastName: String? = null,
    var emailAddr: String? = null,
    var phoneNum: String? = null,
    var gender: Int = 0,
    var dateOfBirth: Long = 0L,
    var personAddress: String? = null,
    var personType: Int = 0,
    var isPersonActive: Boolean = false,
    var personLct: Long = 0L,
)
