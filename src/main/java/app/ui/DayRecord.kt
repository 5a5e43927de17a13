/*
 * One day's bar in the transfer chart: the day and what arrived on it.
 */
package app.ui

import java.util.Calendar

class DayRecord(val date: Calendar, val total: Double)
