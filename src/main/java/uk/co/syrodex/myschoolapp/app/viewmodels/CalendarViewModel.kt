/*
 * Fetches a school's calendar from the remote api, rewrites the local event, category and join
 * tables from it, and gives the UI grouped, monthly and per-category event lists through LiveData
 * and callbacks. Each public loader runs in viewModelScope on Dispatchers.IO and switches to
 * Dispatchers.Main before writing LiveData or calling a callback. loadCalendar and reloadCalendar
 * both sync through updateCalendarEvents and then read back from the store, so the UI always sees
 * database rows rather than raw reply objects. Category ids -1 and -2 are pseudo-categories for
 * all events and key dates, and the by-category loaders turn them back into the matching queries.
 * Extended event details sync separately, tracked by the LAST_UPDATE_CALENDAR_EXT config key.
 */
package uk.co.syrodex.myschoolapp.app.viewmodels

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mmaso.uitoolkit2.Logger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.syrodex.myschoolapp.app.AppDefinition
import uk.co.syrodex.myschoolapp.app.Category
import uk.co.syrodex.myschoolapp.app.CategoryComparator
import uk.co.syrodex.myschoolapp.app.calendar.CalendarEvent
import uk.co.syrodex.myschoolapp.app.calendar.EventCategoryBind
import uk.co.syrodex.myschoolapp.app.db.MSA2Database
import uk.co.syrodex.myschoolapp.app.db.MSAStore
import uk.co.syrodex.myschoolapp.app.models.CalendarEventExt

class CalendarViewModel : BaseViewModel() {
	/**
	 * One month of events; written by loadCalendarByDate, and by loadCalendar only when it is
	 * given both a year and a month.
	 */
	lateinit var calendarEvents: MutableLiveData<List<CalendarEvent>>
	/**
	 * Same month query as calendarEvents, but written only by filterCalendarEvents, so the two
	 * lists can differ.
	 */
	lateinit var calendarEventsFiltered: MutableLiveData<List<CalendarEvent>>
	/**
	 * Events for one category, already interleaved with month header rows by addMonthSeparators.
	 */
	lateinit var calendarEventsCategory: MutableLiveData<List<CalendarEvent>>
	/**
	 * Zero-based month, as in Calendar.MONTH, so January is 0.
	 */
	lateinit var calendarSelectedMonth: MutableLiveData<Int>
	lateinit var calendarSelectedYear: MutableLiveData<Int>
	lateinit var calendarSelectedCategory: MutableLiveData<Category>
	/**
	 * Result of findCalendarEventById; findCalendarEventByIdClear resets it to null.
	 */
	lateinit var findCalendarEvents: MutableLiveData<CalendarEvent>
	/**
	 * Category-to-events map, published as a TreeMap ordered by CategoryComparator.
	 */
	lateinit var events: MutableLiveData<Map<Category, List<CalendarEvent>>>

	/**
	 * Written by reloadCalendar and cleared by clearLatestEvent; the UI sees it only through the
	 * read-only latestEvent.
	 */
	private val _latestEvent: MutableLiveData<CalendarEvent> = MutableLiveData(null)
	val latestEvent: LiveData<CalendarEvent> get() = _latestEvent

	init {
		events = MutableLiveData(mapOf())
		calendarEvents = MutableLiveData(listOf())
		calendarEventsFiltered = MutableLiveData(listOf())
		calendarEventsCategory = MutableLiveData(listOf())
		val cal = Calendar.getInstance()
		calendarSelectedMonth = MutableLiveData(cal.get(Calendar.MONTH))
		calendarSelectedYear = MutableLiveData(cal.get(Calendar.YEAR))
		calendarSelectedCategory = MutableLiveData(null)
		findCalendarEvents = MutableLiveData(null)
	}

	/**
	 * Sets LiveData values directly, so this must be called on the main thread.
	 */
	fun selectYearMonth(year: Int, month: Int) {
		calendarSelectedMonth.value = month
		calendarSelectedYear.value = year
	}

	fun selectedCategory(category: Category) {
		calendarSelectedCategory.value = category
	}

	/**
	 * Syncs from the server, rebuilds the category map, and, when both year and month are given,
	 * also loads that month's events.
	 */
	fun loadCalendar(year: Int? = null, month: Int? = null) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()
			clearErrorReply()

			var eventsByCategory: Map<Category, List<CalendarEvent>> = emptyMap()

