/*
 * Shows a bottom sheet for adding a custom category in the entry pad's current direction, and for
 * removing that direction's existing custom categories. Adding first asks the pad for a plan. The
 * plan selects an existing category, restores a removed one or creates a new one through the book
 * repository; the result goes back to the pad and the sheet closes. Removing goes through a
 * confirmation dialog, then the repository, then the pad. Both paths share the busy flag, which
 * lets only one repository call run at a time, and the failed flag, which shows an error line
 * while the sheet stays open.
 */
package app.garnotec.android.ui.entry

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.BookRepository
import app.garnotec.android.data.Category
import app.garnotec.android.ui.categoryName
import app.garnotec.android.ui.form.ErrorLine
import app.garnotec.android.ui.form.FieldLabel
import app.garnotec.android.ui.form.PillRow
import app.garnotec.android.ui.form.PrimaryButton
import app.garnotec.android.ui.theme.card
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.muted
import app.garnotec.android.ui.theme.red
import app.garnotec.android.ui.theme.border as borderColor
import app.garnotec.core.MoneyDirection
import app.garnotec.core.categoryNameInput
import app.garnotec.core.cleanCategoryName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Add a customized category: a name, entered in the direction it will
 * categorize. Cancel and Add share the bottom row.
 *
 * The chips of this direction's existing customs are here too, each with a
 * ✕ that asks for confirmation before removing the category.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategorySheet(
    pad: EntryPadState,
    books: BookRepository,
    bookId: String,
    onClose: () -> Unit,
) {
    // The context goes into the add plan's lambda, which turns a category into its display name
    // through categoryName.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    var name by remember { mutableStateOf("") }
    // Set by a failed add or remove; only a successful remove sets it back to false.
    var failed by remember { mutableStateOf(false) }
    // Guards both add and remove; while true, Add is disabled and a confirmed removal does
    // nothing.
    var busy by remember { mutableStateOf(false) }
    // A non-null value opens the confirmation dialog for that category; null hides it.
    var confirmingRemove by remember { mutableStateOf<Category?>(null) }
    // Recomputed on each recomposition, so Add is disabled and Done does nothing when
    // cleanCategoryName leaves nothing or a call is pending.
    val canAdd = cleanCategoryName(name).isNotEmpty() && !busy

    // Only picks the wording and color of the direction helper; the add plan and the repository
    // read pad.direction themselves.
    val isOut = pad.direction == MoneyDirection.MONEY_OUT

    // Keyed on Unit, so it runs once when the sheet enters composition. runCatching swallows any
    // exception from requestFocus, and the sheet still works without initial focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Called by both the keyboard's Done action and the Add button. It rechecks canAdd because
    // Done does not go through the button's enabled state.
    fun add() {
        if (!canAdd) return
        // A null plan returns before busy is set, so nothing happens: no error and the sheet stays
        // open.
        val plan = pad.planCategoryAdd(name) { categoryName(context, it) } ?: return
        busy = true
        scope.launch {
            try {
                // Select only looks the category up in the pad; Restore and Create suspend on the
                // repository.
                val category = when (plan) {
                    is CategoryAddPlan.Select -> pad.categoryById(plan.id)
                    is CategoryAddPlan.Restore -> books.restoreCategory(plan.id)
                    is CategoryAddPlan.Create -> books.addCategory(bookId, pad.direction, plan.name)
                }
                // When the lookup or restore yields null, nothing is marked, but the sheet still
                // closes.
                category?.let(pad::markCategoryAdded)
                onClose()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not logged or shown as a failed
                // add.
                throw e
            } catch (e: Exception) {
                // Keep the sheet open so the person can retry or cancel.
                Log.e("CategorySheet", "add failed", e)
                failed = true
            } finally {
                // Runs after success, failure or cancellation, so Add becomes usable again in
                // every case.
                busy = false
            }
        }
    }

    // The dialog is composed before the sheet and is driven only by confirmingRemove.
    confirmingRemove?.let { category ->
        AlertDialog(
            onDismissRequest = { confirmingRemove = null },
            title = { Text(stringResource(R.string.categories_remove_confirm, categoryName(category))) },
            text = CategorySheetContent.removeBody,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingRemove = null
                        if (busy) return@TextButton
                        if (pad.categoryById(category.id)?.isRemoved == true) {
                            // The dialog closes first; a tap while busy, or on a category the pad
                            // already marks removed, then does nothing more.
                            return@TextButton
                        }
                        busy = true
                        scope.launch {
                            try {
                                // The repository goes first, so the pad marks the category
                                // removed, and its chip goes away, only after the call succeeds.
                                books.removeCategory(category.id)
                                pad.markCategoryRemoved(category.id)
                                // Clears an error left by an earlier add or remove.
                                failed = false
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                Log.e("CategorySheet", "remove failed", e)
                                // The chip stays in place so the removal can be retried.
                                failed = true
                            } finally {
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.testTag("category-remove-confirm"),
                    content = CategorySheetContent.deleteLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmingRemove = null },
                    modifier = Modifier.testTag("category-remove-cancel"),
                    content = CategorySheetContent.cancelLabel,
                )
            },
        )
    }

    // skipPartiallyExpanded opens the sheet fully, and dismissing it by swipe or scrim calls
    // onClose, just like Cancel.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // imePadding keeps the content above the keyboard. Inside, the form's weight with fill =
        // false lets it take only the height it needs and shrink into scrolling when space runs
        // short, so the button row stays on screen.
        Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding()) {
            // The form scrolls; the Cancel / Add row stays below it.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .testTag("category-sheet")
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The sheet's title.
                Text(
                    stringResource(R.string.categories_new),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp,
                )

                // "added to the Out category" — informative 15sp, and only
                // the direction word goes bold, in its color.
                DirectionHelper(isOut = isOut)

                FieldLabel(stringResource(R.string.categories_name))
                // Every edit passes through categoryNameInput, so name holds only what that
                // function returns.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = categoryNameInput(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                        .testTag("category-name"),
                    // Content direction: the name's own script decides its
                    // direction, not the interface direction.
                    textStyle = TextStyle(fontSize = 17.sp, textDirection = TextDirection.Content),
                    placeholder = CategorySheetContent.namePlaceholder,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { add() }),
                    singleLine = true,
                )
                // Stays visible until a successful remove clears failed.
                if (failed) ErrorLine(stringResource(R.string.categories_failed), tag = "category-error")

                // The chip section and its label are left out when this direction has no custom
                // categories.
                if (pad.customCategoriesOfThisDirection.isNotEmpty()) {
                    FieldLabel(stringResource(R.string.categories_mine))
                    PillRow {
                        // A tap on a chip's ✕ only sets confirmingRemove; the removal itself waits
                        // for the dialog's confirm button.
                        pad.customCategoriesOfThisDirection.forEach { category ->
                            RemovableChip(category) { confirmingRemove = category }
                        }
                    }
                }
            }

            // This row sits outside the scrolling column, so the buttons never scroll out of view.
            Row(
                Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Cancel uses the entry pad's tile.
                Tile(
                    "category-cancel", onClose, Modifier.weight(1f).height(56.dp), cornerRadius = 28.dp,
                    content = CategorySheetContent.cancelTileLabel,
                )
                // Add takes two thirds of the row.
                Box(Modifier.weight(2f), contentAlignment = Alignment.TopStart) {
                    // onClick reuses add, so the button and the Done key go through the same
                    // checks and the same plan.
                    PrimaryButton(
                        label = stringResource(R.string.categories_add),
                        enabled = canAdd,
                        testTag = "category-add-confirm",
                        onClick = ::add,
                    )
                }
            }
        }
    }
}

