/*
 * Drives a list of lottery checker cards, one per LotteryCheckerItem, whose items come from an
 * AsyncListDiffer keyed on lottery id. Each view holder shows a carousel of past results, a
 * wrapping grid of the selected result's balls and a list of the user's tickets. Selecting a
 * carousel item runs dateSelected, which shows that draw's balls and sends the tickets through
 * dispatchUserTicketUpdates. That call matches them in checkForMatchingTickets, using repository
 * prizes and, for child raffle results, getBalls. Holders share the adapter's listener,
 * showProcessing flag, transformer and disposables, so listener must be assigned before the first
 * bind.
 */
package uk.co.solrinex.multiapp.ui.checker.main

import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gtomato.android.ui.manager.CarouselLayoutManager
import com.gtomato.android.ui.widget.CarouselView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_lottery_checker.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.local.db.entities.ResultBallEntity
import uk.co.solrinex.multiapp.data.local.db.views.ResultWithBalls
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.LotteryCheckerItem
import uk.co.solrinex.multiapp.data.model.items.ResultCarouselItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.data.model.lottery.LotteryList
import uk.co.solrinex.multiapp.data.repositories.LotteryRepository
import uk.co.solrinex.multiapp.ui.common.adapters.ResultBallAdapter
import uk.co.solrinex.multiapp.ui.home.viewholders.ViewHolderProvider
import uk.co.solrinex.multiapp.util.LotteryID
import uk.co.solrinex.multiapp.util.displayIfNotEmpty
import uk.co.solrinex.multiapp.util.getCorrespondingPrize
import uk.co.solrinex.multiapp.util.getFloridaMatchConfig
import uk.co.solrinex.multiapp.util.getPrizeDisplay
import uk.co.solrinex.multiapp.util.getPrizeMatchConfig
import uk.co.solrinex.multiapp.util.inflate
import uk.co.solrinex.multiapp.util.visibleIf

/**
 * The fragment is passed on to every view holder and ticket adapter, and lotteryRepository is
 * queried only for prizes while matching tickets.
 */
