/*
 * Shows a bottom sheet that lets the user pick a currency code, starting either on a short list of
 * daily-use codes or on every known currency. The short list comes from currencyChoices, which
 * combines the device region, the codes in use and the base code. Inside the sheet, two saved
 * flags drive what is shown: the search text and whether the full list is open. Both survive
 * recreation. Each code becomes a row with a looked-up symbol and name, and the rows are filtered
 * by the search text. Tapping a row reports its code through onPick.
 */
package app.garnotec.android.ui.launch

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.ui.stringByKey
import app.garnotec.android.ui.theme.inkSoft
import app.garnotec.core.Currencies
import app.garnotec.core.pickerCurrencies

/** The currency choices on-device; defaults to USD when none are provided. */
val LocalCurrencyChoices = staticCompositionLocalOf { listOf("USD") }

/**
 * Reads the country of the first locale in the system configuration, not the app's own resources.
 */
fun deviceRegion(): String = Resources.getSystem().configuration.locales[0].country

/** Daily-use currencies for the picker, from the device region, the
 *  currencies in use and the base currency. */
fun currencyChoices(inUse: List<String>, base: String): List<String> =
    pickerCurrencies(deviceRegion(), inUse, base)

/**
 * Currency picker sheet. Opens on [choices] with a "Show all" row leading
 * to every known currency; the search box only exists in the full list.
 * A null [choices] opens directly on the full list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurrencyPickerSheet(
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    choices: List<String>? = null,
) {
    // The query is trimmed only when filtering, so a query of " eur " still matches the code EUR.
    var query by rememberSaveable { mutableStateOf("") }
    // Nothing in this sheet sets this back to false, so once the full list is opened it stays open
    // for the life of the sheet.
    var showAll by rememberSaveable { mutableStateOf(choices == null) }
    // The empty-list fallback is reached only if choices is null while showAll is false.
    val codes = if (showAll) Currencies.all.map { it.code } else (choices ?: emptyList())
    // Rows are rebuilt on each recomposition. After trimming, a blank query matches every row,
    // because contains("") is true.
    val rows = codes.map { code ->
        CurrencyRow(code, stringByKey("currency.symbol.$code"), stringByKey("currency.name.$code"))
    }.filter { row ->
        listOf(row.code, row.symbol, row.name).any { it.contains(query.trim(), ignoreCase = true) }
    }
    // Picking a row does not dismiss the sheet by itself; closing it is left to the caller's
    // onPick or onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        if (showAll) {
            // The search box appears only in the full list. The filter still runs on the short
            // list, but there the query is still the empty string it started as.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("currency-search"),
                placeholder = { Text(stringResource(R.string.launch_currency_search)) },
                singleLine = true,
            )
        }
        // Caps the list at 420dp so a long full list scrolls inside the sheet, and keeps the last
        // rows clear of the navigation bar.
        val listModifier = Modifier.heightIn(max = 420.dp).navigationBarsPadding()
        LazyColumn(modifier = listModifier) {
            // Codes are used as lazy-list keys, so each code must appear only once in the list.
            items(rows, key = { it.code }) { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(row.code) }
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 20.dp)
                        .testTag("picker-${row.code}"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(row.symbol, modifier = Modifier.padding(0.dp), fontSize = 16.sp)
                    Text(row.name, fontSize = 16.sp)
                }
            }
            // Tapping this trailing row switches the sheet to the full currency list, where the
            // search box then appears.
            if (!showAll) item(key = "more") {
                Text(
                    text = stringResource(R.string.currency_more),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showAll = true }
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 20.dp)
                        .wrapContentHeight(Alignment.CenterVertically)
                        .testTag("currency-more"),
                    color = inkSoft,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
