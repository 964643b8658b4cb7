/*
 * Lists account names taken from the DataController singleton and passes taps on to the host
 * activity, which must implement both listener interfaces because the casts happen at click time.
 * The host calls setListAdapter once DataController holds the accounts. Every callback and the
 * long-press dialog title use the row position as the account index.
 */
package com.lanvirel.asg.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvirel.asg.model.Account;
import com.lanvirel.asg.model.DataController;

import java.util.ArrayList;

/**
 * The saved accounts. A tap logs in; a long press offers Edit and Delete.
 */
public class AccountListFragment extends ListFragment {

    public interface OnAccountListItemClickListener {
        void onAccountListItemClick(int index);
    }

    public interface OnAccountListItemLongClickListener {
        void onAccountListItemEdit(int index);

        void onAccountListItemDelete(int index);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The activity is cast on every long press; a host that lacks the interface throws
                // ClassCastException here.
                final OnAccountListItemLongClickListener listener = (OnAccountListItemLongClickListener) getActivity();
                new AlertDialog.Builder(getActivity())
                        .setTitle(DataController.getInstance(getActivity()).getAccountAtIndex(position).getAccountName())
                        .setItems(new String[] {"Edit", "Delete"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the chosen item's index: 0 is Edit, and any other value
                                // is Delete.
                                if (which == 0) {
                                    listener.onAccountListItemEdit(position);
                                } else {
                                    listener.onAccountListItemDelete(position);
                                }
                            }
                        })
                        .show();
                // Returning true consumes the long press, so onListItemClick does not also fire
                // for it.
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((OnAccountListItemClickListener) getActivity()).onAccountListItemClick(position);
    }

    /**
     * Shows the accounts DataController has loaded.
     */
    public void setListAdapter() {
        // Rows are built in the order getAccounts returns, and that position is what the listeners
        // receive.
        ArrayList<String> names = new ArrayList<>();
        for (Account account : DataController.getInstance(getActivity()).getAccounts()) {
            names.add(account.getAccountName());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }
}
