/*
 * Implements ClazzLogAttendanceRecordDao with SQL run through MinezaDatabase, and each call passes
 * the result type's serializer and named parameters. Writes go through _db.insert, insertList,
 * update and updateList, and the async variants call the blocking ones directly.
 * findByClazzAndTime selects persons through the enrolment subquery and attaches records through a
 * correlated subquery ordered by last-changed time with LIMIT 1. So a student with no record for
 * the log still appears with NULL record columns, and when two records exist for the same person
 * and log, only the one changed last is joined.
 */
package com.mineza.core.db.dao

import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.composites.PersonAndClazzLogAttendanceRecord
import com.mineza.lib.db.entities.ClazzLogAttendanceRecord
import com.mineza.lib.db.entities.ClazzLogAttendanceRecordWithPerson

class ClazzLogAttendanceRecordDao_JdbcImpl(private val _db: MinezaDatabase) : ClazzLogAttendanceRecordDao() {

    /**
     * Calls insertList, so it is a plain insert without the "REPLACE" strategy that
     * upsertListAsync passes.
     */
    override suspend fun insertListAsync(entities: List<ClazzLogAttendanceRecord>) = insertList(entities)

    override fun findByUid(uid: Long): ClazzLogAttendanceRecord? =
        _db.queryOne("SELECT * FROM ClazzLogAttendanceRecord WHERE clazzLogAttendanceRecordUid = :uid",
            ClazzLogAttendanceRecord.serializer(), "uid" to uid)

    /**
     * Each entity's last-changed time is stored as the entity carries it, and findByClazzAndTime
     * ranks records by that time.
     */
    override suspend fun updateListAsync(entities: List<ClazzLogAttendanceRecord>) {
        _db.updateList(entities, ClazzLogAttendanceRecord.serializer())
    }

    /**
     * The LEFT JOIN returns every record of the log, even one whose person row is missing, and the
     * Person columns are then NULL.
     */
    override suspend fun findByClazzLogUid(clazzLogUid: Long): List<ClazzLogAttendanceRecordWithPerson> =
        _db.query("""
            SELECT ClazzLogAttendanceRecord.*, Person.*
              FROM ClazzLogAttendanceRecord
                   LEFT JOIN Person ON Person.personUid = ClazzLogAttendanceRecord.clazzLogAttendanceRecordPersonUid
             WHERE ClazzLogAttendanceRecord.clazzLogAttendanceRecordClazzLogUid = :clazzLogUid
             ORDER BY Person.firstNames, Person.lastName""",
            ClazzLogAttendanceRecordWithPerson.serializer(), "clazzLogUid" to clazzLogUid)

    /**
     * Rewrites the log uid on all records of the old log, whatever their person, and stamps each
     * with changedTime. A newClazzLogUid that already holds records ends up with both sets, and
     * findByClazzAndTime then shows, for each person, whichever record changed last.
     */
    override fun updateRescheduledClazzLogUids(oldClazzLogUid: Long, newClazzLogUid: Long, changedTime: Long) {
        _db.execute("""
            UPDATE ClazzLogAttendanceRecord
               SET clazzLogAttendanceRecordClazzLogUid = :newClazzLogUid,
                   clazzLogAttendanceRecordLastChangedTime = :changedTime
             WHERE clazzLogAttendanceRecordClazzLogUid = :oldClazzLogUid""",
            "newClazzLogUid" to newClazzLogUid, "changedTime" to changedTime, "oldClazzLogUid" to oldClazzLogUid)
    }

    /**
     * The students (role 1000, active enrolment covering [time]; dateLeft 0 = not left) of the course,
     * each with picture and their latest record for [clazzLogUid] (null when none).
     */
    override suspend fun findByClazzAndTime(
        clazzUid: Long,
        clazzLogUid: Long,
        time: Long,
    ): List<PersonAndClazzLogAttendanceRecord> = _db.query("""
            SELECT Person.*, PersonPicture.*, ClazzLogAttendanceRecord.*
              FROM Person
                   LEFT JOIN PersonPicture ON PersonPicture.personPictureUid = Person.personUid
                   LEFT JOIN ClazzLogAttendanceRecord ON ClazzLogAttendanceRecord.clazzLogAttendanceRecordUid =
                       (SELECT Rec.clazzLogAttendanceRecordUid FROM ClazzLogAttendanceRecord Rec
                         WHERE Rec.clazzLogAttendanceRecordClazzLogUid = :clazzLogUid
                           AND Rec.clazzLogAttendanceRecordPersonUid = Person.personUid
                         ORDER BY Rec.clazzLogAttendanceRecordLastChangedTime DESC
                         LIMIT 1)
             WHERE Person.personUid IN
                   (SELECT ClazzEnrolment.clazzEnrolmentPersonUid FROM ClazzEnrolment
                     WHERE ClazzEnrolment.clazzEnrolmentClazzUid = :clazzUid
                       AND ClazzEnrolment.clazzEnrolmentRole = 1000
                       AND ClazzEnrolment.clazzEnrolmentActive = 1
                       AND ClazzEnrolment.clazzEnrolmentDateJoined <= :time
                       AND (ClazzEnrolment.clazzEnrolmentDateLeft = 0 OR :time <= ClazzEnrolment.clazzEnrolmentDateLeft))
             ORDER BY Person.firstNames, Person.lastName""",
        PersonAndClazzLogAttendanceRecord.serializer(), "clazzUid" to clazzUid, "clazzLogUid" to clazzLogUid,
        "time" to time)

    /**
     * Passes "REPLACE" to _db.insertList, which is the only difference from insertList below.
     */
    override suspend fun upsertListAsync(entityList: List<ClazzLogAttendanceRecord>) {
        _db.insertList(entityList, ClazzLogAttendanceRecord.serializer(), "REPLACE")
    }

    override fun insert(entity: ClazzLogAttendanceRecord): Long =
        _db.insert(entity, ClazzLogAttendanceRecord.serializer())

    override suspend fun insertAsync(entity: ClazzLogAttendanceRecord): Long = insert(entity)

    override fun insertList(entityList: List<ClazzLogAttendanceRecord>) {
        _db.insertList(entityList, ClazzLogAttendanceRecord.serializer())
    }

    override fun update(entity: ClazzLogAttendanceRecord) {
        _db.update(entity, ClazzLogAttendanceRecord.serializer())
    }
}