			val schoolId = getConfigValI("school_id")
			val t = AppDefinition.getInstance().currentTranslation
			val all = t.all
			val keyTranslation = t.keyDates

			val reply = api.getSchoolCalendar(schoolId.toString(), AppDefinition.getInstance().language.code, null, false)
			if (reply != null && reply.status && reply.mData != null) {
				@Suppress("UNCHECKED_CAST")
				val calendarEvents = (reply.mData) as List<CalendarEvent>
				val msa2Database = MSA2Database.get(context)

				// If updateCalendarEvents returns false, LAST_UPDATE_CALENDAR is left unchanged.
				val updated = updateCalendarEvents(msa2Database, calendarEvents)
				if (updated) {
					putConfigValS("LAST_UPDATE_CALENDAR", reply.lastUpdate)
				}

				val db = appDb.msa2Store()
				// TreeMap.put replaces any entry that the comparator treats as equal to the new
				// key.
				val newEventsByCategory = TreeMap<Category, List<CalendarEvent>>(CategoryComparator(all, keyTranslation))
				eventsByCategory = newEventsByCategory
				var events: List<CalendarEvent> = db.selectCalendarEvent()
				// Pseudo-category with id -1 listing all events
				val allCategory = Category(all, false, -2)
				// The id is set after construction; loadCalendarByCategory depends on -1 meaning
				// all events.
				allCategory.id = -1
				newEventsByCategory.put(allCategory, events)
				events = db.selectCalendarEventKeyDate()
				// Pseudo-category with id -2 listing the key dates
				val keyDatesCategory = Category(keyTranslation, false, -1)
				keyDatesCategory.id = -2
				newEventsByCategory.put(keyDatesCategory, events)
				for (category in db.selectCategories()) {
					val cEvents: List<CalendarEvent>? = db.selectCalendarByCategory(category.id)
					// Categories with no events get no map entry, so the UI cannot offer them.
					if (cEvents != null && cEvents.size > 0) {
						newEventsByCategory.put(category, cEvents)
					}
				}

				var events2: List<CalendarEvent>? = null
				// The interval runs from the first day at 00:00:00.000 to the last day at
				// 23:59:59; for example, month 1 (February) gives lastDayOfMonth 28 or 29 from
				// getActualMaximum.
				if (year != null && month != null) {
					val calendar = Calendar.getInstance()
					calendar.set(year, month, 1, 0, 0, 0)
					calendar.set(Calendar.MILLISECOND, 0)
					val lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
					val endCalendar = Calendar.getInstance()
					endCalendar.set(year, month, lastDayOfMonth, 23, 59, 59)
					events2 = db.selectCalendarEventInterval(
						calendar.getTimeInMillis(),
						endCalendar.getTimeInMillis()
					)
				}

				// The map is always published on success, but calendarEvents changes only when a
				// month was requested.
				withContext(Dispatchers.Main) {
					this@CalendarViewModel.events.value = eventsByCategory
					events2?.let { this@CalendarViewModel.calendarEvents.value = it }
				}
			} else {
				// Propagate the remote error to the UI
				setErrorReply(reply)
			}