/** "added to the Out category", with the direction word bold in its color. */
@Composable
private fun DirectionHelper(isOut: Boolean) {
    // The short direction word, which is also passed into the helper sentence.
    val wordText = stringResource(if (isOut) R.string.entry_type_out_short else R.string.entry_type_in_short)
    val full = stringResource(R.string.categories_new_helper, wordText)
    // Finds the first place the word appears in the formatted sentence, so the styling follows
    // translations that put it anywhere. For "added to the Out category" with "Out", at is 13 and
    // the bold span covers 13 until 16. When the word is absent, at is -1 and the text stays
    // plain.
    val at = full.indexOf(wordText)
    val text = buildAnnotatedString {
        append(full)
        if (at >= 0) addStyle(
            SpanStyle(color = if (isOut) red else green, fontWeight = FontWeight.Bold),
            at,
            at + wordText.length,
        )
    }
    // Everything outside the span keeps the muted color.
    Text(text, color = muted, fontSize = 15.sp, lineHeight = 22.sp)
}

/** A chip with a remove ✕. The ✕ is a named target that announces the
 *  category it removes. */
@Composable
private fun RemovableChip(category: Category, onRemove: () -> Unit) {
    // The display name serves as the label, as part of the test tag and inside the spoken remove
    // description.
    val name = categoryName(category)
    // A formatted string with the category name, so each ✕ is announced with the category it
    // removes.
    val remove = stringResource(R.string.categories_remove, name)
    Row(
        Modifier
            .clip(CircleShape)
            .background(card)
            .border(1.dp, borderColor, CircleShape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48dp target whose description names the category to remove.
        Box(
            Modifier
                .size(48.dp)
                .testTag("category-remove-$name")
                .clickable(role = Role.Button, onClick = onRemove)
                .semantics { contentDescription = remove },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the enclosing 48dp box carries it.
            Icon(painterResource(R.drawable.ic_close), null, Modifier.size(16.dp), tint = muted)
        }
        // A single line, so a long name does not make the chip taller.
        Text(name, Modifier.padding(end = 14.dp), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
