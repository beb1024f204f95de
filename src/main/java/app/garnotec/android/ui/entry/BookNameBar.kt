/*
 * Shows a book's name as a one-line heading, with a menu button to its right that calls
 * onOpenSettings when tapped. The name is looked up through stringByKey, and the button is a 48dp
 * clickable box that holds a 24dp icon.
 */
package app.garnotec.android.ui.entry

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garnotec.android.R
import app.garnotec.android.data.Book
import app.garnotec.android.ui.stringByKey

/** The book's name with the menu button that opens the settings; [tag] names the button. */
@Composable
fun BookNameBar(book: Book, tag: String, onOpenSettings: () -> Unit) {
    // The name Text has weight(1f), so it takes whatever width the button leaves and cuts long
    // names with an ellipsis. The end padding is only 4dp because the 48dp box already leaves
    // space around its 24dp icon.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stored name is a string key, e.g. "book.default_name.home".
        Text(
            stringByKey(book.name),
            Modifier.weight(1f).semantics { heading() },
            fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The test tag sits on the clickable box rather than the icon, so a test that finds the
        // tag clicks the node that handles the tap.
        Box(
            Modifier.size(48.dp).testTag(tag).clickable(role = Role.Button, onClick = onOpenSettings),
            contentAlignment = Alignment.Center,
        ) {
            // Clickable merges the semantics of its children, so the icon's description becomes
            // the button's label.
            Icon(painterResource(R.drawable.ic_menu), stringResource(R.string.book_menu), Modifier.size(24.dp))
        }
    }
}
