/*
 * Holds one day's availability as a list of time slots kept in start order, along with a list of
 * assignment entries, and provides the ways to edit that list. addSlot is the core insertion: it
 * rejects overlaps, joins the new slot to neighbours that are at most a minute away, and otherwise
 * inserts it in order. insertSlot and addSlotOnSameDay build on addSlot, while extendSlotEnd,
 * moveSlotStart and removeSlot edit slots by list index and do their own neighbour checks.
 * isFullyCovered and addSlot depend on the start order. copy makes an independent twin for
 * editing, and isDifferentFrom and replaceSlots compare an edited list and write it back.
 */
package com.caldatro.app.schedule;

import android.content.Context;
import android.util.Log;

import com.caldatro.app.api.WeeklyAvailability;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CustomCalendarDay implements Serializable {

    private Calendar date;
    private ArrayList<AssignmentInfo> exceptions;
    /**
     * Expected to be in ascending start order with no overlaps; addSlot finds its insert position
     * and isFullyCovered walks the gaps on that assumption.
     */
    private ArrayList<WeeklyAvailability.TimeSlot> slots;
    /**
     * Only setFreeDay changes this; resetToFreeDay and fillWholeDay leave it alone, and copy does
     * not carry it over, so a copy starts as false.
     */
    private boolean freeDay;
    /**
     * Transient, so it is not serialized and is null on a deserialized instance; copy passes the
     * same reference on.
     */
    private transient Context context;

    public CustomCalendarDay(Context context, Calendar date) {
        this.context = context;
        // Cloned so that later changes to the caller's Calendar cannot move this day.
        this.date = (Calendar)date.clone();
        exceptions = new ArrayList<>();
        slots = new ArrayList<>();
        freeDay = false;
    }

    public void addException(AssignmentInfo event) {
        exceptions.add(event);
    }

    /**
     * With an unavailable slot, the range is cut out of every available slot. With an available
     * slot, existing slots it overlaps are dropped unless one already contains it, and the slot is
     * then added through addSlot.
     */
    public void insertSlot(WeeklyAvailability.TimeSlot slot) {
        if(!slot.isAvailable()) {
            // an unavailable slot is cut out of the existing available slots
            ArrayList<WeeklyAvailability.TimeSlot> newSlots = new ArrayList<>();
            for(WeeklyAvailability.TimeSlot current : slots) {
                // False only when the blocked range covers current completely; such a slot goes to
                // the continue below and is dropped.
                if(slot.getStart().after(current.getStart()) || slot.getEnd().before(current.getEnd())) {
                    // The blocked range lies wholly before or after current, so current is kept
                    // unchanged.
                    if (slot.getEnd().before(current.getStart())) {
                        newSlots.add(current.clone());
                    } else {
                        if (slot.getStart().after(current.getEnd())) {
                            newSlots.add(current.clone());
                        } else {
                            // Strictly inside, so the slot is split; for example, 09:00–17:00 with
                            // 12:00–13:00 blocked becomes 09:00–11:59:59 and 13:00:01–17:00.
                            if (slot.getStart().after(current.getStart()) && slot.getEnd().before(current.getEnd())) {
                                try {
                                    Calendar startTime = slot.getStart();
                                    // The one-second step keeps the remaining piece from touching
                                    // the blocked range.
                                    startTime.add(Calendar.SECOND, -1);
                                    WeeklyAvailability.TimeSlot slot1 = new WeeklyAvailability.TimeSlot(
                                            current.getStart(),
                                            startTime,
                                            true
                                    );
                                    newSlots.add(slot1);
                                    Calendar endTime = slot.getEnd();
                                    endTime.add(Calendar.SECOND, +1);
                                    WeeklyAvailability.TimeSlot slot2 = new WeeklyAvailability.TimeSlot(
                                            endTime,
                                            current.getEnd(),
                                            true
                                    );
                                    newSlots.add(slot2);
                                } catch(Exception e) {
                                    // If a piece cannot be built, it is simply left out of the new
                                    // list.
                                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                                }
                            } else {
                                // The blocked range covers the head of current, so only the tail
                                // after its end is kept.
                                if (!slot.getStart().after(current.getStart())) {
                                    try {
                                        Calendar endTime = slot.getEnd();
                                        endTime.add(Calendar.SECOND, +1);
                                        WeeklyAvailability.TimeSlot newSlot = new WeeklyAvailability.TimeSlot(
                                                endTime,
                                                current.getEnd(),
                                                true
                                        );
                                        newSlots.add(newSlot);
                                    } catch(Exception e) {
                                        Log.e(ErrorReporter.getStepTag(), "Exception", e);
                                    }
                                } else {
                                    // The blocked range covers the tail of current, so only the
                                    // head before its start is kept.
                                    try {
                                        Calendar startTime = slot.getStart();
                                        startTime.add(Calendar.SECOND, -1);
                                        WeeklyAvailability.TimeSlot newSlot = new WeeklyAvailability.TimeSlot(
                                                current.getStart(),
                                                startTime,
                                                true
                                        );
                                        newSlots.add(newSlot);
                                    } catch(Exception e) {
                                        Log.e(ErrorReporter.getStepTag(), "Exception", e);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    continue;
                }
            }
            // The whole list is replaced at once, because removing and adding while iterating over
            // slots would break the loop.
            slots.clear();
            slots.addAll(newSlots);
        } else {
            int i = 0;
            boolean added = false;
            for (; i < slots.size(); i++) {
                WeeklyAvailability.TimeSlot current = slots.get(i);
                //if contained or overlapping
                if (!current.getEnd().before(slot.getStart()) && !current.getStart().after(slot.getEnd())) {
                    //handle 1 second overlap
                    if(current.getStart().getTimeInMillis() - slot.getStart().getTimeInMillis() > 1000L ||
                            slot.getEnd().getTimeInMillis() - current.getEnd().getTimeInMillis() > 1000L
                    ) {
                        slots.remove(i);
                        // Step back, because the removal shifted the next element into index i.
                        i--;
                    } else {
                        added = true;
                    }
                }
            }
            // If any existing slot already contains the new one, nothing is added.
            if (!added) {
                boolean result = addSlot(slot.clone());
                if (!result)
                    Log.e(ErrorReporter.getStepTag(), "The exception couldn't be added " + slot.formatRange());
            }
        }
    }

    /**
     * Moves the slot's start and end onto this day's date while keeping the time of day, and keeps
     * its availability. The addSlot result is ignored, and an exception from the TimeSlot
     * constructor is passed to the caller.
     */
    public void addSlotOnSameDay(WeeklyAvailability.TimeSlot slot) throws Exception {
        Calendar start = (Calendar)slot.getStart().clone();
        Calendar end = (Calendar)slot.getEnd().clone();
        Calendar dayStart = getDate();
        // The year is aligned first, so the day-of-year difference is then taken within the target
        // year.
        start.add(Calendar.YEAR, dayStart.get(Calendar.YEAR) - start.get(Calendar.YEAR));
        start.add(Calendar.DAY_OF_YEAR, dayStart.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR));
        end.add(Calendar.YEAR, dayStart.get(Calendar.YEAR) - end.get(Calendar.YEAR));
        end.add(Calendar.DAY_OF_YEAR, dayStart.get(Calendar.DAY_OF_YEAR) - end.get(Calendar.DAY_OF_YEAR));
        WeeklyAvailability.TimeSlot newSlot = new WeeklyAvailability.TimeSlot(start, end, slot.isAvailable());
        addSlot(newSlot);
    }

    /**
     * Returns the live list, which the fragment and copy change directly.
     */
    public List<WeeklyAvailability.TimeSlot> getSlots() {
        return slots;
    }

    public Calendar getDate() {
        return date;
    }

    public boolean hasExceptions() {
        return !exceptions.isEmpty();
    }

    public boolean hasSlots() {
        return !slots.isEmpty();
    }

    public boolean hasSlotsOnly() {
        return exceptions.isEmpty() && !slots.isEmpty();
    }

    /**
     * Walks the slots from the start of the day, and each slot must begin less than 2 minutes
     * after the previous end. For example, 00:00–12:00 and 12:01–23:59 gives gaps of 0 and 1
     * minute, so coverage depends only on the last gap to AppUtils' end of day. An empty list
     * compares the whole day and returns false.
     */
    public boolean isFullyCovered() {
        Calendar firstTime = AppUtils.startOfDay((Calendar) date.clone());
        Calendar lastTime = firstTime;
        for (WeeklyAvailability.TimeSlot slot : slots) {
            // A slot that starts before lastTime gives a negative difference and also passes.
            if(slot.getStart().getTimeInMillis() - lastTime.getTimeInMillis() < (60_000L * 2)) {
                lastTime = slot.getEnd();
            } else {
                return false;
            }
        }
        if(AppUtils.endOfDay((Calendar)date.clone()).getTimeInMillis() - lastTime.getTimeInMillis()
                < (60_000L * 2)) return true;
        return false;
    }

    public boolean isFreeDay() {
        return freeDay;
    }

    /**
     * Failure leaves the list empty, because it was cleared first.
     */
    public void resetToFreeDay() {
        slots.clear();
        try {
            slots.add(createWholeDaySlot(true));
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error! during setFreeDay action", e);
        }
    }

    /**
     * Same as resetToFreeDay, but reports success, so callers can react to a failed slot creation.
     */
    public boolean fillWholeDay() {
        try {
            slots.clear();
            slots.add(createWholeDaySlot(true));
            return true;
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error! Addign full day shift", e);
        }
        return false;
    }

    public boolean addSlot(WeeklyAvailability.TimeSlot slot) {
        int i = 0;
        for ( WeeklyAvailability.TimeSlot current : slots ) {
            // Finds i, the index of the first slot that starts after the new one. Slots entirely
            // before the new one advance i, and any overlap, even a single shared instant, rejects
            // the insert.
            if ( !slot.getStart().before(current.getStart()) || !slot.getEnd().before(current.getStart()) ) {
                if ( slot.getStart().after(current.getEnd()) && slot.getEnd().after(current.getEnd()) ) {
                    i++;
                    continue;
                }
                return false;
            }
            break;
        }

        final WeeklyAvailability.TimeSlot previousSlot = i == 0 ? null : slots.get( i - 1 );
        final WeeklyAvailability.TimeSlot nextSlot = i<slots.size() ? slots.get( i ) : null;

        // Neighbours are joined when the gap is at most a minute. For example, with 09:00–10:00
        // and 11:00–12:00, adding 10:00:30–10:59:30 yields one slot, 09:00–12:00.
        if ( previousSlot != null && isNear( previousSlot, slot ) ) {
            if ( nextSlot != null && isNear( slot, nextSlot ) ) {
                final WeeklyAvailability.TimeSlot previousCopy = previousSlot.clone();
                final WeeklyAvailability.TimeSlot nextCopy = nextSlot.clone();

                slots.remove( previousSlot );
                // Both neighbours are removed before the merged slot is built, so if construction
                // fails the method returns false with both of them already gone.
                slots.remove( nextSlot );

                try {
                    // The merged slot is always marked available, whatever the flags of its parts.
                    final WeeklyAvailability.TimeSlot merged = new WeeklyAvailability.TimeSlot( previousCopy.getStart(), nextCopy.getEnd(), true );
                    slots.add( i - 1, merged );
                } catch(Exception e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    return false;
                }
            } else {
                // Existing slot objects are edited in place rather than replaced.
                previousSlot.setEnd( slot.getEnd() );
            }
        } else if ( nextSlot != null && isNear( slot, nextSlot ) ) {
            nextSlot.setStart( slot.getStart() );
        } else {
            slots.add(i, slot);
        }
        return true;
    }

    public List<AssignmentInfo> getExceptions() {
        return exceptions;
    }

    /**
     * Succeeds only when endTime is after the slot's start and the next slot (if any) starts
     * strictly after endTime. The index must be valid, or ArrayList throws.
     */
    public boolean extendSlotEnd( int index, Calendar endTime ) {
        final WeeklyAvailability.TimeSlot currentSlot = slots.get( index );

        if ( !endTime.after( currentSlot.getStart() ) ) {
            return false;
        }

        WeeklyAvailability.TimeSlot nextSlot = null;

        if ( index < slots.size()-1 ) {
            nextSlot = slots.get( index + 1 );
        }

        if ( nextSlot == null || nextSlot.getStart().after( endTime ) ) {

            // An end in the 23:59 minute is pushed to 23:59:59, which also changes the caller's
            // Calendar, so the day can count as fully covered.
            if (endTime.get(Calendar.HOUR_OF_DAY) == 23 && endTime.get(Calendar.MINUTE) == 59) {
                endTime.add(Calendar.SECOND, 59 - endTime.get(Calendar.SECOND));
            }
            currentSlot.setEnd( endTime );

            return true;
        }

        return false;
    }

    /**
     * Compares position by position with matchesSlot, so the same slots in a different order count
     * as different; a size mismatch is always different.
     */
    public boolean isDifferentFrom( final List<WeeklyAvailability.TimeSlot> listOfSlots ) {
        if ( slots.size() == listOfSlots.size() ) {
            for ( int i=0; i<slots.size(); i++ ) {
                if ( !slots.get( i ).matchesSlot( listOfSlots.get( i ) ) ) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public void removeSlot( int index ) {
        // Neighbouring slots are not merged after the removal.
        slots.remove( index );
    }

    public void setFreeDay( final boolean freeDay ) {
        this.freeDay = freeDay;
    }

    // true when the second slot starts at most one minute after the first one ends
    private boolean isNear(WeeklyAvailability.TimeSlot first, WeeklyAvailability.TimeSlot second ) {
        // An overlap gives a negative gap, and that also counts as near.
        return second.getStart().getTimeInMillis() - first.getEnd().getTimeInMillis()
                <= 1000 * 60;
    }

    /**
     * Deep copy of the assignments and slots; the constructor clones the date, and freeDay is not
     * carried over.
     */
    public CustomCalendarDay copy() throws Exception {
        CustomCalendarDay o = new CustomCalendarDay(context, date);
        for(AssignmentInfo e : exceptions) {
            o.getExceptions().add(e.clone());
        }
        for(WeeklyAvailability.TimeSlot s : slots) {
            o.getSlots().add(s.clone());
        }
        return o;
    }

    public boolean moveSlotStart( final int index, final Calendar startTime ) {
        final WeeklyAvailability.TimeSlot currentSlot = slots.get( index );

        // startTime must be before the slot's end, and the previous slot must end strictly before
        // it.
        if ( !startTime.before( currentSlot.getEnd() ) ) {
            return false;
        }

        WeeklyAvailability.TimeSlot prevSlot = null;

        if ( index > 0 ) {
            prevSlot = slots.get( index - 1 );
        }

        if ( prevSlot == null || prevSlot.getEnd().before( startTime ) ) {
            currentSlot.setStart( startTime );

            return true;
        }

        return false;
    }

    /**
     * Stores clones, so later edits to the passed list do not reach this day; returns whether
     * anything changed.
     */
    public boolean replaceSlots( final List<WeeklyAvailability.TimeSlot> listOfSlots ) {
        if ( isDifferentFrom( listOfSlots ) ) {
            slots.clear();
            for ( final WeeklyAvailability.TimeSlot slot : listOfSlots ) {
                slots.add( slot.clone() );
            }

            return true;
        }

        return false;
    }
    
    private WeeklyAvailability.TimeSlot createWholeDaySlot(boolean available) throws Exception {
        return new WeeklyAvailability.TimeSlot(AppUtils.startOfDay(date), AppUtils.endOfDay(date), available);
    }

}
