package uk.co.solrinex.multiapp.util

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import uk.co.solrinex.R

/** Asks for a name for a generated ticket and hands it to onSave. */
fun Context.showSaveGeneratedTicketDialog(onSave: (String) -> Unit) {
    val input = EditText(this)
    AlertDialog.Builder(this)
        .setTitle(R.string.dialog_saveGeneratedTicket_title)
        .setView(input)
        .setPositiveButton(R.string.dialog_save) { _, _ -> onSave(input.text.toString()) }
        .setNegativeButton(R.string.dialog_cancel, null)
        .show()
}
