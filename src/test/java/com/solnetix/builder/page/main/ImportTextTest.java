/*
 * Imports a block of text through the import tool dropped above Fresh bread daily, and checks the
 * new items both on screen and in the database.
 */
package com.solnetix.builder.page.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solnetix.builder.common.PageEntry;
import com.solnetix.builder.item.tools.ToolImportTextActivity;
import com.solnetix.wb.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** J45 importing plain text as text items. */
public class ImportTextTest extends EditorTest {

    @Test
    public void eachLineBecomesATextItemWithItsHeadingLevel() throws Exception {
        createSite();
        openEditor();
        // 0.1 of the row's height is near its top, so the import lands just before Fresh bread
        // daily.
        dropTile("IMPORT_TEXT", yIn("Fresh bread daily", 0.1f));
        ToolImportTextActivity tool = openNext(activity, ToolImportTextActivity.class);

        // Nothing to import is refused.
        tool.findViewById(R.id.btnImport).performClick();
        assertFalse(tool.isFinishing());
        assertEquals(tool.getString(R.string.text_not_informed), errorOf(tool, R.id.edtData).toString());

        // Of five lines, the empty one and the one of spaces are dropped, the ## line becomes an
        // H2 without its marks, and Mon-Fri 7-18 is stored as P, so three items are added.
        type(tool, R.id.edtData, "## Opening hours\nMon-Fri 7-18\n\n   \nSat 8-12");
        tool.findViewById(R.id.btnImport).performClick();
        returnResult(activity, tool);
        waitFor(() -> itemTexts().contains("Sat 8-12"));

        // Positions 3 to 7 start at the section's item and end at Fresh bread daily.
        assertEquals(Arrays.asList("Chocolate cake", "Opening hours", "Mon-Fri 7-18", "Sat 8-12", "Fresh bread daily"),
                itemTexts().subList(3, 8));
        assertEquals(Arrays.asList("Welcome", "Our cakes", "Opening hours", "Mon-Fri 7-18", "Sat 8-12", "Fresh bread daily"),
                storedValues(homeId));
        List<PageEntry> stored = storedChildren(homeId);
        assertEquals("H2", stored.get(2).getDataJson().optString("type"));
        assertEquals("P", stored.get(3).getDataJson().optString("type"));
    }
}
