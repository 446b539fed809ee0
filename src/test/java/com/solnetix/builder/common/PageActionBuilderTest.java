/*
 * Fills a PageActionBuilder with one action of each kind and checks two views of the same queue.
 * The actions field keeps every entry in the order added, as name and id. build() returns JSON
 * array text that leaves out the no-sync delete. The saved page's data text holds escaped quotes
 * and a backslash to show they come back unchanged.
 */
package com.solnetix.builder.common;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PageActionBuilderTest {

    @Test
    public void actionsAreListedAndSentAsJson() throws Exception {
        String data = "{\"title\":\"Say \\\"hi\\\" at C:\\\\shop\"}";
        // The values given here are read back from the SAVE object below: the fixed millisecond
        // create date, the 1.5f order, visibility 4 and the ref.
        PageEntry page = new PageEntry("p1", 1700000000000L, 0, "PAGE", "app1", 1.5f, 4, data, "PAGE:app1:home", "");
        PageActionBuilder builder = new PageActionBuilder();
        builder.addUpdateTimestamp("app1");
        builder.addSave(page);
        builder.addDelete("old");
        builder.addDeleteNoSync("local");

        List<String> listed = new ArrayList<>();
        // Each entry is a String array whose first two slots are the action name and the page or
        // app id.
        for (String[] action : builder.actions) listed.add(action[0] + " " + action[1]);
        assertEquals(List.of("UPDATE_TIMESTAMP app1", "SAVE p1", "DELETE old", "DELETE_NOSYNC local"), listed);

        // The body holds every action but the local-only delete; quotes and backslashes survive.
        JSONArray body = new JSONArray(builder.build());
        assertEquals(3, body.length());
        assertEquals("UPDATE_TIMESTAMP", body.getJSONObject(0).getString("action"));
        JSONObject save = body.getJSONObject(1);
        assertEquals("SAVE", save.getString("action"));
        assertEquals(data, save.getString("data"));
        assertEquals(1700000000000L, save.getLong("create_date"));
        // 1.5 is exact as both float and double, so a zero delta is enough.
        assertEquals(1.5, save.getDouble("order"), 0);
        assertEquals(4, save.getInt("visibility"));
        assertEquals("PAGE:app1:home", save.getString("ref"));
        assertEquals("old", body.getJSONObject(2).getString("page_id"));

        // Only local deletes pending: the body is an empty array.
        PageActionBuilder localOnly = new PageActionBuilder();
        localOnly.addDeleteNoSync("local");
        assertEquals(0, new JSONArray(localOnly.build()).length());
    }
}
