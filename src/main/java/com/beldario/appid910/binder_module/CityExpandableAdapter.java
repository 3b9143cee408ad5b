/*
 * Feeds an ExpandableListView from two parallel lists: groups holds one map per group, and
 * children holds that group's child maps at the same index. Every count and lookup indexes both
 * lists by position, so they must have the same length and order. Group rows show the "groupName"
 * value and child rows the "cityName" value; a missing key shows as empty text.
 */
package com.beldario.appid910.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * The region catalog of NewBindActivity: one group per country ("groupName"), its cities
 * ("cityName") as children. Group i's cities are children.get(i).
 */
public class CityExpandableAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Map<String, String>> groups;
    /**
     * children.get(i) must exist for every group i, even as an empty list; otherwise
     * getChildrenCount throws for that group.
     */
    private final ArrayList<ArrayList<Map<String, String>>> children;

    /**
     * lastChildren is the last group's list, which children already holds; the rows are read
     * from children.
     */
    public CityExpandableAdapter(Context context, ArrayList<Map<String, String>> groups,
                                 ArrayList<ArrayList<Map<String, String>>> children,
                                 ArrayList<Map<String, String>> lastChildren) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Map<String, String> getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Map<String, String> getChild(int groupPosition, int childPosition) {
        // For example, group 1 and child 2 read children.get(1).get(2), the third city of the
        // second country.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is unique only within a group, since child 0 of every group has id 0; this is
        // acceptable because hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so the list must not rely on them to track rows across data
        // changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Group rows use the expandable item layout, while child rows below use a plain
            // one-line layout.
            view = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).get("groupName"));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition).get("cityName"));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for NewBindActivity's child click listener to fire.
        return true;
    }
}
