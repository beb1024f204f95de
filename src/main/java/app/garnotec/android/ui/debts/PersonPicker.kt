/*
 * Bottom sheet for choosing a person in a book. It filters the given people by the cleaned search
 * text and offers an "add" row only when no existing name has the same key as the query. The add
 * row creates the person through services.people.create in a coroutine and then passes the result
 * to onPick. Two remembered states are shared across the sheet: the search text and a save-failed
 * flag. Each edit to the search field clears the flag. Each result row lists that person's debts.
 */
package app.garnotec.android.ui.debts

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Person
import app.garnotec.android.data.cleanPersonName
import app.garnotec.android.data.personNameKey
import app.garnotec.android.ui.Services
import app.garnotec.android.ui.moneyText
import app.garnotec.android.ui.theme.clay
import app.garnotec.android.ui.theme.green
import app.garnotec.android.ui.theme.muted
import app.garnotec.core.PersonDebt
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private const val TAG = "PersonPicker"

/**
 * Reading value inside composition subscribes the caller to the state, so each write by the
 * setters triggers recomposition of the sheet.
 */
private fun readSearchText(state: MutableState<String>): String = state.value
private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSaveFailed(state: MutableState<Boolean>): Boolean = state.value
private fun setSaveFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Search-or-add person picker: a tap on a result picks it at once, with no checkboxes. It opens
 * fully expanded, clear of the keyboard and the navigation bar, and each result row is at least
 * 56dp tall.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonPickerSheet(
    bookId: String,
    services: Services,
    people: List<Person>,
    debts: List<PersonDebt>,
    onPick: (Person) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember, so both values survive recomposition but start fresh each time the sheet
    // enters composition.
    val search = remember { mutableStateOf("") }
    val saveFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val searchFocus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once when the sheet first composes. runCatching drops any
    // exception from requestFocus, so a failed focus request does not break the sheet.
    LaunchedEffect(Unit) {
        runCatching { searchFocus.requestFocus() }
    }
    // Empty search keeps every person, because contains with an empty string is true for any name.
    val query = cleanPersonName(readSearchText(search))
    val filtered = people.filter { it.name.contains(query, ignoreCase = true) }
    // Matching uses personNameKey on both sides rather than a plain compare, so two spellings that
    // map to the same key count as an existing person and no add row appears for them.
    val exactExisting = query.isNotEmpty() &&
        people.any { personNameKey(it.name) == personNameKey(query) }
    // The add row appears only for a non-empty query with no key match. It never appears while the
    // field is empty.
    val showAdd = query.isNotEmpty() && !exactExisting
    // skipPartiallyExpanded makes the sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The sheet content takes 90% of the available height, then pads for the keyboard and the
        // navigation bar so the field and the list stay above both.
        Column(
            Modifier
                .testTag("person-picker")
                .fillMaxHeight(0.9f)
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.people_who),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(stringResource(R.string.settings_close), color = muted) }
            }
            // Clearing saveFailed here removes an old error as soon as the user changes the name.
            OutlinedTextField(
                readSearchText(search),
                { setSearchText(search, it); setSaveFailed(saveFailed, false) },
                placeholder = { Text(stringResource(R.string.people_search)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().focusRequester(searchFocus).testTag("picker-search"),
            )
            // weight(1f) lets the list take only the space left over, so the error text below it
            // stays on screen.
            LazyColumn(Modifier.weight(1f)) {
                if (showAdd) {
                    item {
                        Text(
                            stringResource(R.string.people_add_named, query),
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("picker-add")
                                .clickable {
                                    // The coroutine belongs to the sheet's composition scope and
                                    // is cancelled if the sheet leaves composition.
                                    scope.launch {
                                        try {
                                            val created = services.people.create(bookId, query)
                                            // The caller receives the newly created Person, the
                                            // same as when tapping an existing row.
                                            onPick(created)
                                        } catch (e: CancellationException) {
                                            // Rethrown so that a cancellation ends the coroutine
                                            // normally instead of being reported as a failed save.
                                            throw e
                                        } catch (e: Exception) {
                                            // Any other failure is logged and sets the flag, which
                                            // shows the error text below the list. The sheet stays
                                            // open.
                                            Log.e(TAG, "create failed", e)
                                            setSaveFailed(saveFailed, true)
                                        }
                                    }
                                }
                                .padding(vertical = 14.dp),
                            color = green,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        HorizontalDivider()
                    }
                }
                // Keying rows by id lets Compose keep each row's identity as the filtered list
                // changes. Each row gets only the debts whose personId matches that person.
                items(filtered, key = { it.id }) { p ->
                    val personDebts = debts.filter { it.personId == p.id }
                    PickerRow(p, personDebts, onClick = { onPick(p) })
                }
            }
            if (readSaveFailed(saveFailed)) {
                Text(stringResource(R.string.entry_save_failed), color = clay, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun PickerRow(person: Person, personDebts: List<PersonDebt>, onClick: () -> Unit) {
    // The tag embeds the person's name, so tests can find a row by its visible name.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("picker-person-" + person.name)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            person.name,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Column(horizontalAlignment = Alignment.End) {
            personDebts.forEach { d ->
                val phrase = stringResource(
                    if (d.netMinor > 0) R.string.debts_person_owes_me else R.string.debts_person_i_owe,
                ) + " " + moneyText(java.lang.Math.abs(d.netMinor), d.currency)
                Text(phrase, fontSize = 13.sp, color = muted, lineHeight = 18.sp)
            }
        }
    }
}
