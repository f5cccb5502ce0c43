/*
 * Pairs a class enrolment with its person, if any, for serialization.
 */
package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

@Serializable
class ClazzEnrolmentWithPerson : ClazzEnrolment() {

    /**
     * Null means no person is attached.
     */
    var person: Person? = null

}
