// Stand-in for the view accessors that the Kotlin Android Extensions compiler plugin generated from
// layout item_lottery_checker (the plugin's jar does not run in this compiler): one per id used.
package kotlinx.android.synthetic.main.item_lottery_checker.view

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.gtomato.android.ui.widget.CarouselView
import uk.co.solrinex.R

val View.resultBallRecycler: RecyclerView get() = findViewById(R.id.resultBallRecycler)
val View.resultCarousel: CarouselView get() = findViewById(R.id.resultCarousel)
val View.logo: ImageView get() = findViewById(R.id.logo)
val View.processing3: View get() = findViewById(R.id.processing3)
val View.userTicketsRecycler: RecyclerView get() = findViewById(R.id.userTicketsRecycler)
val View.nextResult: View get() = findViewById(R.id.nextResult)
val View.previousResult: View get() = findViewById(R.id.previousResult)
val View.checkerTopCard: View get() = findViewById(R.id.checkerTopCard)
val View.shadow: View get() = findViewById(R.id.shadow)
val View.prizeBreakdown: View get() = findViewById(R.id.prizeBreakdown)
