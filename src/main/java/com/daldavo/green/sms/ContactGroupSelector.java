/*
 * Shows one contact group as a checkable, filterable list and keeps each contact's isChecked flag
 * in step with its check box. onCreateView reads the group id from the arguments, takes that
 * group's list from the hosting ContactSelector's groupList, and wraps it in CustomArrayAdapter.
 * Row taps and check box taps both write the flag back to the contact objects, so the selection
 * lives in those shared objects, not in the views. selectAll, inverseSelected and setAdapterFilter
 * forward to the adapter and need onCreateView to have run first, because only it sets myAdapter.
 */
package com.daldavo.green.sms;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactGroupSelector extends Fragment {
    /**
     * The group's full list, shared with the activity; the filter always searches this list, not
     * the narrowed adapter list.
     */
    private ArrayList<ContactSelector.InfoContact> contactList;
    private CustomArrayAdapter myAdapter;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.contact_list, container, false);
        // A missing BUNDLE_CURRENT_GROUP_ID reads as 0 from getLong, so group 0 would be looked
        // up.
        long currentGroup = getArguments().getLong(ContactSelector.BUNDLE_CURRENT_GROUP_ID);

        contactList = ((ContactSelector) getActivity()).groupList.get(currentGroup);

        final ListView mList = (ListView) view.findViewById(R.id.contact_list);
        myAdapter = new CustomArrayAdapter(getActivity().getApplicationContext(), contactList);
        mList.setAdapter(myAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // A tap anywhere on the row flips its check box by hand and copies the new state
                // into the contact at that position of the current, possibly filtered, list.
                final CheckBox chkBox = (CheckBox) view.findViewById(R.id.contact_item_chk);
                chkBox.setChecked(!chkBox.isChecked());
                myAdapter.getItem(position).isChecked = chkBox.isChecked();
            }
        });
        return view;
    }

    /**
     * After a filter these act only on the visible contacts, since the adapter loops over its
     * current list, not the full group.
     */
    public void selectAll(Boolean bSelect) {
        myAdapter.selectAll(bSelect);
    }

    public void inverseSelected() {
        myAdapter.inverseSelected();
    }

    /**
     * Filter runs the matching off the UI thread and publishes the result later, so the list
     * changes asynchronously after this returns.
     */
    public void setAdapterFilter(String filter) {
        myAdapter.getFilter().filter(filter);
    }

    /**
     * Caches a row's three child views in its tag so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        CheckBox chkTxt = null;
        TextView txtName = null;
        TextView txtPhone = null;
        ViewHolder(View base) {
            txtName = (TextView)base.findViewById(R.id.contact_name);
            txtPhone = (TextView)base.findViewById(R.id.contact_phone);
            chkTxt = (CheckBox)base.findViewById(R.id.contact_item_chk);
        }
    }

    private class CustomArrayAdapter extends ArrayAdapter<ContactSelector.InfoContact> implements Filterable {
        /**
         * Starts as the full list and is replaced by publishResults; getCount, getItem, getItemId
         * and both select methods read this field, not the list handed to super.
         */
        private ArrayList<ContactSelector.InfoContact> adapterContactList;
        private Filter myFilter;

        public CustomArrayAdapter(final Context context, final ArrayList<ContactSelector.InfoContact> values) {
            super(context, R.layout.contact_list_item, values);
            adapterContactList = values;
        }

        public void selectAll(Boolean bSelect) {
            for(ContactSelector.InfoContact contact : adapterContactList) {
                contact.isChecked = bSelect;
            }
            notifyDataSetChanged();
        }

        public void inverseSelected() {
            for(ContactSelector.InfoContact contact : adapterContactList) {
                contact.isChecked = !contact.isChecked;
            }
            notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so repeated filter calls share one Filter instance.
            if(myFilter == null) {
                myFilter = new ContactFilter();
            }
            return myFilter;
        }

        private class ContactFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence newFilter) {
                FilterResults results = new FilterResults();
                // Matching is a case-insensitive prefix test on displayName: filter "jo" keeps
                // "John" and "jOanna" but not "Bjorn". A null or empty filter restores the full
                // contactList.
                if(newFilter != null && newFilter.length() != 0) {
                    ArrayList<ContactSelector.InfoContact> nContactList = new ArrayList<>();
                    for (ContactSelector.InfoContact contact : contactList) {
                        if (contact.displayName.toUpperCase().startsWith(newFilter.toString().toUpperCase())) {
                            nContactList.add(contact);
                        }
                    }
                    results.values = nContactList;
                    results.count = nContactList.size();
                } else {
                    results.values = contactList;
                    results.count = contactList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering always stores an ArrayList of InfoContact in values, which
                // makes this cast hold.
                adapterContactList = ((ArrayList<ContactSelector.InfoContact>) results.values);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return adapterContactList.size();
        }

        @Override
        public ContactSelector.InfoContact getItem(int position) {
            return adapterContactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from each contact's hashCode, so an id follows the contact object rather
            // than its row position.
            return adapterContactList.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ContactSelector.InfoContact contact = getItem(position);
            // The listener is attached once per newly inflated row; as rows are recycled, it finds
            // its contact through the position stored in the check box tag, not a captured
            // position.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.contact_list_item, parent,false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
                holder.chkTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // view is the check box itself, so findViewById on it returns that same
                        // box.
                        int myPos = (Integer) view.getTag();
                        CheckBox chkBox = (CheckBox) view.findViewById(R.id.contact_item_chk);
                        getItem(myPos).isChecked = chkBox.isChecked();
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtName.setText(contact.displayName);
            holder.txtPhone.setText(contact.mobilePhone);
            // setChecked does not fire the click listener, so rebinding never overwrites a
            // contact's flag; the tag is reset on each bind so a recycled box points at its new
            // position.
            holder.chkTxt.setChecked(contact.isChecked);
            holder.chkTxt.setTag(position);
            return convertView;
        }
    }
}