@Suppress("NAME_SHADOWING")
class LotteryCheckerAdapter(
    val fragment: CheckerFragment,
    private val lotteryRepository: LotteryRepository,
) : RecyclerView.Adapter<LotteryCheckerAdapter.LotteryCheckerViewHolder>() {

    /**
     * Inner class so it can read the adapter's listener, showProcessing, previouslySelected,
     * scalingTransformer and disposables.
     */
    inner class LotteryCheckerViewHolder(
        override val containerView: View,
        val fragment: CheckerFragment,
    ) : RecyclerView.ViewHolder(containerView),
        LayoutContainer,
        ViewHolderProvider<LotteryCheckerItem> {

        /**
         * Assigned in bind and read by the touch listener and dateSelected, so reading it before
         * the first bind throws.
         */
        private lateinit var thisItem: LotteryCheckerItem

        /**
         * Mirrors the last list given to UserTicketAdapter, and dispatchUserTicketUpdates refills
         * it in place. The next bind submits this earlier content before the fresh update arrives.
         */
        private var userTickets: ArrayList<UserTicketItem.Checker> = arrayListOf()
        /**
         * Carousel positions index straight into this list, so the last index is the element that
         * was first in model.results.
         */
        private var allResults: List<ResultCarouselItem> = emptyList()

        // tapping the result balls opens the prize breakdown
        private val resultBallRecyclerItemOnTouchListener = object : RecyclerView.OnItemTouchListener {
            // Returning false lets the ball grid keep handling the touch, and every ACTION_UP
            // opens the breakdown, including the end of a drag.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_UP) {
                    listener.onPrizeBreakdownClick(currentResult, thisItem.lottery)
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        }

        private lateinit var resultBallAdapter: ResultBallAdapter

        /**
         * Configured once per holder: balls are centred in wrapping rows and get no item animator,
         * so ball changes appear without animation.
         */
        init {
            Log.d("InitLot", "LotteryCheckerViewHolder")
            val layoutManager = FlexboxLayoutManager(containerView.context)
            layoutManager.flexDirection = FlexDirection.ROW
            layoutManager.justifyContent = JustifyContent.CENTER
            layoutManager.alignItems = AlignItems.CENTER
            layoutManager.flexWrap = FlexWrap.WRAP
            containerView.resultBallRecycler.layoutManager = layoutManager
            containerView.resultBallRecycler.itemAnimator = null
            resultBallAdapter = ResultBallAdapter()
            val carousel = containerView.resultCarousel
            // Disabling clipChildren lets neighbours scaled by scalingTransformer be drawn outside
            // the carousel's bounds.
            carousel.setEnableFling(true)
            carousel.clipChildren = false
            carousel.setScrollingAlignToViews(true)

            carousel.setTransformer(this@LotteryCheckerAdapter.scalingTransformer)
            containerView.resultBallRecycler.adapter = resultBallAdapter
            // Each side of every ball gets 5 pixels, so two neighbouring balls sit 10 pixels
            // apart.
            containerView.resultBallRecycler.addItemDecoration(CustomItemDecoration(5))
            // setting your custom keys
            FirebaseCrashlytics.getInstance().setCustomKey("RecyclerView", "Lottery Checker")
        }

        /**
         * Set only in dateSelected. dispatchUserTicketUpdates checks isInitialized and passes
         * tickets through unmatched until this has been set.
         */
        private lateinit var currentResult: ResultCarouselItem

        /**
         * Writes to the adapter-wide previouslySelected, so the last card scrolled decides its
         * value.
         */
        private val onScroll = object : CarouselView.OnScrollListener() {
            override fun onScrollEnd(carouselView: CarouselView) {
                previouslySelected = carouselView.currentPosition
            }
        }

        private val onItemSelect = object : CarouselView.OnItemSelectedListener {
            override fun onItemSelected(
                carouselView: CarouselView,
                position: Int,
                adapterPosition: Int,
                adapter: RecyclerView.Adapter<*>?,
            ) {
                // runBlocking holds the calling thread until dateSelected returns, and that
                // includes the prize query run on Dispatchers.Default.
                runBlocking {
                    dateSelected(adapterPosition)
                }
            }

            override fun onItemDeselected(
                carouselView: CarouselView,
                position: Int,
                adapterPosition: Int,
                adapter: RecyclerView.Adapter<*>?,
            ) {
            }
        }

        /**
         * Steps run in this order: logo and processing flag, the results carousel, the ticket
         * list, ticket matching and edit layout, the arrow buttons, and finally timers that select
         * the last result.
         */
        override fun bind(model: LotteryCheckerItem) {
            containerView.logo.setImageResource(model.lottery.getLogo())

            containerView.processing3.visibleIf(showProcessing)
            // For example, results [A, B, C] are shown as [C, B, A], and the timers below select
            // A.
            allResults = model.results.reversed()

            thisItem = model

            containerView.resultCarousel.getLayoutManager()?.setDrawOrder(CarouselView.DrawOrder.FirstBack)
            // A new carousel adapter is made on every bind. PREVENT_WHEN_EMPTY holds back restored
            // scroll state until the adapter has items.
            val adapter = ResultCarouselAdapter(allResults)
            adapter.stateRestorationPolicy =
                RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            containerView.resultCarousel.adapter = adapter
            containerView.resultCarousel.setOnScrollListener(onScroll)
            containerView.resultCarousel.setOnItemSelectedListener(onItemSelect)

            containerView.userTicketsRecycler.itemAnimator = null
            containerView.userTicketsRecycler.apply {
                if (userTickets.size > 1) {
                    userTickets.sortWith(Comparator { first, second -> compareValues(first.id, second.id) })
                }
                this.adapter = UserTicketAdapter(
                    model.lottery,
                    listener,
                    fragment
                ).apply {
                    // A copy is submitted, so later in-place changes to userTickets leave the
                    // differ's list alone.
                    this.differ.submitList(userTickets.toList())
                }
                layoutManager = LinearLayoutManager(containerView.context)
            }

            // Both calls end in dispatchUserTicketUpdates, so tickets are dispatched at least
            // twice per bind, and three times when there are none.
            runBlocking {
                updateUserTickets(model)
                modifyViewsForEdit(model)
            }


            // The target is clamped to the last index, so with five results a tap at position 4
            // stays at 4.
            containerView.nextResult.setOnClickListener {
                containerView.resultCarousel.smoothScrollToPosition(
                    min(
                        containerView.resultCarousel.currentPosition + 1,
                        allResults.size - 1
                    )
                )
            }

            // The target is clamped at 0, so a tap on the first result scrolls nowhere.
            containerView.previousResult.setOnClickListener {
                containerView.resultCarousel.smoothScrollToPosition(
                    max(
                        containerView.resultCarousel.currentPosition - 1,
                        0
                    )
                )
            }
            // After 200 ms the carousel jumps to the last result and selects it on the main
            // thread. The 500 ms timer selects it once more.
            val d1 = Observable.timer(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe {
                containerView.resultCarousel.scrollToPosition(allResults.size - 1)
                (containerView.resultCarousel.adapter as ResultCarouselAdapter).selectAt(allResults.size - 1)
            }

            val d2 = Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe {
                (containerView.resultCarousel.adapter as ResultCarouselAdapter).selectAt(allResults.size - 1)
            }

            // Both timers stay pending in the shared CompositeDisposable until they fire or
            // cleanup clears them.
            disposables.addAll(d1, d2)

        }

        /**
         * Sets isEditing in place on the model's own ticket objects, so the flag stays on them for
         * later dispatches.
         */
        suspend fun modifyViewsForEdit(model: LotteryCheckerItem) {
            val visibility = if (model.isEditing) View.GONE else View.VISIBLE
            containerView.checkerTopCard.visibility = visibility

            model.userTickets.forEach {
                it.isEditing = model.isEditing
            }

            dispatchUserTicketUpdates(model.userTickets, model.lottery)
        }


        /**
         * An out-of-range position only logs a warning, and the balls, arrows and currentResult
         * stay as they were.
         */
        suspend fun dateSelected(pos: Int) {
            val result =
                allResults.getOrNull(pos) ?: run {
                    Log.w(javaClass.simpleName, "no result at position $pos")
                    return
                }
            Log.i("SELECTED", "${result.resultDate} select at pos $pos")

            resultBallAdapter.differ.submitList(result.ballsInSetOrder().toList())

            // With five items, position 4 hides the next arrow and position 0 hides the previous
            // one. A single item hides both arrows, and so does a missing adapter, which counts as
            // one item.
            val maxShownPosition = containerView.resultCarousel.adapter?.itemCount ?: 1
            if (pos == maxShownPosition - 1) {
                containerView.nextResult.visibility = View.INVISIBLE
            } else {
                containerView.nextResult.visibility = View.VISIBLE
            }
            if (pos == 0) {
                containerView.previousResult.visibility = View.INVISIBLE
            } else {
                containerView.previousResult.visibility = View.VISIBLE
            }

            // Must be set before the dispatch below, since matching runs only when currentResult's
            // lottery equals the one passed in.
            currentResult = result
            // The model's tickets, not the checked copies, which carry the set ids of the balls they
            // matched in the previously selected draw.
            val data = thisItem.userTickets
            val lottery = currentResult.lottery
            dispatchUserTicketUpdates(data, lottery)

            // The lambda reads currentResult when tapped, so it always opens the draw selected
            // last.
            containerView.prizeBreakdown.setOnClickListener {
                listener.onPrizeBreakdownClick(currentResult, thisItem.lottery)
            }

            // Removing first keeps repeated selections from stacking copies of the same touch
            // listener.
            containerView.resultBallRecycler.removeOnItemTouchListener(resultBallRecyclerItemOnTouchListener)
            containerView.resultBallRecycler.addOnItemTouchListener(resultBallRecyclerItemOnTouchListener)

        }

        /**
         * Dispatches the model's tickets, and when there are none it also applies the edit-mode
         * layout.
         */
        suspend fun updateUserTickets(model: LotteryCheckerItem) {

            dispatchUserTicketUpdates(model.userTickets, model.lottery)

            if (model.userTickets.isEmpty()) { // no user tickets: lay the views out as in edit mode
                containerView.shadow.visibility = View.GONE
                modifyViewsForEdit(model)
            } else {
                return
            }
        }

        /**
         * Builds the shown list, either unmatched or through checkForMatchingTickets. It sorts the
         * list by id, hands it to the ticket adapter, copies it into userTickets, and hides the
         * recycler and shadow when it is empty.
         */
        private suspend fun dispatchUserTicketUpdates(newItems: List<UserTicketItem.Checker>, lottery: Lottery) {
            val newUserTickets = arrayListOf<UserTicketItem.Checker>()
            // Before a result of this lottery is selected, tickets pass through without matching.
            if (!::currentResult.isInitialized || currentResult.lottery != lottery) {
                newUserTickets.addAll(newItems)
            } else {
                newUserTickets.clear()
                newUserTickets.addAll(checkForMatchingTickets(newItems, currentResult.balls, lottery))
            }


            if (newUserTickets.size > 1) { //only sort if there are actually multiple tickets
                newUserTickets.sortBy { it.id }
            }

            (containerView.userTicketsRecycler.adapter as UserTicketAdapter).update(newUserTickets)


            // Keeping userTickets in step with the adapter means the next bind's first submit
            // shows the same tickets.
            userTickets.clear()
            userTickets.addAll(newUserTickets)

            containerView.userTicketsRecycler.displayIfNotEmpty(userTickets)
            containerView.shadow.displayIfNotEmpty(userTickets)


        }

        /**
         * Returns one new Checker for each input ticket, in input order. Each one has rebuilt
         * balls, a prize string, child raffle counts and a flag for a draw day the ticket does not
         * cover.
         */
        private suspend fun checkForMatchingTickets(
            currentItems: List<UserTicketItem.Checker>,
            winningBalls: List<BallItem.Result>,
            lottery: Lottery,
        ): ArrayList<UserTicketItem.Checker> {
            val ticketList = arrayListOf<UserTicketItem.Checker>()


            for (ticket in currentItems) {
                Log.d("BonusCheck", "ticket: ${ticket.id}")
                val finalBalls = ArrayList(ticket.balls.map { ticketBall ->
                    // rebuilds each ticket ball, taking over the id of the winning ball it matches
                    var ballIDToCheck = ticketBall.ballId
                    // A ticket ball in set 2 is compared with winning balls of set 1.
                    if (ballIDToCheck == 2) {
                        ballIDToCheck = 1
                    }
                    // Falls back to -1 when the lottery has no multiplier set.
                    val multiplierID = lottery.ballSets.firstOrNull { it.isMultiplier }?.id ?: -1
                    var ballMatches = false
                    // Every winning ball is checked, and a match takes over that ball's id, which
                    // then feeds the later comparisons. For example, take ticket ball set 1 value
                    // 7 against a bonus ball of value 7. With hasBonus set and bonusBallID() equal
                    // to its set, matchingBonusBall is true, so the ball becomes a match with the
                    // bonus set's id.
                    for (winningBall in winningBalls) {

                        val ballMatch = winningBall.ballId == ballIDToCheck
                        // In JerseyCash5, a winning ball of set 260 matches any ticket ball of
                        // equal value, whatever the ticket ball's set.
                        val isCashFiveBonusBall = (winningBall.lottery.id == LotteryID.JerseyCash5.rawValue && winningBall.ballId == 260)
                        val valueMatch = winningBall.value == ticketBall.value

                        val isWinningBall = valueMatch && (ballMatch || isCashFiveBonusBall)

                        val matchingBonusBall = valueMatch && (lottery.hasBonus && lottery.bonusBallID() == winningBall.ballId && (ballIDToCheck == 1 || ballMatch))

                        Log.d(
                            "BonusCheck",
                            "ball(${ticketBall.ballId},${ticketBall.value})\tmatch($ballMatch,$valueMatch)\thasBonus(${lottery.hasBonus},${lottery.bonusBallID()})"
                        )
                        if (isWinningBall || matchingBonusBall) {
                            ballIDToCheck = winningBall.ballId
                            ballMatches = true
                        }
                    }
                    // a draw multiplier ball never counts as a match
                    val isTrueMatch = if (multiplierID == ticketBall.ballId) false else ballMatches

                    // The rebuilt ball keeps the ticket's value but carries the id of the winning
                    // ball it matched, and that id drives the prize config below.
                    BallItem.Match(value = ticketBall.value, isEditing = ticketBall.isEditing, match = isTrueMatch, ballId = ballIDToCheck, lottery = ticketBall.lottery)

                })

                // True when any rebuilt ball carries the multiplier set's id.
                val multiplierID = lottery.ballSets.firstOrNull { it.isMultiplier }?.id ?: -1
                val hasMultiplierMatched = finalBalls.filter { it.ballId == multiplierID }.size > 0

                val ticketMatchConfig = getPrizeMatchConfig(finalBalls, lottery, hasMultiplierMatched, ticket.ticketOptions)

                // Prizes belong to currentResult.result, which is initialized here because this
                // method is reached only after that check.
                val prizesMatches = withContext(Dispatchers.Default) {
                    lotteryRepository.getPrizes(currentResult.result, ticketMatchConfig)
                }
                // Any ticket multiplier ball turns on multiplyPrize. The drawn multiplier value is
                // passed only for lotteries with multiplyManually set.
                val userMultiplierValue = ticket.balls.firstOrNull { it.ballId == multiplierID }?.value?.toInt()
                val multiplierValueResult = if (lottery.multiplyManually) {
                    winningBalls.firstOrNull { it.ballId == multiplierID }?.value?.toInt()
                } else null
                var ticketPrize = getCorrespondingPrize(
                    ticketMatchConfig, prizesMatches,
                    multiplyPrize = userMultiplierValue != null, multiplierValue = multiplierValueResult,
                    exclusionList = lottery.multiplicationExclusionIds
                )


                // lotteries 10 and 771 are checked against the Florida match config
                if (lottery.id == 10L || (lottery.id == 771L && ticketPrize == null)) {
                    // Uses the ticket's set 184 value, or 2 when there is none, and passes 0
                    // instead when the result's revisionId is 10.
                    val userPowerballValue = finalBalls.firstOrNull { it.ballId == 184 }?.value?.toInt() ?: 2
                    ticketPrize = getCorrespondingPrize(
                        getFloridaMatchConfig(finalBalls, lottery, userPowerballValue = if (currentResult.result.revisionId?.toInt() == 10) 0 else userPowerballValue),
                        prizesMatches,
                        multiplyPrize = false, multiplierValue = null,
                        exclusionList = lottery.multiplicationExclusionIds
                    )
                }


                // An empty string when no prize was found.
                var displayPrizeValue = ticketPrize?.let {
                    getPrizeDisplay(
                        lottery.id,
                        it.id,
                        it.amount,
                        it.currency,
                        lottery.useDecimalPlaces
                    )
                } ?: ""

                // Hotpicks show a prize only when every ticket ball matched. For example, with
                // four balls and three matches, the string is cleared.
                if (lottery.isHotpicks) {
                    if(ticket.balls.size != finalBalls.filter { it.match }.size) displayPrizeValue = ""
                }
                // A specificPrize text overrides everything above, including the hotpicks
                // clearing.
                ticketPrize?.specificPrize?.let {
                    displayPrizeValue = it
                }
                // show a Win where no prize value can be displayed
                if (displayPrizeValue == "") {
                    // Needs a non-null match config and a lottery that is not hotpicks, or the
                    // MAWheelOfLuck id.
                    if (ticketMatchConfig != null && (!lottery.isHotpicks || lottery.id == LotteryID.MAWheelOfLuck.rawValue)) {
                        displayPrizeValue = "Win"
                    }
                }


                // extraResultAmount ends as the name of the last known raffle, extraResultIndexes
                // counts child results with a prize, and extraResultCount counts all child
                // results. For example, three children with two known raffles and one prize give
                // 3, 1 and the second raffle's name.
                var extraResultAmount = ""
                var extraResultCount = currentResult.childResults.size
                var extraResultIndexes = 0
                if (currentResult.childResults.isNotEmpty()) {
                    Log.d("ChildResults", currentResult.childResults.toString())
                    currentResult.childResults.forEach {
                        // only a raffle matched by exactly one lottery is checked
                        val lotteryObj = LotteryList.getRaffles().singleOrNull { lot -> lot.id == it.result.lotteryId }
                        if (lotteryObj != null) {
                            extraResultAmount = lotteryObj.localisedName()

                            val nestedLotteryWinningBalls = getBalls(ticket, it, lotteryObj)

                            val extraResultTicketMatchConfig = getPrizeMatchConfig(nestedLotteryWinningBalls, lotteryObj, false, ticket.ticketOptions)
                            // Child prizes come from currentResult.childPrizes, but the exclusion
                            // list is the parent lottery's.
                            val extraResultTicketPrize = getCorrespondingPrize(
                                extraResultTicketMatchConfig, currentResult.childPrizes,
                                multiplyPrize = false, multiplierValue = null,
                                exclusionList = lottery.multiplicationExclusionIds
                            )
                            if (extraResultTicketPrize != null) {
                                extraResultIndexes += 1
                            }

                        }

                    }
                }


                // The result date's weekday comes from the default-zone Calendar (SUNDAY = 1 to
                // SATURDAY = 7) and is compared directly with ticket.days. A missing day blanks
                // the prize and sets invalidDate.
                val calendar = Calendar.getInstance()
                calendar.time = currentResult.result.resultDate
                val hasResultWithoutTicketDate = !(ticket.days.contains(calendar.get(Calendar.DAY_OF_WEEK)))

                val finalPrizeValue = if (hasResultWithoutTicketDate) "" else displayPrizeValue

                val finalUserTicket = UserTicketItem.Checker(
                    id = ticket.id, name = ticket.name, balls = finalBalls, prize = finalPrizeValue, isEditing = ticket.isEditing, lotteryId = ticket.lotteryId,
                    generated = ticket.generated, days = ticket.days, invalidDate = hasResultWithoutTicketDate, extraResultAmount = extraResultAmount,
                    extraResultCount = extraResultIndexes, numberOfNestedLotteryResults = extraResultCount, ticketOptions = ticket.ticketOptions
                )
                ticketList.add(finalUserTicket)
            }
            return ticketList
        }

        /**
         * Applies the same spacing on all four sides of each item.
         */
        inner class CustomItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State,
            ) {
                super.getItemOffsets(outRect, view, parent, state)

                outRect.top = spacing
                outRect.left = spacing
                outRect.right = spacing
                outRect.bottom = spacing
            }
        }

    }

    /**
     * Read by bind, the touch listener and the prize breakdown click, so it must be assigned
     * before any card is bound.
     */
    lateinit var listener: CheckerFragment.OnItemClick
    /**
     * Written by every holder's onScrollEnd, so it holds whichever card finished scrolling last.
     */
    private var previouslySelected: Int = 0
    /**
     * Read only when a card binds, so changing it reaches a card on that card's next bind.
     */
    var showProcessing = false

    private val disposables = CompositeDisposable()

    /**
     * Cards count as the same item when their lottery ids match, and content changes are detected
     * with equals.
     */
    private val differCallback = object : DiffUtil.ItemCallback<LotteryCheckerItem>() {
        override fun areItemsTheSame(oldItem: LotteryCheckerItem, newItem: LotteryCheckerItem): Boolean =
            oldItem.lottery.id == newItem.lottery.id

        override fun areContentsTheSame(oldItem: LotteryCheckerItem, newItem: LotteryCheckerItem): Boolean =
            oldItem == newItem
    }

    /**
     * getItemCount and onBindViewHolder read currentList, so the displayed cards change only when
     * a list is submitted here.
     */
    val differ = AsyncListDiffer(this, differCallback)

    // shrinks the carousel items beside the selected one
    private val scalingTransformer = object : CarouselView.ViewTransformer {
        override fun onAttach(layoutManager: CarouselLayoutManager) {}

        // Scale falls from 1 at the centre to a floor of 0.8: position 0.5 gives 0.9, and position
        // 1 or beyond gives 0.8. With a 300 pixel width, position 1 is shifted 240 pixels.
        override fun transform(view: View, position: Float) {
            val scale = 1f - 0.2f * min(abs(position), 1f)
            view.translationX = position * view.measuredWidth * scale
            view.scaleX = scale
            view.scaleY = scale
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LotteryCheckerViewHolder {
        return LotteryCheckerViewHolder(parent.inflate(R.layout.item_lottery_checker, attachToRoot = false), fragment)
    }

    override fun getItemCount(): Int = differ.currentList.size

    override fun onBindViewHolder(holder: LotteryCheckerViewHolder, position: Int) {
        // A position past the current list binds nothing and leaves the holder as it was.
        differ.currentList.getOrNull(position)?.let { holder.bind(it) }
    }

    /**
     * Only the first card is rebound, so the others show the new flag on their next bind.
     */
    fun showProcessing(show: Boolean) {
        showProcessing = show
        notifyItemChanged(0)
    }

    /**
     * Cancels pending selection timers, and clear leaves the CompositeDisposable usable for later
     * binds.
     */
    fun cleanup() {
        disposables.clear()
    }

    /**
     * Returns the child result's winning balls, not the ticket's, each flagged matched or not.
     * Balls are sorted by numeric value, with nulls first, then stably by their set's index in
     * ballSets, where unknown sets get -1 and come first. A winning ball matches a ticket ball of
     * the same set and value, or a bonus-set ticket ball of equal value when the winning ball is
     * in set 1 or the same set.
     */
    private fun getBalls(ticket: UserTicketItem.Checker, result: ResultWithBalls, lottery: Lottery): ArrayList<BallItem.Match> {
        val balls = (result.balls ?: emptyList())
            .sortedBy { it.value?.toIntOrNull() }
            .sortedWith(compareBy<ResultBallEntity> { ball -> lottery.ballSets.indexOfFirst { it.id == ball.ballId } })

        return ArrayList(
            balls.map { winningBall ->

                val ballMatchInTicket = ticket.balls.any { userBall ->
                    val ballMatch = userBall.ballId == winningBall.ballId
                    val valueMatch = userBall.value == winningBall.value
                    val mainDraw = valueMatch && ballMatch
                    val bonusBall = valueMatch && lottery.hasBonus && lottery.bonusBallID() == userBall.ballId && (winningBall.ballId == 1 || ballMatch)

                    mainDraw || bonusBall
                }

                BallItem.Match(
                    match = ballMatchInTicket,
                    isEditing = false,
                    value = winningBall.value,
                    ballId = winningBall.ballId,
                    lottery = lottery
                )
            }
        )
    }
}
