/*
 * Shows a checkbox for each draw day and reports every user toggle to the listener with the day's
 * Calendar.DAY_OF_WEEK value. selectedDays is read only to set each box's checked state when it is
 * bound; the adapter never updates it.
 */
package uk.co.solrinex.multiapp.ui.checker.ballselection

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormatSymbols

/** A checkbox per draw day (Calendar.DAY_OF_WEEK values) with the day's short name. */
class DayFilterAdapter(
    private val days: List<Int>,
    private val listener: BallSelectionFragment.OnDayFilterChange,
    private val selectedDays: ArrayList<Int>
) : RecyclerView.Adapter<DayFilterAdapter.ViewHolder>() {
    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(CheckBox(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun getItemCount() = days.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val day = days[position]
        holder.checkBox.apply {
            // The listener is removed before isChecked is set, so rebinding a recycled box does
            // not report a toggle.
            setOnCheckedChangeListener(null)
            // shortWeekdays is indexed by the Calendar constants 1 (Sunday) to 7 (Saturday) in the
            // default locale; for example, 2 gives Monday's short name. days must therefore hold
            // values from 1 to 7.
            text = DateFormatSymbols.getInstance().shortWeekdays[day]
            isChecked = day in selectedDays
            setOnCheckedChangeListener { _, checked -> listener.onChange(day, checked) }
        }
    }
}
