/*
 * Lets the user pick a lottery from a carousel, choose its balls, ticket options and draw days,
 * and then either store a new ticket, update an existing one, or run a quick check. The selection
 * state for each lottery lives in the SelectionConfig list that arrives through the shared view
 * model's config LiveData. Every rebuild of the ball grid, the ticket options and the day filters
 * looks up the single config whose lottery is the same instance as selectedLottery. Changes made
 * inside those adapters come back through listener objects, which recompute whether the save
 * button is enabled. Saving reads the chosen balls and options back out of the bound view holders,
 * hands them to this screen's view model and to the shared one, and then navigates; most methods
 * return early until configs has been assigned.
 */
package uk.co.solrinex.multiapp.ui.checker.ballselection

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gtomato.android.ui.widget.CarouselView
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.LotteryResultsApp
import uk.co.solrinex.multiapp.data.model.items.BallItem
import uk.co.solrinex.multiapp.data.model.items.LotteryCarouselItem
import uk.co.solrinex.multiapp.data.model.items.UserTicketItem
import uk.co.solrinex.multiapp.data.model.lottery.Lottery
import uk.co.solrinex.multiapp.ui.base.BaseFragment
import uk.co.solrinex.multiapp.ui.checker.SharedViewModel
import uk.co.solrinex.multiapp.ui.checker.main.navigateSafe
import uk.co.solrinex.multiapp.ui.common.decorators.MarginItemDecoration
import uk.co.solrinex.multiapp.ui.common.widgets.RoundedButton
import uk.co.solrinex.multiapp.ui.common.widgets.RoundedEditText
import uk.co.solrinex.multiapp.util.LotteryID
import uk.co.solrinex.multiapp.util.isMainBallId
import uk.co.solrinex.multiapp.util.startFadeAnimation

class BallSelectionFragment : BaseFragment<BallSelectionViewModel>(R.layout.fragment_ball_selection) {

    /**
     * Recomputed from the runtime class on every read, so a subclass would log under its own name.
     */
    private val TAG: String get() = this.javaClass.simpleName
    /**
     * Casts the application context to LotteryResultsApp, so the fragment must be attached and the
     * application must be that class.
     */
    override fun inject() {
        (requireContext().applicationContext as LotteryResultsApp).appComponent.inject(this)
    }

    /**
     * Assigned only in the config observer; configsInitialised lets the other methods return
     * quietly if they run before the first emission.
     */
    private lateinit var configs: List<BallSelectionViewModel.SelectionConfig>

    private val configsInitialised get() = this::configs.isInitialized
    /**
     * Set only when a positive ticket id argument arrives; it sorts the carousel items, hides the
     * carousel and switches the title template.
     */
    private var editing = false
    /**
     * Read from the arguments; it makes the save button start a check instead of storing a named
     * ticket, and it hides the name field.
     */
    private var quickCheck = false
    var editedLottery: Lottery? = null
    /**
     * Stays 0 for a new ticket, and any positive value turns on editing.
     */
    var ticketId = 0L

    lateinit var sharedViewModel: SharedViewModel
    private lateinit var selectedLottery: Lottery
    /**
     * Kept in the same order as the carousel adapter, so a carousel adapter position indexes
     * straight into this list.
     */
    private lateinit var items: List<LotteryCarouselItem>

