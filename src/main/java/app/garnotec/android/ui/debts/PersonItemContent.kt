package app.garnotec.android.ui.debts

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import app.garnotec.android.data.Book
import app.garnotec.android.data.ChequeRecord
import app.garnotec.android.data.PersonEntry
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.cheques.ChequeCardActions
import app.garnotec.android.ui.cheques.ChequeCardView
import app.garnotec.android.ui.form.SheetRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the PersonRow at each lazy-list index inside a Box; callbacks are remembered per item and
 * rebuilt only when their listed keys change.
 */
class PersonItemContent(private val items: List<PersonRow>, private val book: Book, private val rates: Map<String, Double>, private val today: String, private val areRemindersOn: Boolean, private val isClearedOpenState: MutableState<Boolean>, private val onSheet: (SheetRequest) -> Unit, private val personId: String, private val history: List<HistoryRow>, private val cleared: List<ChequeRecord>, private val entries: List<PersonEntry>, private val feedbackState: MutableState<CardFeedback>, private val pageLineState: MutableState<PageLine>, private val coroutineScope: CoroutineScope, private val services: Services, private val sheetState: MutableState<SheetRequest?>, private val scrollTargetState: MutableState<String?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override fun invoke(`$this$itemsIndexed`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
    var `$changed` = `$changed`
    sourceInformation(`$composer`, "CN(it)214@10668L26:LazyDsl.kt#428nma")
    // Mask 6 holds the scope's state: 4 when it changed, 2 when not; computed only if the caller
    // left it unset.
    if (`$changed` and 6 == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(`$this$itemsIndexed`)) 4 else 2)
    }
    // Same for the index in mask 48: 32 changed, 16 unchanged.
    if (`$changed` and 48 == 0) {
      `$changed` = `$changed` or (if (`$composer`.changed(index)) 32 else 16)
    }
    // Skipping needs bits 128, 16 and 2 set and bit 0 clear (146 = 128 + 16 + 2), so a scope or
    // index marked changed recomposes.
    if (`$composer`.shouldExecute(`$changed` and 147 != 146, `$changed` and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(2039820996, `$changed`, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
      }
      // Throws IndexOutOfBoundsException when index is outside items.
      val row = items[index]
      `$composer`.startReplaceGroup(1325697751)
      sourceInformation(`$composer`, "CN(row)*257@12538L890:PersonScreen.kt#kk32d1")
      val isFull = row is PersonRow.History
      val modifier = if (isFull) Modifier else Modifier.padding(bottom = 12.dp)

      // Each row sits in a Box; only history rows go without bottom padding.
      sourceInformationMarkerStart(`$composer`, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
      val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
      sourceInformationMarkerStart(`$composer`, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
      val compositeKeyHash = `$composer`.compositeKeyHashCode.hashCode()
      val localMap = `$composer`.currentCompositionLocalMap
      val materialized = `$composer`.materializeModifier(modifier)
      val factory = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
      // invalidApplier throws; the Box node is built only under an Applier.
      if (`$composer`.applier !is Applier<*>) {
        invalidApplier()
      }
      `$composer`.startReusableNode()
      // A new node is created only while inserting; otherwise the node already in this slot is
      // reused and just updated.
      if (`$composer`.inserting) {
        `$composer`.createNode(factory)
      } else {
        `$composer`.useNode()
      }
      val updater = Updater<ComposeUiNode>(`$composer`)
      updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      updater.set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
      updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
      updater.set(materialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(`$composer`, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
      sourceInformationMarkerStart(`$composer`, 494796741, "C:PersonScreen.kt#kk32d1")
      // Every branch opens a group with its own key, so a row that changes type replaces its
      // content instead of updating it.
      when (row) {
        is PersonRow.Balance -> {
          `$composer`.startReplaceGroup(985793513)
          sourceInformation(`$composer`, "258@12606L56")
          BalanceCard(row.blocks, book.baseCurrency, rates, today, `$composer`, 0)
          `$composer`.endReplaceGroup()
        }

        is PersonRow.Cheque -> {
          `$composer`.startReplaceGroup(985796911)
          sourceInformation(`$composer`, "259@12706L254")
          // Only the card whose id matches the notice's cheque gets the notice; hasUndoFailed goes
          // to every card.
          ChequeCardView(row.cheque, today, book.baseCurrency, rates, feedbackState.value.notice?.let { notice ->
                    if (chequeId(notice) == row.cheque.id) notice else null
                  }, feedbackState.value.hasUndoFailed, areRemindersOn, actionsFor(feedbackState, pageLineState, coroutineScope, services, onSheet, sheetState, personId, entries, row.cheque), `$composer`, ChequeCardActions.`$stable` shl 21 or ChequeRecord.`$stable`)
          `$composer`.endReplaceGroup()
        }

        is PersonRow.ClearedToggle -> {
          `$composer`.startReplaceGroup(985806491)
          sourceInformation(`$composer`, "263@13051L34,263@13011L74")
          val count = row.count
          // Reading the state here ties this item's recomposition to the toggle.
          val isOpen = isClearedOpenState.value
          sourceInformationMarkerStart(`$composer`, 985807731, "CC(remember):PersonScreen.kt#9igjgp")
          // Rebuilt only if a different state object arrives; the action reads the value when it
          // runs.
          val changed = `$composer`.changed(isClearedOpenState)
          var onToggle = `$composer`.rememberedValue()
          if (changed || onToggle == Composer.Empty) {
            onToggle = ToggleClearedAction(isClearedOpenState)
            `$composer`.updateRememberedValue(onToggle)
          }
          sourceInformationMarkerEnd(`$composer`)
          ClearedToggle(count, isOpen, onToggle as () -> Unit, `$composer`, 0)
          `$composer`.endReplaceGroup()
        }

        PersonRow.AddCheque -> {
          `$composer`.startReplaceGroup(985810269)
          sourceInformation(`$composer`, "264@13143L62,264@13129L76")
          sourceInformationMarkerStart(`$composer`, 985810703, "CC(remember):PersonScreen.kt#9igjgp")
          // Only onSheet and personId invalidate it; the feedback and page-line states captured
          // first are kept.
          val invalid = `$composer`.changed(onSheet) or `$composer`.changed(personId)
          var onAdd = `$composer`.rememberedValue()
          if (invalid || onAdd == Composer.Empty) {
            onAdd = AddChequeAction(personId, onSheet, feedbackState, pageLineState)
            `$composer`.updateRememberedValue(onAdd)
          }
          sourceInformationMarkerEnd(`$composer`)
          AddChequeLink(onAdd as () -> Unit, `$composer`, 0)
          `$composer`.endReplaceGroup()
        }

        is PersonRow.HistoryHeader -> {
          `$composer`.startReplaceGroup(985814283)
          sourceInformation(`$composer`, "265@13256L26")
          HistoryHeader(row.isEmpty, `$composer`, 0)
          `$composer`.endReplaceGroup()
        }

        is PersonRow.History -> {
          `$composer`.startReplaceGroup(985816610)
          sourceInformation(`$composer`, "266@13383L25,266@13327L81")
          val historyRow = row.row
          val rowIndex = row.index
          val historySize = history.size
          sourceInformationMarkerStart(`$composer`, 985818346, "CC(remember):PersonScreen.kt#9igjgp")
          // changedInstance compares by identity, so any new list or row instance rebuilds the tap
          // action; scroll, feedback and page-line states are not keys.
          val invalid = `$composer`.changedInstance(cleared) or `$composer`.changed(isClearedOpenState) or `$composer`.changedInstance(entries) or `$composer`.changed(onSheet) or `$composer`.changed(personId) or `$composer`.changedInstance(row)
          var onTap = `$composer`.rememberedValue()
          if (invalid || onTap == Composer.Empty) {
            onTap = HistoryTapAction(row, entries, personId, feedbackState, pageLineState, cleared, isClearedOpenState, scrollTargetState, onSheet)
            `$composer`.updateRememberedValue(onTap)
          }
          sourceInformationMarkerEnd(`$composer`)
          HistoryRowView(historyRow, today, rowIndex, historySize, onTap as () -> Unit, `$composer`, HistoryRow.`$stable`)
          `$composer`.endReplaceGroup()
        }

        else -> {
          `$composer`.startReplaceGroup(985792510)
          `$composer`.endReplaceGroup()
          throw NoWhenBranchMatchedException()
        }
      }
      // Ends pair with starts in reverse: two content markers, the node, then ReusableComposeNode,
      // Layout and Box.
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // With inputs unchanged, the Box and its content from the previous pass are kept.
      `$composer`.skipToGroupEnd()
    }
  }
}
