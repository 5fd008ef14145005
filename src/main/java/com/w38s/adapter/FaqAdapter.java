/*
 * Backs an ExpandableListView over the FAQ list passed to the constructor, which is stored as
 * given and not copied. Each group shows a question title and expands to exactly one child, that
 * question's answer. Group ids are the entries' own ids, declared stable, and answer rows cannot
 * be selected.
 */
package com.w38s.adapter;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.hpulsa.android.R;
import com.w38s.model.Faq;

import java.util.ArrayList;

/**
 * One group per question (its title) with one child, the answer. An answer holding HTML tags is
 * shown as HTML, any other as plain text.
 */
public class FaqAdapter extends BaseExpandableListAdapter {

    private final ArrayList<Faq> faqs;

    public FaqAdapter(ArrayList<Faq> faqs) {
        this.faqs = faqs;
    }

    @Override
    public int getGroupCount() {
        return faqs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, the answer, so childPosition is always 0 in the methods below.
        return 1;
    }

    @Override
    public Faq getGroup(int groupPosition) {
        return faqs.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return faqs.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The int id widens to long; hasStableIds returning true depends on these ids being unique
        // and unchanged while the list is shown.
        return faqs.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every group has one child, so the child id is always 0 within its group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is refilled; a new one is inflated only when the list has none to give.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(getGroup(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_list_item, parent, false);
        }
        TextView content = convertView.findViewById(R.id.content);
        String text = getChild(groupPosition, childPosition);
        // (?s) lets . cross line breaks, so multi-line answers still match; a tag is "<" then a
        // letter or "/" up to ">". Example: "<p>Hi</p>" is rendered as HTML, while "a < b" is
        // shown as it is, because a space follows "<".
        if (text.matches("(?s).*<[a-zA-Z/][^>]*>.*")) {
            content.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) :
                    Html.fromHtml(text));
        } else {
            content.setText(text);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are read only, so tapping one does nothing.
        return false;
    }
}
