package com.mineza.lib.db.entities

import kotlinx.serialization.Serializable

/**
 * One point of a statement report: y value, x label and subgroup.
 */
@Serializable
data class StatementReportData(
    var yAxis: Float = 0f,
    var xAxis: String? = null,
    var subgroup: String? = null,
)
