/*
 * Lets the user pick a lottery from a carousel, shows that lottery's balls in a grid, spins them
 * to generate numbers and records each finished generation. Lottery configs arrive through
 * observeVm, which builds the carousel, selects the first lottery and calls setConfig. Choosing
 * another lottery goes through lotterySelected, which swaps currentConfig and reruns
 * setLotteryStyle and setConfig. ballItems mirrors what the ball recycler shows: the generate
 * click writes values into it, and the hotpick +/- buttons and swipe-to-sort replace it through
 * updateBallRecycler. The adapter's spinning stream, subscribed in setConfig, re-enables the
 * buttons and saves the result once a spin ends.
 */
package uk.co.solrinex.multiapp.ui.numbergenerator

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gtomato.android.ui.widget.CarouselView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.data.local.prefs.AppPreferences
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.LotteryCarouselItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.ui.base.BaseFragment
import uk.co.solrinex.multiapp.ui.checker.ballselection.LotteriesCarouselAdapter
import uk.co.solrinex.multiapp.ui.checker.main.navigateSafe
import uk.co.solrinex.multiapp.ui.common.decorators.MarginItemDecoration
import uk.co.solrinex.multiapp.ui.common.widgets.DrawCountdown
import uk.co.solrinex.multiapp.ui.common.widgets.RoundedButton
import uk.co.solrinex.multiapp.ui.home.viewholders.BannerAdViewHolderProvider
import uk.co.solrinex.multiapp.ui.main.MainActivity
import uk.co.solrinex.multiapp.util.format
import uk.co.solrinex.multiapp.util.isSpecialBallId
import uk.co.solrinex.multiapp.util.sortByAscending
import uk.co.solrinex.multiapp.util.fadeIn
import uk.co.solrinex.multiapp.util.makeGone
import uk.co.solrinex.multiapp.util.makeInvisible
import uk.co.solrinex.multiapp.util.makeVisible
import uk.co.solrinex.multiapp.util.showSaveGeneratedTicketDialog
import uk.co.solrinex.multiapp.util.startFadeAnimation
import uk.co.solrinex.multiapp.util.visibleIf

/**
 * The lateinit lottery and config fields are only set once the first config list arrives in
 * observeVm, so code that may run earlier checks isInitialized first.
 */
class NumberGeneratorFragment : BaseFragment<NumberGeneratorViewModel>(R.layout.fragment_number_generator) {

    override val logTag = "NumberGeneratorFragment"

    /**
     * Indexed by the carousel's adapter position; replaced in observeVm by the lotteries that have
     * a config.
     */
    private lateinit var lotteryItems: List<LotteryCarouselItem>
    private lateinit var selectedLottery: Lottery
    /**
     * Captured when generate is tapped, so the spin-end handler can tell whether the user swiped
     * to another lottery during the spin.
     */
    private lateinit var currentlySelectedLottery: Lottery
    private lateinit var configs: List<NumberGeneratorViewModel.Config>
    private lateinit var currentConfig: NumberGeneratorViewModel.Config
    private lateinit var gestureDetector: GestureDetectorCompat
    /**
     * The fragment's copy of the shown balls; it holds the same item objects as the adapter's
     * list, so writes made after generate reach the shown items.
     */
    private val ballItems = mutableListOf<BallItem.Generated>()
    private var configsLoaded = false
    /**
     * Last carousel position reported by onScroll; starts at 0.
     */
    private var previouslySelected: Int = 0
    /**
     * Passed to saveGeneratedTicket by the save dialog; comes from the last generation or from
     * vm.generatedTicketId.
     */
    var generatedTicketId = 0L
    var generatedTicketName: String = ""

