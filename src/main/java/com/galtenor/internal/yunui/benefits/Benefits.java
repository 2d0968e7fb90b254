/*
 * Builds a list of benefit items from a JSON object that holds a done flag and a data array, and
 * reports whether every item has been received. parse wraps the constructor and returns null on
 * malformed JSON. mock returns a fixed list of ten items.
 */
package com.galtenor.internal.yunui.benefits;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Benefits {
    public boolean done;
    public final List<BenefitsItem> items;

    public Benefits(JSONObject value) {
        this.items = new ArrayList<>();
        // A missing data array leaves items empty, and entries in it that are not objects are
        // skipped.
        JSONArray array = value.optJSONArray("data");
        done = value.optBoolean("done", false);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                BenefitsItem item = new BenefitsItem(object);
                // Every item is kept. Only items at progress 100 when done is true get TYPE_DONE
                // in place of their parsed type.
                if (item.progress == 100 && done) {
                    item.type = BenefitsItem.TYPE_DONE;
                    items.add(item);
                } else items.add(item);
            }
        }
    }

    public static Benefits parse(String value) {
        try {
            return new Benefits(new JSONObject(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Benefits mock() {
        // An empty object gives done false and no items, so only the entries added below are
        // present. Each has type 1 and a state looked up by its progress.
        Benefits benefits = new Benefits(new JSONObject());
        benefits.items.add(new BenefitsItem(0, 1, "xxxx1"));
        benefits.items.add(new BenefitsItem(10, 1, "xxxx2"));
        benefits.items.add(new BenefitsItem(20, 1, "xxxx2"));
        benefits.items.add(new BenefitsItem(30, 1, "xxxx2"));
        benefits.items.add(new BenefitsItem(40, 1, "xxxx2"));
        benefits.items.add(new BenefitsItem(50, 1, "xxxx2"));
        benefits.items.add(new BenefitsItem(70, 1, "xxxx2"));
        benefits.items.add(new BenefitsItem(60, 1, "xxxx3"));
        benefits.items.add(new BenefitsItem(90, 1, "xxxx4"));
        benefits.items.add(new BenefitsItem(100, 1, "xxxx4"));
        return benefits;
    }

    public boolean isClosed() {
        // Also returns true for an empty list, since the loop then never returns false.
        for (BenefitsItem item : items) if (item.getState() != BenefitsItem.STATE_RECEIVED) return false;
        return true;
    }
}
