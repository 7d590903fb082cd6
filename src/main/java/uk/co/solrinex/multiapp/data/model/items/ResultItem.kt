package uk.co.solrinex.multiapp.data.model.items

import java.util.Date
import uk.co.solrinex.multiapp.data.local.db.entities.ResultEntity

/** A draw result the screens can show the prizes of. */
interface ResultItem {
    val result: ResultEntity
    val resultDate: Date get() = result.resultDate
}