			showProgress(false)
		}
	}

	/**
	 * Posts null to latestEvent so the UI drops the event it was showing.
	 */
	fun clearLatestEvent() {
		viewModelScope.launch {
			withContext(Dispatchers.Main) {
				_latestEvent.value = null
			}
		}
	}

	/**
	 * Clears latestEvent first, syncs, then publishes the fresh stored copy of the event; on a
	 * failed reply it republishes the passed event unchanged, and no error reply is set.
	 */
	fun reloadCalendar(event: CalendarEvent) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()

			withContext(Dispatchers.Main) {
				_latestEvent.value = null
			}

			val schoolId = getConfigValI("school_id")

			val reply = api.getSchoolCalendar(schoolId.toString(), AppDefinition.getInstance().language.code, null, false)
			if (reply != null && reply.status && reply.mData != null) {
				@Suppress("UNCHECKED_CAST")
				val calendarEvents = (reply.mData) as List<CalendarEvent>
				val msa2Database = MSA2Database.get(context)

				val updated = updateCalendarEvents(msa2Database, calendarEvents)
				if (updated) {
					putConfigValS("LAST_UPDATE_CALENDAR", reply.lastUpdate)
				}

				val db = appDb.msa2Store()
				val calendarEvent = db.selectCalendarEventById(event.id)

				// If the event is gone after the sync, latestEvent stays null.
				if (calendarEvent != null) {
					withContext(Dispatchers.Main) {
						_latestEvent.value = calendarEvent
					}
				}
			} else {
				withContext(Dispatchers.Main) {
					_latestEvent.value = event
				}
			}

			showProgress(false)
		}
	}

	/**
	 * Reads only the local store; no network request is made.
	 */
	fun loadCalendarByDate(year: Int, month: Int) {
		viewModelScope.launch(Dispatchers.IO) {
			clearErrorReply()

			val calendar = Calendar.getInstance()
			calendar.set(year, month, 1, 0, 0, 0)
			calendar.set(Calendar.MILLISECOND, 0)

			val lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

			val endCalendar = Calendar.getInstance()
			endCalendar.set(year, month, lastDayOfMonth, 23, 59, 59)

			showProgress()

			val msa2Database = MSA2Database.get(context)
			val db = msa2Database.msa2Store()

			val dbEvents = db.selectCalendarEventInterval(calendar.timeInMillis, endCalendar.timeInMillis)

			withContext(Dispatchers.Main) {
				calendarEvents.value = dbEvents
			}

			showProgress(false)
		}
	}

	/**
	 * Maps the pseudo-category ids to their dedicated queries and publishes the result with month
	 * headers to calendarEventsCategory.
	 */
	fun loadCalendarByCategory(category: Category) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()
			clearErrorReply()

			var events: List<CalendarEvent> = emptyList()
			val db = appDb.msa2Store()

			if (category.id == -1) {
				events = db.selectCalendarEvent()
			} else if (category.id == -2) {
				events = db.selectCalendarEventKeyDate()
			} else {
				events = db.selectCalendarByCategory(category.id)
			}
			events = addMonthSeparators(events)

			withContext(Dispatchers.Main) {
				calendarEventsCategory.value = events
			}

			showProgress(false)
		}
	}

	/**
	 * Same as the other overload, but gives the list to onResult on the main thread; the Boolean
	 * that onResult returns is ignored.
	 */
	fun loadCalendarByCategory(category: Category, onResult: (List<CalendarEvent>) -> Boolean) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()
			clearErrorReply()

			var events: List<CalendarEvent> = emptyList()
			val db = appDb.msa2Store()

			if (category.id == -1) {
				events = db.selectCalendarEvent()
			} else if (category.id == -2) {
				events = db.selectCalendarEventKeyDate()
			} else {
				events = db.selectCalendarByCategory(category.id)
			}
			events = addMonthSeparators(events)

			withContext(Dispatchers.Main) {
				onResult(events)
			}

			showProgress(false)
		}
	}

	/**
	 * Makes a new list in which blank CalendarEvent rows, holding only a "MMM yyyy" description,
	 * open each group, and returns an empty list for empty input. A header is added whenever
	 * isSameDateAsCalendarEvent reports a difference from the event that opened the current group;
	 * for events e1, e2 in one month and e3 in the next, the output is header, e1, e2, header, e3.
	 */
	private suspend fun addMonthSeparators(list: List<CalendarEvent>): List<CalendarEvent> {
		val output: MutableList<CalendarEvent> = ArrayList()

		// The month name comes from the default locale; a new formatter is made on each call
		// rather than shared.
		val sdf = SimpleDateFormat("MMM yyyy")

		val size = list.size

		if (size == 0) {
			return output
		}
		// The first event is compared with itself in the loop, so it never adds a second leading
		// header.
		var previous = list[0]
		val header = CalendarEvent()
		header.description = sdf.format(previous.eventDate)
		output.add(header)
		for (event in list) {
			if (!event.isSameDateAsCalendarEvent(previous)) {
				val calendarEvent = CalendarEvent()
				calendarEvent.description = sdf.format(event.eventDate)
				output.add(calendarEvent)
				output.add(event)
				previous = event
			} else {
				output.add(event)
			}
		}

		return output
	}

	/**
	 * Publishes one month's locally stored events to calendarEventsFiltered without contacting the
	 * server.
	 */
	fun filterCalendarEvents(month: Int, year: Int) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()
			clearErrorReply()

			val db = appDb.msa2Store()
			val calendar = Calendar.getInstance()
			calendar.set(year, month, 1, 0, 0, 0)
			calendar.set(Calendar.MILLISECOND, 0)

			// Get the last day of the month for the second date
			val lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

			val endCalendar = Calendar.getInstance()
			endCalendar.set(year, month, lastDayOfMonth, 23, 59, 59)

			val data = db.selectCalendarEventInterval(calendar.timeInMillis, endCalendar.timeInMillis)

			withContext(Dispatchers.Main) {
				calendarEventsFiltered.value = data
			}

			showProgress(false)
		}
	}

	/**
	 * Replaces the stored calendar with the given events and returns false if any store call in
	 * the loop throws. All joins are deleted before all events, then each event is inserted with
	 * its categories, or updated if a row with its id still exists. setCategoryOrder runs in
	 * finally, so category order is recomputed even after a failure, and events already written
	 * before a failure stay in the store.
	 */
	private fun updateCalendarEvents(con: MSA2Database, events: List<CalendarEvent>): Boolean {
		val db = con.msa2Store()

		db.deleteAllCalendarJoins()
		db.deleteAllCalendarEvents()

		var maxOrder = 0
		try {
			// Any exception from the max-order query leaves maxOrder at 0.
			maxOrder = db.selectMaxOrderCalendarEvent() ?: 0
		} catch (_: Exception) {
		}

		// With maxOrder 0, three events get event_order 1, 2 and 3 in list order.
		addOrder(events, maxOrder)

		try {
			val binds: MutableList<EventCategoryBind> = ArrayList()
			for (event in events) {
				event.getEventDate()
				event.startDate
				event.endDate
				val dbEvent = db.selectCalendarEventById(event.id)
				if (dbEvent == null) {
					db.insertCalendarEvent(event)

					for (category in event.categories) {
						// Categories are matched by name, not by the id in the reply; a new one
						// takes the row id that insertCategory returns.
						val dbCategory = db.selectCategoryByName(category.category_name)
						if (dbCategory == null) {
							category.id = db.insertCategory(category).toInt()
						} else {
							category.id = dbCategory.id
						}

						// A category with no order gets a provisional one here; setCategoryOrder
						// later overwrites it.
						if (category.category_order == null) {
							category.category_order = getCategoryOrder(db, category.category_name)

							db.updateCategory(category)
						}

						// Checks the store before adding a join, so an existing event-category
						// pair is not inserted twice.
						if (!checkJoin(con, category.id, event.id)) {
							binds.add(EventCategoryBind(0, category.id, event.id))
						}
					}

					// Joins are flushed once per event, and the list is cleared so they are not
					// inserted again for the next event.
					db.insertJoinCalendar(binds)
					binds.clear()
				} else {
					// An existing row keeps its stored event_order in place of the one addOrder
					// assigned.
					event.event_order = dbEvent.event_order
					db.updateCalendarEvent(event)
				}
			}
		} catch (e: Exception) {
			Logger.logError("Laod news", e)
			return false
		} finally {
			setCategoryOrder(db)
		}

		return true
	}

	/**
	 * Returns the stored event when it exists; otherwise syncs extended events and returns the
	 * extended row, or null if it is still missing. This sync only inserts new extended rows and
	 * never updates existing ones. On a failed reply, onResult is not called.
	 */
	fun findCalendarEventPushNotification(calendarEventId: Int, onResult: (CalendarEvent?) -> Boolean) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()
			clearErrorReply()

			val lastUpdate = getConfigValS("LAST_UPDATE_CALENDAR_EXT")
			val schoolId = getConfigValS("school_id")

			val db = appDb.msa2Store()
			val dbEvent = db.selectCalendarEventById(calendarEventId)
			if (dbEvent == null) {
				val reply = api.getSchoolCalendarExt(schoolId.toString(), AppDefinition.getInstance().language.code, lastUpdate)
				if (reply != null && reply.status && reply.mData != null) {
					@Suppress("UNCHECKED_CAST")
					val events = (reply.mData) as List<CalendarEventExt>

					var dbEventExt: CalendarEventExt?
					for (event in events) {
						dbEventExt = db.selectCalendarEventExtById(event.id)

						if (dbEventExt == null) {
							db.insertCalendarEventExt(event)
						}
					}
					// The timestamp advances only after all new rows are inserted.
					putConfigValS("LAST_UPDATE_CALENDAR_EXT", reply.mLastUpdate)

					val eventExt = db.selectCalendarEventExtById(calendarEventId)
					if (eventExt != null) {
						withContext(Dispatchers.Main) {
							onResult(eventExt)
						}
					} else {
						withContext(Dispatchers.Main) {
							onResult(null)
						}
					}
				} else {
					setErrorReply(reply)
				}
			} else {
				withContext(Dispatchers.Main) {
					onResult(dbEvent)
				}

				showProgress(false)
			}

			showProgress(false)
		}
	}

	/**
	 * Syncs extended events, merging each one into its stored row, then publishes the requested
	 * one to findCalendarEvents. If the row is missing, findCalendarEvents keeps its old value.
	 */
	fun findCalendarEventById(calendarEventId: Int) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()
			clearErrorReply()

			val msa2Database = MSA2Database.get(context)
			val db = msa2Database.msa2Store()

			val lastUpdate = getConfigValS("LAST_UPDATE_CALENDAR_EXT")

			val schoolId = getConfigValI("school_id")
			val reply = api.getSchoolCalendarExt(schoolId.toString(), AppDefinition.getInstance().language.code, lastUpdate)
			if (reply.status && reply.mData != null) {
				@Suppress("UNCHECKED_CAST")
				val events = (reply.mData) as List<CalendarEventExt>

				var dbEvent: CalendarEventExt?
				for (event in events) {
					dbEvent = db.selectCalendarEventExtById(event.id)

					if (dbEvent == null) {
						db.insertCalendarEventExt(event)
					} else {
						// Merge rule: non-empty strings and non-null coordinates overwrite stored
						// values, while isAllDay and key_date are always overwritten.
						if (!TextUtils.isEmpty(event.dateStartReal)) {
							dbEvent.dateStartReal = event.dateStartReal
						}
						if (!TextUtils.isEmpty(event.dateEndReal)) {
							dbEvent.dateEndReal = event.dateEndReal
						}
						dbEvent.isAllDay = event.isAllDay
						if (!TextUtils.isEmpty(event.description)) {
							dbEvent.description = event.description
						}
						if (!TextUtils.isEmpty(event.detail)) {
							dbEvent.detail = event.detail
						}
						if (event.location_lat != null) {
							dbEvent.location_lat = event.location_lat
						}
						if (event.location_long != null) {
							dbEvent.location_long = event.location_long
						}
						dbEvent.key_date = event.key_date
						if (!TextUtils.isEmpty(event.type)) {
							dbEvent.type = event.type
						}
						if (!TextUtils.isEmpty(event.date)) {
							dbEvent.date = event.date
						}
						if (!TextUtils.isEmpty(event.time)) {
							dbEvent.time = event.time
						}
						if (!TextUtils.isEmpty(event.dateStart)) {
							dbEvent.dateStart = event.dateStart
						}
						if (!TextUtils.isEmpty(event.dateEnd)) {
							dbEvent.dateEnd = event.dateEnd
						}
						if (!TextUtils.isEmpty(event.web_link)) {
							dbEvent.web_link = event.web_link
						}

						db.updateCalendarEventExt(dbEvent)
					}
				}
				putConfigValS("LAST_UPDATE_CALENDAR_EXT", reply.mLastUpdate)

				val eventExt = db.selectCalendarEventExtById(calendarEventId)

				if (eventExt != null) {
					withContext(Dispatchers.Main) {
						findCalendarEvents.value = eventExt
					}
				}
			} else {
				setErrorReply(reply)
			}

			showProgress(false)
		}
	}

	/**
	 * Does the same sync and merge as findCalendarEventById, but gives the result to listener;
	 * listener is not called when the row is missing or the reply fails.
	 */
	fun findCalendarEventByIdLocal(calendarEventId: Int, listener: (CalendarEvent?) -> Boolean) {
		viewModelScope.launch(Dispatchers.IO) {
			showProgress()
			clearErrorReply()

			val msa2Database = MSA2Database.get(context)
			val db = msa2Database.msa2Store()

			val lastUpdate = getConfigValS("LAST_UPDATE_CALENDAR_EXT")

			val schoolId = getConfigValI("school_id")
			val reply = api.getSchoolCalendarExt(schoolId.toString(), AppDefinition.getInstance().language.code, lastUpdate)
			if (reply.status && reply.mData != null) {
				@Suppress("UNCHECKED_CAST")
				val events = (reply.mData) as List<CalendarEventExt>

				var dbEvent: CalendarEventExt?
				for (event in events) {
					dbEvent = db.selectCalendarEventExtById(event.id)

					if (dbEvent == null) {
						db.insertCalendarEventExt(event)
					} else {
						if (!TextUtils.isEmpty(event.dateStartReal)) {
							dbEvent.dateStartReal = event.dateStartReal
						}
						if (!TextUtils.isEmpty(event.dateEndReal)) {
							dbEvent.dateEndReal = event.dateEndReal
						}
						dbEvent.isAllDay = event.isAllDay
						if (!TextUtils.isEmpty(event.description)) {
							dbEvent.description = event.description
						}
						if (!TextUtils.isEmpty(event.detail)) {
							dbEvent.detail = event.detail
						}
						if (event.location_lat != null) {
							dbEvent.location_lat = event.location_lat
						}
						if (event.location_long != null) {
							dbEvent.location_long = event.location_long
						}
						dbEvent.key_date = event.key_date
						if (!TextUtils.isEmpty(event.type)) {
							dbEvent.type = event.type
						}
						if (!TextUtils.isEmpty(event.date)) {
							dbEvent.date = event.date
						}
						if (!TextUtils.isEmpty(event.time)) {
							dbEvent.time = event.time
						}
						if (!TextUtils.isEmpty(event.dateStart)) {
							dbEvent.dateStart = event.dateStart
						}
						if (!TextUtils.isEmpty(event.dateEnd)) {
							dbEvent.dateEnd = event.dateEnd
						}
						if (!TextUtils.isEmpty(event.web_link)) {
							dbEvent.web_link = event.web_link
						}

						db.updateCalendarEventExt(dbEvent)
					}
				}
				putConfigValS("LAST_UPDATE_CALENDAR_EXT", reply.mLastUpdate)

				val eventExt = db.selectCalendarEventExtById(calendarEventId)

				if (eventExt != null) {
					withContext(Dispatchers.Main) {
						listener(eventExt)
					}
				}
			} else {
				setErrorReply(reply)
			}

			showProgress(false)
		}
	}

	/**
	 * Resets findCalendarEvents so observers stop showing the last lookup.
	 */
	fun findCalendarEventByIdClear() {
		viewModelScope.launch(Dispatchers.IO) {
			withContext(Dispatchers.Main) {
				findCalendarEvents.value = null
			}
		}
	}

	/**
	 * Numbers events in list order starting at startFrom + 1; a null or empty list does nothing.
	 */
	private fun addOrder(list: List<CalendarEvent>?, startFrom: Int) {
		if (list != null && list.size > 0) {
			var order = startFrom + 1
			for (event in list) {
				event.event_order = order
				order++
			}
		}
	}

	private fun checkJoin(con: MSA2Database, category_id: Int, event_id: Int): Boolean {
		val dbSaved = con.msa2Store()
		// existJoinCalendar returns a join id; any positive value means the pair exists.
		val joinId = dbSaved.existJoinCalendar(event_id, category_id)

		return joinId > 0
	}

	/**
	 * Gives 1000 plus the category's position among the year-group categories; the third year
	 * group gets 1002. A name that is not found also gets 1000, the same as the first year group.
	 */
	private fun getCategoryOrder(db: MSAStore, name: String): Int {
		val items = db.selectCategoryYearGroups()
		val size = items.size

		for (i in 0..<size) {
			if (items[i].category_name == name) {
				return i + 1000
			}
		}

		return 1000
	}

	/**
	 * Renumbers every year-group category from 1000 and every other category from 2000, then saves
	 * them all in one updateCategories call. With three year groups, they get 1000, 1001 and 1002,
	 * and the rest start at 2000. The count it returns is not used by updateCategoryEvents'
	 * caller.
	 */
	private fun setCategoryOrder(db: MSAStore): Int {
		var startSort = 1000
		val sorted: MutableList<Category> = ArrayList()

		val yearCategory = db.selectCategoryYearGroups()
		var size = yearCategory.size
		for (i in 0..<size) {
			yearCategory[i].category_order = startSort
			startSort++
		}

		sorted.addAll(yearCategory)

		startSort = 2000
		val categories = db.selectCategoryOthers()
		size = categories.size
		for (i in 0..<size) {
			categories[i].category_order = startSort
			startSort++
		}

		sorted.addAll(categories)

		db.updateCategories(sorted)

		return sorted.size
	}
}
