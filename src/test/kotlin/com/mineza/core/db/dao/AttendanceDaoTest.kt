/*
 * Checks the attendance DAOs (class logs, attendance records, schedules and holiday calendars)
 * against a fresh file database for each test. JUnit injects a temporary directory, and the lazy
 * db opens a database file inside it on first use, then closes it after the test. all() reads one
 * refresh page of up to 100 rows from any PagingSource. addLogs inserts class logs and returns
 * their generated uids in argument order, so tests can destructure them. Each test runs in
 * runBlocking so it can call the suspend DAO methods directly.
 */
package com.mineza.core.db.dao

import androidx.paging.PagingSource
import com.mineza.core.db.MinezaDatabase
import com.mineza.lib.db.entities.ClazzEnrolment
import com.mineza.lib.db.entities.ClazzLog
import com.mineza.lib.db.entities.ClazzLogAttendanceRecord
import com.mineza.lib.db.entities.Holiday
import com.mineza.lib.db.entities.HolidayCalendar
import com.mineza.lib.db.entities.Person
import com.mineza.lib.db.entities.PersonPicture
import com.mineza.lib.db.entities.Schedule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AttendanceDaoTest {

    /**
     * JUnit assigns a new directory before each test method runs, which is why the field is
     * lateinit rather than initialised.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * The lazy delegate matters here: dir is read only on first access, after injection. A plain
     * initialiser would touch dir before it is set.
     */
    private val db by lazy { MinezaDatabase(dir.resolve("test.db").toString()) }

    /**
     * Runs after every test. If a test never touched db, the lazy delegate opens the database here
     * just to close it.
     */
    @AfterEach
    fun close() = db.close()

    /**
     * Refresh with a null key, a load size of 100 and placeholders off. The cast throws if the
     * source returns an Error or Invalid result, and any rows past the first page are dropped.
     */
    private suspend fun <T : Any> PagingSource<Int, T>.all(): List<T> =
        (load(PagingSource.LoadParams.Refresh(null, 100, false)) as PagingSource.LoadResult.Page).data

    /**
     * The uids come back in the same order as the logs, so destructuring matches each name to its
     * log.
     */
    private fun addLogs(vararg logs: ClazzLog): List<Long> {
        val dao = db.getDaoByClass(ClazzLogDao::class)
        return logs.map { dao.insert(it) }
    }

    /**
     * There are three logs in course 1 at 1000, 2000 and 3000, plus a decoy in course 2 at 2000
     * that course filtering must leave out.
     */
    @Test
    fun givenLogsOfTwoCourses_whenFoundByCourseAndTimeAndStatusUpdated_thenOnlyMatchingLogsReturned() = runBlocking {
        val dao = db.getDaoByClass(ClazzLogDao::class)
        val (early, mid, late) = addLogs(ClazzLog(clazzLogClazzUid = 1, clazzLogDate = 1000),
            ClazzLog(clazzLogClazzUid = 1, clazzLogDate = 2000), ClazzLog(clazzLogClazzUid = 1, clazzLogDate = 3000),
            ClazzLog(clazzLogClazzUid = 2, clazzLogDate = 2000))

        // The window 1500–3500 keeps mid and late in ascending date order. The course-2 log at
        // 2000 sits inside the window but belongs to another course.
        assertEquals(listOf(mid, late), dao.findByClazzUidWithinTimeRangeAsync(1, 1500, 3500, 0, 10).map { it.clazzLogUid })
        // With 1 as the last argument only the earliest match, mid, comes back, so that argument
        // caps the row count.
        assertEquals(listOf(mid), dao.findByClazzUidWithinTimeRange(1, 1500, 3500, 0, 1).map { it.clazzLogUid })

        dao.updateStatusByClazzLogUid(mid, 4, 777L)
        assertEquals(4, dao.findByUid(mid)?.clazzLogStatus)
        assertEquals(777L, dao.findByUidAsync(mid)?.clazzLogLastChangedTime)
        // Now that mid has status 4, the mask 4 drops it, and the remaining logs come newest date
        // first.
        assertEquals(listOf(late, early), dao.findByClazzUidAsync(1, 4).map { it.clazzLogUid })
        assertEquals(listOf(late, early), dao.findByClazzUidAsFactory(1, 4).all().map { it.clazzLogUid })
        // Unlike the calls above, the live query with 4 yields only mid, the log whose status is
        // 4.
        assertEquals(listOf(mid), dao.findByClazzUidWithinTimeRangeLive(1, 0, 5000, 4).first().map { it.clazzLogUid })
    }

    /**
     * The statuses are 1, 2 and 8, one bit each, so any mask of them can be checked against each
     * log in turn.
     */
    @Test
    fun givenLogsWithStatuses_whenFilteredByExcludeMaskOrSibling_thenExcludedLogsAndOtherCoursesLeftOut() = runBlocking {
        val dao = db.getDaoByClass(ClazzLogDao::class)
        val (a, b, c, other) = addLogs(ClazzLog(clazzLogClazzUid = 1, clazzLogDate = 1000, clazzLogStatus = 1),
            ClazzLog(clazzLogClazzUid = 1, clazzLogDate = 2000, clazzLogStatus = 2),
            ClazzLog(clazzLogClazzUid = 1, clazzLogDate = 3000, clazzLogStatus = 8),
            ClazzLog(clazzLogClazzUid = 2, clazzLogDate = 1500))

        // The mask 1 or 8 = 9 excludes a (status 1) and c (status 8), which leaves b (status 2).
        assertEquals(listOf(b), dao.findByClazzUidWithinTimeRange(1, 0, 5000, 1 or 8, 10).map { it.clazzLogUid })
        // Given b's uid, the query looks at b's course and drops status 2 (b itself), leaving a
        // and c in date order.
        assertEquals(listOf(a, c), dao.findAllForClazzByClazzLogUid(b, 2).map { it.clazzLogUid })
        // The other course holds only its own log, and with mask 2 it still comes back alone.
        assertEquals(listOf(other), dao.findAllForClazzByClazzLogUid(other, 2).map { it.clazzLogUid })
        // Mask 2 excludes only b, so course 1 still has a matching log and the flow emits true.
        assertTrue(dao.clazzHasScheduleLive(1, 2).first())
        // The mask 1|2|8 = 11 covers every status in course 1, so nothing is left and the flow
        // emits false.
        assertFalse(dao.clazzHasScheduleLive(1, 1 or 2 or 8).first())
        // Course 3 has no logs at all, so the result is false even with an empty mask.
        assertFalse(dao.clazzHasScheduleLive(3, 0).first())
    }

    @Test
    fun givenPastAndFutureLogs_whenMostRecentToEditAsked_thenLatestPastLogOrZero() = runBlocking {
        val dao = db.getDaoByClass(ClazzLogDao::class)
        // The dates are relative to the wall clock, so "past" and "future" hold whenever the test
        // runs.
        val now = System.currentTimeMillis()
        val (_, recent) = addLogs(ClazzLog(clazzLogClazzUid = 1, clazzLogDate = now - 20_000),
            ClazzLog(clazzLogClazzUid = 1, clazzLogDate = now - 10_000),
            ClazzLog(clazzLogClazzUid = 1, clazzLogDate = now + 3_600_000))
        // The log one hour ahead is ignored. The later of the two past logs wins over the one 20 s
        // back.
        assertEquals(recent, dao.findMostRecentClazzLogToEditUid(1))
        // A course with no logs yields 0L rather than null.
        assertEquals(0L, dao.findMostRecentClazzLogToEditUid(2))

        // Replacing with an existing uid overwrites that row: the count stays 3 and the date moves
        // to 30 s back.
        dao.replace(ClazzLog(clazzLogUid = recent, clazzLogClazzUid = 1, clazzLogDate = now - 30_000))
        assertEquals(3, dao.findByClazzUidAsync(1, -1).size)
        assertEquals(now - 30_000, dao.findByUid(recent)?.clazzLogDate)
    }

    @Test
    fun givenRecordsForLog_whenReadByLog_thenEachStudentWithPersonAndRecordsMoveOnReschedule() = runBlocking {
        val dao = db.getDaoByClass(ClazzLogAttendanceRecordDao::class)
        db.insert(Person(personUid = 1, firstNames = "Ann"), Person.serializer())
        db.insert(Person(personUid = 2, firstNames = "Bob"), Person.serializer())
        val records = listOf(ClazzLogAttendanceRecord(clazzLogAttendanceRecordClazzLogUid = 10, clazzLogAttendanceRecordPersonUid = 2, clazzLogAttendanceRecordStatus = 1),
            ClazzLogAttendanceRecord(clazzLogAttendanceRecordClazzLogUid = 10, clazzLogAttendanceRecordPersonUid = 1, clazzLogAttendanceRecordStatus = 2),
            ClazzLogAttendanceRecord(clazzLogAttendanceRecordClazzLogUid = 11, clazzLogAttendanceRecordPersonUid = 1))
        // The uids are written back into the passed objects, which the next assertion checks and
        // later steps rely on.
        dao.insertListAsync(records)
        assertTrue(records.all { it.clazzLogAttendanceRecordUid != 0L })

        val found = dao.findByClazzLogUid(10)
        // Ann's row comes before Bob's even though Bob's record was inserted first.
        assertEquals(listOf("Ann" to 2, "Bob" to 1), found.map { it.person?.firstNames to it.attendanceRecord?.clazzLogAttendanceRecordStatus })

        // The held object carries the uid set by the insert, so updateListAsync targets that row.
        records[0].clazzLogAttendanceRecordStatus = 4
        dao.updateListAsync(listOf(records[0]))
        assertEquals(4, dao.findByUid(records[0].clazzLogAttendanceRecordUid)?.clazzLogAttendanceRecordStatus)

        // Records of log 10 move to log 12 and get change time 55. Log 11's record must stay put.
        dao.updateRescheduledClazzLogUids(10, 12, 55L)
        assertTrue(dao.findByClazzLogUid(10).isEmpty())
        assertEquals(2, dao.findByClazzLogUid(12).size)
        assertEquals(1, dao.findByClazzLogUid(11).size)
        // records[1] is Ann's record that was on log 10, so it is one of the moved rows stamped
        // with 55.
        assertEquals(55L, dao.findByUid(records[1].clazzLogAttendanceRecordUid)?.clazzLogAttendanceRecordLastChangedTime)
    }

    @Test
    fun givenEnrolments_whenFindByClazzAndTime_thenOnlyStudentsEnrolledAtThatTimeWithPictureAndRecord() = runBlocking {
        val dao = db.getDaoByClass(ClazzLogAttendanceRecordDao::class)
        listOf("Ann", "Bob", "Cid", "Dan").forEachIndexed { i, name ->
            db.insert(Person(personUid = i + 1L, firstNames = name), Person.serializer())
        }
        // The picture uid 1 equals Ann's person uid, and the query below expects it on Ann's row.
        db.insert(PersonPicture(personPictureUid = 1, personPictureUri = "ann.png"), PersonPicture.serializer())
        // The enrolment uid is reused from the person uid. Every enrolment is active in course 7,
        // and left defaults to 0.
        fun enrol(person: Long, role: Int, joined: Long, left: Long = 0) = db.insert(ClazzEnrolment(clazzEnrolmentUid = person,
            clazzEnrolmentPersonUid = person, clazzEnrolmentClazzUid = 7, clazzEnrolmentRole = role,
            clazzEnrolmentDateJoined = joined, clazzEnrolmentDateLeft = left, clazzEnrolmentActive = true), ClazzEnrolment.serializer())
        enrol(1, 1000, 100)
        enrol(2, 1000, 100)
        enrol(3, 1001, 100) // teacher
        enrol(4, 1000, 100, left = 400) // left before the class time
        dao.insert(ClazzLogAttendanceRecord(clazzLogAttendanceRecordClazzLogUid = 20, clazzLogAttendanceRecordPersonUid = 1, clazzLogAttendanceRecordStatus = 1))
        // Bob's only record is on log 21, so for log 20 his row carries no record.
        dao.insert(ClazzLogAttendanceRecord(clazzLogAttendanceRecordClazzLogUid = 21, clazzLogAttendanceRecordPersonUid = 2, clazzLogAttendanceRecordStatus = 2))

        // Course 7, log 20, time 500: Cid is left out by the teacher role, and Dan by leaving at
        // 400.
        val rows = dao.findByClazzAndTime(7, 20, 500)
        assertEquals(listOf("Ann", "Bob"), rows.map { it.person?.firstNames })
        assertEquals("ann.png", rows[0].personPicture?.personPictureUri)
        assertEquals(1, rows[0].attendanceRecord?.clazzLogAttendanceRecordStatus)
        assertNull(rows[1].personPicture)
        assertNull(rows[1].attendanceRecord)
        // At time 50 nobody has joined yet (all joined at 100), so the list is empty.
        assertTrue(dao.findByClazzAndTime(7, 20, 50).isEmpty())
    }

    @Test
    fun givenSchedule_whenAddedFoundAndDeactivated_thenNoLongerListedForCourse() = runBlocking {
        val dao = db.getDaoByClass(ScheduleDao::class)
        val uid = dao.insertAsync(Schedule(scheduleClazzUid = 3, scheduleDay = 2, scheduleActive = true))
        dao.insert(Schedule(scheduleClazzUid = 3, scheduleDay = 1, scheduleActive = true))
        dao.insert(Schedule(scheduleClazzUid = 4, scheduleDay = 1, scheduleActive = true))

        // Days come back as 1 then 2 even though day 2 was inserted first. Course 4's schedule is
        // left out.
        assertEquals(listOf(1, 2), dao.findAllSchedulesByClazzUidAsync(3).map { it.scheduleDay })
        assertEquals(2, dao.findAllSchedulesByClazzUid(3).all().size)

        // This deactivates the schedule and stamps change time 99. The row is kept, as findByUid
        // below shows.
        dao.updateScheduleActivated(uid, false, 99L)
        assertEquals(listOf(1), dao.findAllSchedulesByClazzUidAsList(3).map { it.scheduleDay })
        assertEquals(1, dao.findAllSchedulesByClazzUidAsLiveList(3).first().size)
        assertEquals(99L, dao.findByUidAsync(uid)?.scheduleLastChangedTime)
        assertFalse(dao.findByUid(uid)!!.scheduleActive)
        // Updating a uid that has no row changes nothing and reports 0.
        assertEquals(0, dao.updateAsync(Schedule(scheduleUid = 123456, scheduleActive = true)))
    }

    @Test
    fun givenCalendarWithHolidays_whenListedAndHolidayDeleted_thenCountAndListShrink() = runBlocking {
        val calDao = db.getDaoByClass(HolidayCalendarDao::class)
        val holDao = db.getDaoByClass(HolidayDao::class)
        val cal = calDao.insertAsync(HolidayCalendar(umCalendarName = "School", umCalendarActive = true))
        val empty = calDao.insert(HolidayCalendar(umCalendarName = "Empty", umCalendarActive = true))
        // The inactive calendar must not appear in any listing below.
        calDao.insert(HolidayCalendar(umCalendarName = "Old", umCalendarActive = false))
        val holidays = listOf(Holiday(holHolidayCalendarUid = cal, holName = "Summer", holStartTime = 200, holActive = true),
            Holiday(holHolidayCalendarUid = cal, holName = "Winter", holStartTime = 100, holActive = true),
            Holiday(holHolidayCalendarUid = empty, holName = "Gone", holActive = false))
        // holUid is filled into the list's objects, which updateActiveByUid uses later.
        holDao.insertListAsync(holidays)

        // "Old" is absent, and "Empty" counts 0 because its only holiday is inactive. "Empty"
        // comes before "School".
        assertEquals(listOf("Empty" to 0, "School" to 2),
            calDao.findAllHolidaysWithEntriesCount().all().map { it.holidayCalendar?.umCalendarName to it.numEntries })
        // Winter (start 100) comes before Summer (start 200).
        assertEquals(listOf("Winter", "Summer"), holDao.findByHolidayCalendaUidAsync(cal).map { it.holName })
        assertEquals(2, calDao.findAllHolidaysLiveData().first().size)
        assertEquals("School", calDao.findByUidLive(cal).first()?.umCalendarName)

        // Summer is deactivated and drops out of both the holiday list and the calendar's count.
        holDao.updateActiveByUid(holidays[0].holUid, false, 5L)
        assertEquals(listOf("Winter"), holDao.findByHolidayCalendaUid(cal).map { it.holName })
        assertEquals(1, calDao.findAllHolidaysWithEntriesCount().all().single { it.holidayCalendar?.umCalendarUid == cal }.numEntries)
    }
}