    /**
     * Last carousel position seen while scrolling, so the vibration fires once per position change
     * rather than on every scroll callback.
     */
    var previouslySelected = 0
    var retry = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the activity, so the configs, the ticket being edited and the checked
        // selection are shared with the other checker screens.
        sharedViewModel = ViewModelProvider(requireActivity()).get(SharedViewModel::class.java)
        quickCheck = arguments?.getBoolean(getString(R.string.argument_quick_check)) ?: false
        if (quickCheck) {
            // In quick check mode this screen asks the shared view model to load its data, which
            // leads to the config emission observed below.
            sharedViewModel.loadData()
        }
        observeVm()
        FirebaseCrashlytics.getInstance().setCustomKey("Fragment", "Ball Selection")
        return super.onCreateView(inflater, container, savedInstanceState)
    }
    override fun observeVm() {
        // Runs on every config emission: it rebuilds the carousel items, resets the selection to
        // the first item, stores the configs and rebuilds all three sections.
        sharedViewModel.config.observe(viewLifecycleOwner) {
            val lotteries: List<Lottery> = it.map { it.lottery }
            items = lotteries.map { LotteryCarouselItem(it)  }
            if (editing) {
                // Reorders the items with ItemComparator before firstOrNull below, so the order it
                // produces decides which lottery starts selected while editing.
                items = items.sortedWith(ItemComparator(this))
            }
            // The title is set here only when adding, because loadExistingTicket writes the
            // editing title itself.
            items.firstOrNull()?.lottery?.let { lottery ->
                selectedLottery = lottery
                if (!editing) {
                    setTitleText(lottery.localisedName())
                }
            } ?: run {
                if (!editing) {
                    // With no lotteries the title shows the template with an empty name, and
                    // selectedLottery stays unassigned.
                    setTitleText("")
                }
            }
            requireView().findViewById<CarouselView>(R.id.lotteriesCarousel).apply {
                setAdapter(LotteriesCarouselAdapter(items))
                // With two or fewer lotteries the carousel is not made infinite.
                if (items.size > 2)
                    setInfinite(true)
                setOnScrollListener(onScroll)
                setOnItemSelectedListener(onItemSelect)
            }
            // Assigned before the initialise calls below, because each of them returns early while
            // configs is still uninitialised.
            configs = it

            initialiseBallSelection()
            initialiseTicketOptions()
            initialiseDayFilters()

            // Loading the shared edit ticket makes vm.editTicket emit, which runs
            // loadExistingTicket now that configs exist.
            sharedViewModel.editTicket?.let { userTicketItem ->
                vm.loadTicket(userTicketItem)
                Log.d("Edit", userTicketItem.toString())
            } ?: run {
                Log.d("Edit", "No ticket")
            }

            requireView().findViewById<NestedScrollView>(R.id.rootScroll)?.let { scrollView ->
                Handler(Looper.getMainLooper()).postDelayed({
                    scrollView.scrollTo(0, 0)
                }, 20)
            }
        }

        // Each ticket that loadTicket delivers is applied to the configs and the form.
        vm.editTicket.observe(this.viewLifecycleOwner) {
            loadExistingTicket(it)
        }
    }

    private var ballValidity: List<Boolean> = listOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CarouselView>(R.id.lotteriesCarousel).apply {
            enableFling = true
            setClipChildren(false)
            // Together with setClipChildren(false), this lets neighbouring lotteries stay drawn on
            // either side of the centred one.
            extraVisibleChilds = 4
            setScrollingAlignToViews(true)
        }

        requireView().findViewById<RecyclerView>(R.id.selectionRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
        }

        requireView().findViewById<RecyclerView>(R.id.ticketOptionRecycler)?.apply {
            layoutManager = LinearLayoutManager(requireContext())
        } ?: Log.e(TAG, "ticket option recycler not find")

        requireView().findViewById<RoundedButton>(R.id.saveTicket).setOnClickListener {
            saveTicket()
        }

        requireView().findViewById<RoundedButton>(R.id.resetTicket).setOnClickListener {
            resetTicket()
        }
        // The day filters are only laid out as a two-column grid with margins outside quick check.
        if (!quickCheck) {
            requireView().findViewById<RecyclerView>(R.id.dayFiltersRecyclerView).apply {
                layoutManager = GridLayoutManager(requireContext(), 2)
                addItemDecoration(MarginItemDecoration(5, 5, 5, 5, true))
            }
        }

        requireView().findViewById<NestedScrollView>(R.id.rootScroll).let {
            it.smoothScrollTo(0,0)
        }
        // A missing argument yields 0, which leaves editing false.
        ticketId = arguments?.getLong(getString(R.string.argument_ticket_id), 0L) ?: 0
        if (ticketId > 0) {
            editing = true
            // When the ticket id is positive, the lottery argument must be present and be a
            // Lottery, or this cast throws.
            editedLottery = arguments?.getSerializable(getString(R.string.argument_lottery)) as Lottery
            // This call only has an effect once configs exist, because loadExistingTicket returns
            // early before the first config emission.
            sharedViewModel.editTicket?.let { userTicketItem ->
                vm.loadTicket(userTicketItem)
                Log.d("Edit", userTicketItem.toString())
            } ?: run {
                Log.d("Edit", "No ticket")
            }
        }
    }

    /**
     * Marks the edited lottery's ball items as selected or disabled from the ticket, copies the
     * ticket's days, rebuilds every section with the ticket, and then fills in the name and title.
     */
    private fun loadExistingTicket(existingTicket: UserTicketItem.Checker) {
        if (!configsInitialised) return
        configs.firstOrNull { selected ->
            selected.lottery.id == editedLottery?.id
        }?.let { editingLotteryConfig ->
            editingLotteryConfig.mainBallItems.forEach { ballItems ->
                var ticked = false
                // A ball matches only when both value and ballId agree; for example, ticket ball 7
                // in set 1 ticks item 7 of set 1 but not item 7 of set 2.
                for (ball in existingTicket.balls) {
                    if (ball.value == ballItems.value && ball.ballId == ballItems.ballId) {
                        ticked = true
                        break
                    }
                }
                ticked.let {
                    if (it) {
                        ballItems.selected = true
                    }
                    else {
                        // For hotpicks, unticked main balls are disabled only when the ticket is
                        // full; 3 balls against a quantity of 3 disables the rest, while 2 leaves
                        // them pickable. For any other lottery, or with no editedLottery, they are
                        // always disabled.
                        editedLottery?.let { ed ->
                            if (ed.isHotpicks) {
                                // Compares the size of the whole ticket ball list, special balls
                                // included, with the main ball quantity.
                                if (existingTicket.balls.size == editingLotteryConfig.mainBallQuantity) {
                                    ballItems.disabled = true
                                }
                            } else {
                                ballItems.disabled = true
                            }
                        } ?: run {
                            ballItems.disabled = true
                        }

                    }
                }
            }
            // Special balls have no hotpicks case, so any that don't match are always disabled.
            editingLotteryConfig.specialBallItems?.forEach { ballItems ->
                var ticked = false
                for (ball in existingTicket.balls) {
                    if (ball.value == ballItems.value && ball.ballId == ballItems.ballId) {
                        ticked = true
                        break
                    }
                }
                ticked.let {
                    if (it)
                        ballItems.selected = true
                    else
                        ballItems.disabled = true
                }
            }
            // Copied into a new list, so later day toggles change the config without touching the
            // ticket's own list.
            editingLotteryConfig.selectedDays = ArrayList(existingTicket.days)
        }
        initialiseBallSelection(existingTicket)
        initialiseTicketOptions(existingTicket)
        initialiseDayFilters()
        // An unnamed ticket leaves the field blank, and the title falls back to the default name
        // built from the lottery's name.
        requireView().findViewById<RoundedEditText>(R.id.ticketName).setText(existingTicket.name ?: "")
        val name = existingTicket.name ?:
                String.format(
                    getString(R.string.screens_ballSelection_editingTicketDefaultName),
                    editedLottery?.localisedName()
                )
        setTitleText(name)
    }

    private val onScroll = object : CarouselView.OnScrollListener() {
        override fun onScrolled(carouselView: CarouselView?, position: Int, adapterPos: Int, offset: Float) {
            super.onScrolled(carouselView, position, adapterPos, offset)
            // Vibrates for 3 ms each time scrolling crosses onto a new position.
            if (previouslySelected != position) {
                previouslySelected = position
                (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).let { vibrator ->
                    vibrator.vibrate(3)
                }
            }
        }
    }
    private val onItemSelect = object : CarouselView.OnItemSelectedListener {
        override fun onItemSelected(
            carouselView: CarouselView,
            position: Int,
            adapterPosition: Int,
            adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
        ) {
            // The adapter position is used because it indexes items directly, while the plain
            // position can differ in infinite mode.
            lotterySelected(adapterPosition)
        }

        override fun onItemDeselected(
            carouselView: CarouselView,
            position: Int,
            adapterPosition: Int,
            adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
        ) {
        }
    }

    fun lotterySelected(position: Int) {
        val item = items[position]
        // The identity check skips the rebuild when the carousel reports the lottery that is
        // already selected.
        if (selectedLottery === item.lottery)
            return
        selectedLottery = item.lottery
        val title = requireView().findViewById<TextView>(R.id.title)

        // The new title is set inside the fade animation's callback, so the text change happens as
        // part of the fade.
        startFadeAnimation(title, 250L) {
            setTitleText(item.lottery.localisedName())
        }

        initialiseBallSelection()
        initialiseTicketOptions()
        initialiseDayFilters()
        Handler(Looper.getMainLooper()).postDelayed({
            // Errors are swallowed because the view may already be gone when the delayed runnable
            // fires, and requireView then throws.
            try {
                requireView().findViewById<NestedScrollView>(R.id.rootScroll).scrollTo(0, 0)
            } catch (e: Exception) {
            }
        }, 20)
    }

    /**
     * DayFilterAdapter reports each day toggle through this interface.
     */
    interface OnDayFilterChange {
        fun onChange(day: Int, selected: Boolean)
    }

    private val dayFilterListener = object : OnDayFilterChange {
        override fun onChange(day: Int, selected: Boolean) {

            if (!configsInitialised) {
                return
            }

            // singleOrNull gives null when no config, or more than one, holds this lottery
            // instance, and the change is then ignored.
            val config = configs.singleOrNull {
                it.lottery === selectedLottery
            } ?: return

            // A newly selected day is added; a deselected day is removed, which does nothing if it
            // was absent.
            if (selected && !config.selectedDays.contains(day)) {
                config.selectedDays.add(day)
            } else {
                config.selectedDays.remove(day)
            }

            setSaveTicketState()
        }
    }

    /**
     * Shared by the ball grid and the ticket option grid; a null valid means the save state should
     * be worked out from the balls.
     */
    interface OnDisabilityStateChange {
        fun onChange(valid: Boolean?, index: Int, doScroll: Boolean)
    }

    private val listener = object : OnDisabilityStateChange {
        override fun onChange(valid: Boolean?, index: Int, doScroll: Boolean) {
            val config = configs.singleOrNull {
                it.lottery === selectedLottery
            } ?: return
            val size = config.ballItems.size
            // For example, index 1 of 4 ball sets gives 2/4 = 0.5, so the view scrolls to half the
            // scroll view's height.
            val percentage = (index + 1).toDouble() / size.toDouble()
            Log.d("ScrollHeight", "${requireView().findViewById<RecyclerView>(R.id.selectionRecycler).height}, ${percentage}, ${index+1}, $size")
            if (doScroll) {
                // Scroll proportionally to the position of the changed ball set
                requireView()
                    .findViewById<NestedScrollView>(R.id.rootScroll)
                    .let {
                        it.smoothScrollTo(0, (it.height * percentage).roundToInt())
                    }
            }
            // A non-null valid sets the button directly; null falls back to checking the bound
            // view holders.
            setSaveTicketState(valid)
        }
    }

    /**
     * Ignores valid and index and always recomputes the save state from the balls.
     */
    private val ticketOptionListener = object: OnDisabilityStateChange {
        override fun onChange(valid: Boolean?, index: Int, doScroll: Boolean) {
            Log.d(TAG, "ticker option change: $valid, index: $index")
            setSaveTicketState()
        }
    }

    /**
     * Rebuilds the day filters with the config's selectedDays list, the same list
     * dayFilterListener edits.
     */
    private fun initialiseDayFilters() {
        if (!configsInitialised) {
            return
        }
        val config = configs.singleOrNull {
            it.lottery === selectedLottery
        } ?: return
        requireView().findViewById<RecyclerView>(R.id.dayFiltersRecyclerView).apply {
            adapter = DayFilterAdapter(
                selectedLottery.drawDays,
                dayFilterListener,
                config.selectedDays
            )
        }
        requireView().findViewById<RecyclerView>(R.id.dayFiltersRecyclerView)?.adapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds the ball grid for the selected lottery, passing the edit ticket when one is being
     * loaded, and sets the button label for the current mode.
     */
    private fun initialiseBallSelection(editTicket: UserTicketItem.Checker? = null) {
        if (!configsInitialised) return
        if (quickCheck) {
            // Quick check tickets are not named
            requireView().findViewById<RoundedEditText>(R.id.ticketName).visibility = View.GONE
            requireView().findViewById<RoundedButton>(R.id.saveTicket).setText(R.string.screens_ballSelection_quickCheck)
        } else {
            requireView().findViewById<RoundedButton>(R.id.saveTicket).setText(R.string.screens_ballSelection_saveTicket)
        }

        // While editing, the carousel is hidden so the lottery cannot be changed.
        if (editing) {
            requireView().findViewById<LinearLayout>(R.id.lotteryCarouselLayout).visibility = View.GONE
        }

        requireView().findViewById<RecyclerView>(R.id.selectionRecycler).apply {
            val config = configs.singleOrNull {
                it.lottery === selectedLottery
            } ?: return@apply
            adapter = BallSelectionGridAdapter(
                config,
                listener,
                config.mainBallQuantity,
                -1,
                requireContext(),
                requireActivity(),
                editTicket
            )
        }
        // With an edit ticket the save button starts enabled; otherwise it is disabled until the
        // selections become valid.
        setSaveTicketState(editTicket != null)
        retry = 0
    }

    /**
     * Rebuilds the ticket option grid for the selected lottery, passing the edit ticket so its
     * saved options can be shown.
     */
    private fun initialiseTicketOptions(editTicket: UserTicketItem.Checker? = null) {
        if (!configsInitialised) return
        requireView().findViewById<RecyclerView>(R.id.ticketOptionRecycler).apply {
            val config = configs.singleOrNull {
                it.lottery === selectedLottery
            } ?: return
            Log.d(TAG, "edit ticket options: ${editTicket?.ticketOptions}")
            adapter = BallSelectionTicketOptionGridAdapter(
                config,
                ticketOptionListener,
                config.mainBallQuantity,
                -1,
                requireContext(),
                requireActivity(),
                editTicket
            )
        }
        requireView().findViewById<RecyclerView>(R.id.ticketOptionRecycler)?.adapter?.notifyDataSetChanged()
    }

    private fun setTitleText(name: String) {
        // Editing and adding use different templates; each receives the name through
        // String.format.
        var text = getString(if (!editing) R.string.screens_ballSelection_addTicket else R.string.screens_ballSelection_editingTicket)
        text = String.format(text, name)
        Log.i("SET TITLE", "setting to $text")
        requireView().findViewById<TextView>(R.id.title).text = text
    }
    /**
     * Enables or disables the save button, either from the given override or by checking each
     * required ball set whose view holder is bound.
     */
    private fun setSaveTicketState(override: Boolean? = null) {
        if (!configsInitialised) {
            return
        }

        val config = configs.singleOrNull {
            it.lottery === selectedLottery
        } ?: return
        val valid = ArrayList<Boolean>()
        // An override short-circuits the per-set check.
        override?.let {
            requireView().findViewById<RoundedButton>(R.id.saveTicket).apply {
                toggleEnabled(it, R.color.colorPrimary)
                alpha = 1f
            }
            return
        }

        // Only ball sets that are not optional and whose holder is currently bound are checked;
        // any other set adds nothing to valid.
        config.ballItems.forEachIndexed { index, ball ->
            if (!ball.isOptional) {
                requireView().findViewById<RecyclerView>(R.id.selectionRecycler).findViewHolderForAdapterPosition(index)?.let {
                    if (it is BallSelectionGridAdapter.BallSelectionGridViewHolder) {
                        it.containerView.findViewById<RecyclerView>(R.id.mainBallRecycler)?.let { recycler ->
                            (recycler.adapter as BallSelectionAdapter?)?.let { adapter ->
                                val selectedLength = adapter.items.count { ball -> ball.selected }
                                // For hotpicks, any selection in the set counts as valid.
                                if (selectedLottery.isHotpicks) {
                                    valid.add(selectedLength > 0)
                                } else {
                                    if (selectedLottery.id !in arrayOf(LotteryID.MAWheelOfLuck.rawValue)) {
                                        // At least the ball set's pickMin is needed, falling back
                                        // to the item's quantity; for example, pickMin 5 with 4
                                        // selected adds false.
                                        valid.add(
                                            selectedLength >= (ball.lottery.ballSets.find { it.id == ball.ballId }?.pickMin ?: ball.quantity)
                                        )
                                    } else {
                                        // Wheel of Luck is special
                                        val pickMin = selectedLottery.pickMin
                                        if (pickMin != null) {
                                            val topBallCount = adapter.items.count { ball -> ball.selected && isMainBallId(ball.ballId, selectedLottery) }
                                            valid.add(topBallCount >= pickMin)
                                        }
                                        else {
                                            valid.add(false)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Unit makes the let block yield Unit whichever branch ran.
                    Unit
                }
            }
        }
        requireView().findViewById<RoundedButton>(R.id.saveTicket).apply {
            // Enabled only when no checked set added false, so an empty list also enables it.
            toggleEnabled(!valid.contains(false), R.color.colorPrimary)
            alpha = 1f
        }
    }

    /**
     * Clears the selected and disabled flags on the balls of each bound ball-set holder; the
     * config's days and the ticket options are left unchanged.
     */
    private fun resetTicket() {
        if (!configsInitialised) return
        val config = configs.singleOrNull {
            it.lottery === selectedLottery
        }
        if (config != null) {
            for (i in 0 until config.ballItems.size) {
                requireView().findViewById<RecyclerView>(R.id.selectionRecycler).findViewHolderForAdapterPosition(i)?.let {
                    (it as? BallSelectionGridAdapter.BallSelectionGridViewHolder)
                        ?.containerView
                        ?.findViewById<RecyclerView>(R.id.mainBallRecycler)
                        ?.let { assistRecycler ->
                            (assistRecycler.adapter as? BallSelectionAdapter)?.let { mainBallAdapter ->
                                mainBallAdapter.items.forEach { ball ->
                                    ball.disabled = false
                                    ball.selected = false
                                }
                                mainBallAdapter.notifyDataSetChanged()
                            }
                        }
                    Unit
                }
            }
        }

        // After a reset the button is disabled directly, without checking the sets.
        setSaveTicketState(false)
        requireView().findViewById<NestedScrollView>(R.id.rootScroll).smoothScrollTo(0, 0)
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    fun hideKeyboardFrom(
        context: Context,
        view: View
    ) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Collects the selected balls, days and ticket options, then stores or checks the ticket
     * depending on the mode.
     */
    private fun saveTicket() {
        if (!configsInitialised) return
        val config = configs.singleOrNull {
            it.lottery === selectedLottery
        } ?: return
        val saved = mutableListOf<BallItem.UserTicket>()
        // Ball sets with ballId 2 are left out of the loop, and only holders that are currently
        // bound contribute their selected balls.
        config.ballItems.filter { it.ballId != 2 }.let { ballItems ->
            for (i in ballItems.indices) {
                // Positions at or beyond the grid's item count are skipped, and so is every
                // position when the grid has no adapter.
                if (i < (requireView().findViewById<RecyclerView>(R.id.selectionRecycler).adapter?.itemCount ?: 0)) {
                    requireView().findViewById<RecyclerView>(R.id.selectionRecycler).findViewHolderForAdapterPosition(i)?.let {
                        val ticket =
                            (it as? BallSelectionGridAdapter.BallSelectionGridViewHolder)?.containerView
                                ?.findViewById<RecyclerView>(R.id.mainBallRecycler)?.adapter as? BallSelectionAdapter

                        ticket?.items?.let { items -> saved.addAll(items.filter { item -> item.selected }) }
                    }
                }
            }
        }

        hideKeyboardFrom(requireActivity(), requireView().findViewById(R.id.saveTicket))

        // Cleared so that a later config emission does not load this ticket into the form again.
        sharedViewModel.editTicket = null

        val daysConfig = configs.firstOrNull {
            it.lottery === selectedLottery
        }
        val selectedDays = daysConfig?.selectedDays ?: listOf()

        val ticketOptions: MutableList<String> = mutableListOf()
        // Keeps an option key only when the holder at that index is switched on and its own option
        // key equals the lottery's option at that index.
        config.lottery.ticketOptions.forEachIndexed { index, option ->
            val selected = requireView().findViewById<RecyclerView>(R.id.ticketOptionRecycler).findViewHolderForAdapterPosition(index)?.let { holder ->
                (holder as? BallSelectionTicketOptionGridAdapter.BallSelectionGridViewHolder)?.let {
                    if (it.isOn()) {
                        // return@let returns from the inner let, which gives the holder's result.
                        return@let if (option.key == it.ticketOption?.key) {
                            option.key
                        } else
                            null
                    }
                    null
                }
            }
            selected?.let { ticketOptions.add(it) }
        }

        if (quickCheck) {
            vm.setQuickCheckTicket(
                selectedLottery,
                String.format(
                    getString(R.string.screens_ballSelection_editingTicketDefaultName),
                    selectedLottery.localisedName()
                ),
                saved,
                ticketOptions
            )
            // runBlocking holds the main thread until selectTicket finishes, so the selection is
            // in place before navigation.
            runBlocking {
                sharedViewModel.selectTicket(null, "", saved, selectedDays, ticketOptions)
            }

            view?.let {
                val controller = it.findNavController()
                val args = Bundle().apply {
                    putBoolean(getString(R.string.argument_quick_check), true)
                    putSerializable(resources.getString(R.string.argument_lottery), selectedLottery)
                }
                // Opens the quick check screen with the quick-check flag and the selected lottery.
                controller.navigateSafe(R.id.showQuickCheck, args)
            }

        } else {
            val inputName = requireView().findViewById<RoundedEditText>(R.id.ticketName).text
            // An empty name field is stored as a null name.
            val name = if (inputName.isEmpty()) null else inputName.toString()
            if (editing) {
                // The callback passes the update on to the shared view model for the same ticket
                // id.
                vm.updateTicket(ticketId, name, saved, selectedDays, ticketOptions) {
                    runBlocking {
                        sharedViewModel.updateTicket(ticketId, name, saved, selectedDays, ticketOptions)
                    }
                }
            } else {
                // The callback receives the new ticket's id and records the ticket in the shared
                // view model under it.
                vm.saveTicket(selectedLottery.id, name, saved, selectedDays, ticketOptions) { newTicketId ->
                    runBlocking {
                        sharedViewModel.updateTicket(newTicketId, name, saved, selectedDays, ticketOptions)
                    }
                }
            }
            // Pops back straight after starting the save or update, without waiting for the
            // callback.
            findNavController().popBackStack()
        }
    }
}