    private val onScroll: CarouselView.OnScrollListener = object : CarouselView.OnScrollListener() {
        override fun onScrolled(
            carouselView: CarouselView?,
            position: Int,
            adapterPos: Int,
            offset: Float
        ) {
            super.onScrolled(carouselView, position, adapterPos, offset)
            // Scroll callbacks fire many times within one position, so the 3 ms buzz only happens
            // when the position changes.
            if (previouslySelected != position) {
                previouslySelected = position
                val v = (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
                v.vibrate(3)
            }
        }
    }

    private val onItemSelect: CarouselView.OnItemSelectedListener =
        object : CarouselView.OnItemSelectedListener {
            override fun onItemSelected(
                carouselView: CarouselView,
                position: Int,
                adapterPosition: Int,
                adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
            ) {
                // adapterPosition is passed because lotterySelected indexes lotteryItems directly.
                lotterySelected(adapterPosition)
            }

            override fun onItemDeselected(
                carouselView: CarouselView,
                position: Int,
                adapterPosition: Int,
                adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
            ){}
        }

    override fun inject() {
        (requireContext().applicationContext as LotteryResultsApp).appComponent.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here so it exists before onViewCreated routes touches from the swipe-to-sort row
        // to it.
        gestureDetector = GestureDetectorCompat(requireContext(), SwipeToSortGestureListener())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        FirebaseCrashlytics.getInstance().setCustomKey("Fragment", "Number Generator")
        // Kept hidden until setConfig initialises the countdown for a lottery and shows it.
        requireView().findViewById<DrawCountdown>(R.id.drawCountdown).makeInvisible()
        (requireActivity() as? MainActivity)?.isAtHome()
        vm.loadData()

        // Only used here for the single-lottery check; observeVm replaces this list when configs
        // arrive.
        lotteryItems =
            AppPreferences.selectedLotteries.map{ LotteryCarouselItem(it) }

        requireView().findViewById<CarouselView>(R.id.lotteriesCarousel).apply {
            setEnableFling(true)
            setClipChildren(false)
            setExtraVisibleChilds(4)
            setScrollingAlignToViews(true)
            addItemDecoration(MarginItemDecoration(end = 5, start = 5))
        }

        // With exactly one selected lottery there is nothing to swipe between, so the carousel row
        // is hidden.
        if (lotteryItems.size == 1) {
            val carousel = requireView().findViewById<LinearLayout>(R.id.lotteryCarouselLayout)
            carousel.visibility = View.GONE
        }

        val ballAdapter = NumberGeneratorAdapter().apply {
            // A copy is submitted so later changes to ballItems don't alter the list the differ
            // holds.
            differ.submitList(ballItems.toList())
        }
        requireView().findViewById<RecyclerView>(R.id.ballRecycler).apply {
            adapter = ballAdapter
        }

        requireView().findViewById<RoundedButton>(R.id.save).setOnClickListener {
            // Saves the ticket identified by generatedTicketId under the name typed in the dialog.
            requireContext().showSaveGeneratedTicketDialog { name ->
                vm.saveGeneratedTicket(generatedTicketId, name)
            }
        }

        requireView().findViewById<RoundedButton>(R.id.viewHistory).setOnClickListener {
            // selectedLottery is lateinit, so a tap before configs arrive does nothing.
            if (this::selectedLottery.isInitialized)
                view.findNavController().navigateSafe(
                    R.id.showGeneratorHistory,
                    bundleOf(resources.getString(R.string.argument_lottery) to selectedLottery)
                )
        }

        // Returning the detector's result lets the row consume the touch so a fling can be
        // detected.
        requireView().findViewById<LinearLayout>(R.id.swipeToSort).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }

        // Both hotpick buttons start hidden; setLotteryStyle shows them only for hotpick
        // lotteries.
        requireView().findViewById<ImageView>(R.id.addHotpick)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.deleteHotpick)?.visibility = View.GONE
        setHotpickClickListeners()

    }

    /**
     * These buttons are only visible after setLotteryStyle has run, so selectedLottery is set by
     * the time they can be tapped.
     */
    private fun setHotpickClickListeners(){
        requireView().findViewById<ImageView>(R.id.addHotpick).setOnClickListener {
            val tempItems = mutableListOf<BallItem.Generated>()
            tempItems.addAll(ballItems)
            // Appends an ungenerated ball valued "0" with the first ball's ballId (0 if the list
            // is empty); for example 3 balls become 4 and the grid widens to 4 columns.
            tempItems.add(BallItem.Generated(false, "0", ballItems.firstOrNull()?.ballId ?: 0, selectedLottery))
            // A copy is passed because updateBallRecycler clears ballItems before refilling it.
            updateBallRecycler(tempItems.toList())
            checkHotpickDisabilityState()
        }

        requireView().findViewById<ImageView>(R.id.deleteHotpick).setOnClickListener {
            // Drops the last ball; an empty list is left as it is.
            if (ballItems.size > 0) {
                val tempItems = mutableListOf<BallItem.Generated>()
                tempItems.addAll(ballItems.take(ballItems.size - 1))
                updateBallRecycler(tempItems.toList())
            }
            checkHotpickDisabilityState()
        }
    }

    private enum class HotpickView{ADD, DELETE}

    //Greys-out the add/delete (+/-) hotpick buttons depending on quantity of ball items
    private fun checkHotpickDisabilityState(){
        // Disabled only at exactly one ball, so the button can't take the list below one.
        requireView().findViewById<ImageView>(R.id.deleteHotpick).isEnabled = ballItems.size != 1

        // Skipped until a config exists; add is disabled when the count equals the first config
        // ball's quantity (quantity 10: 9 balls enabled, 10 disabled) and stays enabled when the
        // config has no balls.
        if (this::currentConfig.isInitialized)
            requireView().findViewById<ImageView>(R.id.addHotpick).isEnabled = currentConfig.ballItems.firstOrNull()?.let { firstBall ->
                ballItems.size != firstBall.quantity
            } ?: true

    }

    /**
     * Callers must pass a copy, not ballItems itself, because the list is cleared before the new
     * items are added back.
     */
    private fun updateBallRecycler(
            newItems: List<BallItem.Generated>
    ) {
        (requireView().findViewById<RecyclerView>(R.id.ballRecycler).adapter as NumberGeneratorAdapter).update(newItems)
        ballItems.clear()
        ballItems.addAll(newItems)

        (requireView().findViewById<RecyclerView>(R.id.ballRecycler).layoutManager as? GridLayoutManager)?.spanCount =
                max(1, min(newItems.size, 7))
    }

    private fun lotterySelected(pos: Int) {
        // Out-of-range positions are ignored; reselecting the same lottery changes nothing.
        lotteryItems.getOrNull(pos)?.also {
            if (selectedLottery != it.lottery) {
                selectedLottery = it.lottery
                // The choice is persisted before any config is applied.
                AppPreferences.numberGeneratorLastSelectedLottery = selectedLottery

                if (configsLoaded) {
                    // If no config or more than one matches, currentConfig keeps the previous
                    // lottery's config.
                    configs.singleOrNull { config -> config.lotteryId == selectedLottery.id }?.also { config ->
                        currentConfig = config
                    }
                    val titleLabel = requireView().findViewById<TextView>(R.id.title)
                    // Style and config are applied inside the fade callback of the title.
                    titleLabel.startFadeAnimation(250) {
                        setLotteryStyle()
                        setConfig()
                    }
                }
            }
        }
    }

    private fun setLotteryStyle() {
        requireView().findViewById<TextView>(R.id.title).text =
                String.format(
                        getString(R.string.screens_numberGenerator_title),
                        selectedLottery.localisedName()
                )
        // The hotpick buttons are shown only for hotpick lotteries; checkHotpickDisabilityState
        // then sets whether each is enabled.
        requireView().findViewById<ImageView>(R.id.addHotpick).visibleIf(selectedLottery.isHotpicks)
        requireView().findViewById<ImageView>(R.id.deleteHotpick).visibleIf(selectedLottery.isHotpicks)
        checkHotpickDisabilityState()
    }

    /**
     * Rebuilds the screen from currentConfig and selectedLottery; both must be set before this
     * runs.
     */
    private fun setConfig() {
        // Sorting is offered only when no ball is ungenerated, which is also true for an empty
        // list.
        requireView().findViewById<LinearLayout>(R.id.swipeToSort).visibleIf(
                currentConfig.balls.none { !it.generated }
        )

        // History is enabled only when this lottery has a previous generation.
        requireView().findViewById<RoundedButton>(R.id.viewHistory).toggleEnabled(currentConfig.lastGenerated != null)

        // Save needs every ball generated and the last generation either missing or not yet saved
        // to the checker.
        requireView().findViewById<RoundedButton>(R.id.save).toggleEnabled(
                currentConfig.balls.none { !it.generated } && ((currentConfig.lastGenerated?.savedToChecker == false) || currentConfig.lastGenerated == null)
        )

        requireView().findViewById<DrawCountdown>(R.id.drawCountdown).bindActionButton(currentConfig.ticket, false)
        requireView().findViewById<DrawCountdown>(R.id.drawCountdown).initialise(selectedLottery, currentConfig.drawCountdown, currentConfig.nextJackpot)
        requireView().findViewById<DrawCountdown>(R.id.drawCountdown).makeVisible()

        // Keeps the last generation's id and name so the save dialog refers to it.
        currentConfig.lastGenerated?.also {
            generatedTicketId = it.id
            generatedTicketName = it.name
        }

        if (selectedLottery.hasBonus) {
            if (selectedLottery.id != 16L) {
                // Removes special balls from currentConfig.balls itself, so they stay removed when
                // this lottery is selected again.
                currentConfig.balls.removeAll { isSpecialBallId(it.ballId, selectedLottery) }
            }
        }

        // Balls with ballId 56 or 2 are left out of the grid.
        val ballsToShow = currentConfig.balls.filter { it.ballId != 56 && it.ballId != 2 }.toMutableList()
        Log.d("Balls2Show", ballsToShow.size.toString())

        // A new adapter is made on every call, so the spinning subscription below attaches to this
        // adapter.
        val adapter = NumberGeneratorAdapter().apply { differ.submitList(ballsToShow.toList()) }
        requireView().findViewById<RecyclerView>(R.id.ballRecycler).apply {
            ballItems.clear()
            ballItems.addAll(ballsToShow)
            this.adapter = adapter
        }

        (requireView().findViewById<RecyclerView>(R.id.ballRecycler).layoutManager as? GridLayoutManager)?.spanCount =
                max(1, min(ballsToShow.size, 7))

        checkHotpickDisabilityState()

        // Each setConfig call adds a subscription to disposables; true means a spin started, false
        // that it ended.
        disposables.add(
                (requireView().findViewById<RecyclerView>(R.id.ballRecycler).adapter as NumberGeneratorAdapter).spinning
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it) {
                                requireView().findViewById<LinearLayout>(R.id.swipeToSort).visibility = View.GONE
                            } else {
                                // Names the generation by its finish time: short weekday, day,
                                // short month and 24-hour time where kk runs 1–24.
                                generatedTicketName =
                                        Calendar.getInstance().time.format("EEE d MMM '@' kk':'mm")

                                // Generate comes back whichever lottery is now selected.
                                requireView().findViewById<RoundedButton>(R.id.generate)
                                        .toggleEnabled(true)

                                //Only save and view ticket history if the generated ticket is of the currently selected lottery, i.e. this may not be the case if user has generated and then swiped to different lottery before spinner stops.
                                if (currentlySelectedLottery == selectedLottery) {
                                    if(selectedLottery.isHotpicks){
                                        requireView().findViewById<ImageView>(R.id.addHotpick)?.visibility = View.VISIBLE
                                        requireView().findViewById<ImageView>(R.id.deleteHotpick)?.visibility = View.VISIBLE
                                    }

                                    requireView().findViewById<LinearLayout>(R.id.swipeToSort)
                                            .fadeIn(500)

                                    requireView().findViewById<RoundedButton>(R.id.viewHistory).toggleEnabled(true)
                                    requireView().findViewById<RoundedButton>(R.id.save).toggleEnabled(true)

                                    // ballItems now holds the values written by the generate
                                    // click.
                                    vm.saveGeneration(selectedLottery, generatedTicketName, ballItems)
                                } else {
                                    // The user swiped away mid-spin, so the buttons follow the
                                    // newly selected lottery's config instead.
                                    requireView().findViewById<RoundedButton>(R.id.viewHistory).toggleEnabled(currentConfig.lastGenerated != null)

                                    requireView().findViewById<RoundedButton>(R.id.save).toggleEnabled(
                                            currentConfig.balls.none { ball -> !ball.generated } && ((currentConfig.lastGenerated?.savedToChecker == false) || currentConfig.lastGenerated == null)
                                    )
                                }
                            }
                        }, {
                            // Stream errors are only logged.
                            it.localizedMessage?.also { message ->
                                Log.e("Generate", message)
                            }
                        })
        )
    }

    override fun observeVm() {
        vm.config.observe(this, Observer { configs ->
            val advert = vm.advert
            // A banner is shown only when the advert has a non-blank source; otherwise the view is
            // removed from layout.
            when (advert.source.isNullOrBlank()) {
                false -> {
                    requireView().findViewById<View>(R.id.bannerAdView).makeVisible()
                    val provider =
                            BannerAdViewHolderProvider(
                                    activity,
                                    requireView().findViewById(R.id.bannerAdView),
                                    "g1"
                            )
                    requireView().findViewById<View>(R.id.bannerAdView).addOnAttachStateChangeListener(
                            object : View.OnAttachStateChangeListener {
                                override fun onViewAttachedToWindow(v: View) {}
                                // The provider is cleaned up when the banner view leaves the
                                // window.
                                override fun onViewDetachedFromWindow(v: View) {
                                    provider.cleanup()
                                }
                            }
                    )
                    provider.bind(advert)
                }
                else ->{
                    requireView().findViewById<View>(R.id.bannerAdView).makeGone()
                }
            }

            // Config ids with no matching Lottery value (or more than one) are dropped.
            val lotteryItems  = configs.map { it.lotteryId }.mapNotNull { id ->
                Log.d("LotteryItems", "id: $id")
                Lottery.values().singleOrNull { it.id == id }
            }.map { LotteryCarouselItem(it) }

            this.lotteryItems = lotteryItems
            // The first lottery becomes selected; on an empty list the callback returns early,
            // leaving configsLoaded false and the carousel without an adapter.
            if (lotteryItems.isNotEmpty()) {
                selectedLottery = lotteryItems.first().lottery
                currentlySelectedLottery = lotteryItems.first().lottery

                setLotteryStyle()
            } else {
                Log.d("LotteryItems", "is empty")
                return@Observer
            }

            requireView().findViewById<CarouselView>(R.id.lotteriesCarousel).setAdapter(LotteriesCarouselAdapter(lotteryItems))
            // Infinite scrolling only with more than two lotteries.
            if (lotteryItems.size > 2) {
                requireView().findViewById<CarouselView>(R.id.lotteriesCarousel).setInfinite(true)
            }
            requireView().findViewById<CarouselView>(R.id.lotteriesCarousel).setOnScrollListener(onScroll)
            requireView().findViewById<CarouselView>(R.id.lotteriesCarousel).setOnItemSelectedListener(onItemSelect)

            // From here lotterySelected may apply configs when the carousel selection changes.
            configsLoaded = true

            this.configs = configs
            configs.singleOrNull { it.lotteryId == selectedLottery.id }?.also { config ->
                currentConfig = config
            }

            // setConfig needs currentConfig, so it runs after the lookup above.
            setOnGenerateClick()
            setConfig()

            Log.d("LotteryItems", "not empty")

        })

        // Keeps generatedTicketId in step with the view model's value, which the save dialog uses.
        vm.generatedTicketId.observe(this, Observer { ticketId ->
            generatedTicketId = ticketId
        })
    }

    private fun setOnGenerateClick() {
        requireView().findViewById<RoundedButton>(R.id.generate).setOnClickListener {
            //Hide the +/- buttons when generated (and block from being clicked)
            requireView().findViewById<ImageView>(R.id.addHotpick)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.deleteHotpick)?.visibility = View.GONE

            // All three buttons stay disabled until the adapter's spinning stream reports false.
            requireView().findViewById<RoundedButton>(R.id.generate).toggleEnabled(false)
            requireView().findViewById<RoundedButton>(R.id.save).toggleEnabled(false)
            requireView().findViewById<RoundedButton>(R.id.viewHistory).toggleEnabled(false)

            // Recorded so the spin-end handler can check the lottery did not change mid-spin.
            currentlySelectedLottery = selectedLottery
            Log.d("ballItemCount", currentConfig.ballItems.size.toString())

            // The adapter generates from the config's ball items and returns the results in order.
            val balls = (requireView().findViewById<RecyclerView>(R.id.ballRecycler).adapter as NumberGeneratorAdapter).generate(
                    currentConfig.ballItems
            )
            Log.d("BallItemsGen", balls.toString())
            // Results are copied by index into ballItems; any results past ballItems.size are
            // ignored, so 5 results with 4 shown balls fill only the first 4.
            balls.forEachIndexed { index, ball ->
                if (index < ballItems.size) {
                    ballItems[index].generated = true
                    ballItems[index].value = ball.toString()
                }
            }
        }
    }

    inner class SwipeToSortGestureListener : GestureDetector.SimpleOnGestureListener()
    {
        /**
         * Returning true claims the down event so the detector goes on to receive the fling.
         */
        override fun onDown(event: MotionEvent): Boolean
        {
            return true
        }

        override fun onFling(
                event1: MotionEvent?,
                event2: MotionEvent,
                velocityX: Float,
                velocityY: Float
        ): Boolean
        {
            // A fling in any direction sorts the balls ascending and replaces the shown list.
            val items = ballItems.sortByAscending()
            Log.d("BallItemSorted", items.toString())

            updateBallRecycler(
                    items
            )

            // The sort row stays hidden until the next spin ends and fades it back in.
            requireView().findViewById<LinearLayout>(R.id.swipeToSort).makeGone()
            return true
        }
    }
}
