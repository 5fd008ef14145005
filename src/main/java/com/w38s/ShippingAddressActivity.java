/*
 * Shows the saved shipping addresses in a list, and lets the user add one through a bottom-sheet
 * form or delete one or all of them; a SQLite table named shipping_address holds the data.
 * onCreate opens the database, reads every row newest-first into AddressAdapter and turns on
 * swipe-to-delete, but when the table is empty it creates no adapter and only shows the empty
 * view. Single deletes share pendingDeleteId: the item leaves the list at once, the Snackbar's
 * onShown records its id, Cancel clears the id and puts the item back, and onDismissed deletes the
 * row only if the id is still set. The add form checks six fields, normalizes the phone number and
 * inserts a row, then either appends it to the adapter or restarts the activity.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hpulsa.android.R;
import com.app.network.AppDatabaseHelper;
import com.app.network.CustomToast;
import com.app.network.SwipeActionDecoration;
import com.w38s.model.Catalog;
import com.w38s.model.City;
import com.w38s.model.Tariff;

import java.util.ArrayList;

/**
 * Every database change made here goes through the single database field opened in onCreate, and
 * every list change goes through adapter, which stays null when the table was empty at creation.
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * Opened once in onCreate and then used for inserts, single deletes, delete-all and row
     * counts.
     */
    SQLiteDatabase database;
    /**
     * Row id waiting to be deleted when the current Snackbar closes; 0 means nothing is pending.
     * The popup-menu delete and the swipe delete both read and write it.
     */
    int pendingDeleteId;

    /**
     * Holds the saved addresses as Tariff objects; name is the receiver.
     */
    class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AdapterViewHolder> {

        /**
         * Backing list in display order; a position in the RecyclerView is an index into it.
         */
        ArrayList<Tariff> items = new ArrayList<>();

        /**
         * Caches the three text views and the overflow button of one row so binding does not look
         * them up again.
         */
        class AdapterViewHolder extends RecyclerView.ViewHolder {

            private final TextView receiverText, phoneText, addressText;
            private final ImageButton deleteButton;

            AdapterViewHolder(View view) {
                super(view);
                receiverText = view.findViewById(R.id.shippingReceiver);
                phoneText = view.findViewById(R.id.shippingPhone);
                addressText = view.findViewById(R.id.shippingAddress);
                deleteButton = view.findViewById(R.id.button);
            }
        }

        /**
         * The count follows items directly, so every change to items must be paired with a notify
         * call for the RecyclerView to stay in sync.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list2, parent, false);
            return new AdapterViewHolder(view);
        }

        /**
         * position is only used to fetch the item here; the delete listener reads the holder's
         * live position later, because rows above may have been removed or restored since binding.
         */
        @Override
        public void onBindViewHolder(AdapterViewHolder holder, final int position) {
            // get item
            final Tariff address = items.get(position);

            // binding
            holder.receiverText.setText(address.getName());
            // The receiver name and the phone number are shown as stored; the phone was already
            // normalized when it was saved.
            holder.phoneText.setText(address.getPhone());
            // Builds "address, city, province postalCode" from the Tariff fields, for
            // example "Jl. Mawar 1, Bandung, Jawa Barat 40111".
            String displayAddress = address.getAddress() + ", "
                    + address.getCity() + ", "
                    + address.getProvince() + " "
                    + address.getPostalCode();
            // A null field would appear as the text "null" in this string, since plain
            // concatenation is used.
            holder.addressText.setText(displayAddress);
            // A new listener and a new PopupMenu are built on each bind and each click, so a
            // recycled row never keeps the action of the address it showed before.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show popup menu
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    // The menu has one entry, added at run time with no id; its click listener
                    // does all the work.
                    popupMenu.getMenu()
                        .add(R.string.delete)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The holder's current position, as the swipe reads it
                                final int current = holder.getAdapterPosition();
                                // create snackbar
                                removeItem(current);
                                // The Snackbar is anchored to the row view that was just removed,
                                // which the Snackbar uses to find a parent to show in.
                                Snackbar snackbar = Snackbar.make(
                                    holder.itemView, R.string.shipping_address_deleted, BaseTransientBottomBar.LENGTH_LONG
                                );
                                // Cancel clears pendingDeleteId first so that onDismissed, which
                                // also runs after an action click, finds 0 and leaves the row in
                                // the database.
                                snackbar.setAction(R.string.cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Reset before the restore so the pending delete of this
                                        // address is cancelled, not only its removal from the
                                        // list.
                                        pendingDeleteId = 0;
                                        adapter.restoreItem(current, address);
                                    }
                                });
                                // The database delete is deferred to the Snackbar's end so Cancel
                                // can undo it without touching the table.
                                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                                    // delete from database unless undone
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        // Any way of closing the Snackbar (timeout, swipe away,
                                        // another Snackbar) leads here; only a Cancel click has
                                        // cleared the id by this point.
                                        if (pendingDeleteId != 0) {
                                            // The id is a number, so it is joined straight into
                                            // the WHERE clause, for example id=7 deletes only row
                                            // 7.
                                            database.delete(
                                                "shipping_address",
                                                "id=" + pendingDeleteId,
                                                null
                                            );
                                            // The count is read from the table rather than from
                                            // items, so the empty view depends on what is actually
                                            // stored.
                                            long count = DatabaseUtils.queryNumEntries(database, "shipping_address");
                                            // When the last row goes, the empty view is shown; the
                                            // RecyclerView stays in place with no items.
                                            if (count == 0) {
                                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onShown(Snackbar snackbar) {
                                        super.onShown(snackbar);
                                        // remember the id to delete on dismiss
                                        pendingDeleteId = address.getId();
                                    }
                                });
                                // show snackbar
                                snackbar.setActionTextColor(Color.YELLOW);
                                // The item has already left the list; the row is deleted from the
                                // table only when this Snackbar closes without a Cancel.
                                snackbar.show();
                                return true;
                            }
                        });
                    popupMenu.show();
                }
            });
        }

        /**
         * Removes one item and updates the rows that follow. Example: with 5 items, removeItem(1)
         * leaves 4, and rows 1 to 3 are rebound with the items that moved up.
         */
        public void removeItem(int position) {
            items.remove(position);
            // animate handling
            notifyItemRemoved(position);
            // Rebinding from position on refreshes the rows that shifted, so their views match
            // their new positions.
            notifyItemRangeChanged(position, items.size());
        }

        /**
         * Puts an item back at a given index, used by both Cancel actions. Example: an item
         * removed from index 2 of 5 returns to index 2, pushing the old items 2 to 3 down by one.
         */
        public void restoreItem(int position, Tariff address) {
            // The position must be between 0 and items.size(); a Cancel after other items were
            // removed can give a larger index and make this call throw.
            items.add(position, address);
            notifyItemInserted(position);
        }

        /**
         * Appends at the end; onCreate relies on this append order to keep the id-descending
         * query order.
         */
        public void addItem(Tariff address) {
            items.add(address);
            notifyItemInserted(getItemCount() - 1);
        }

        /**
         * Used by the swipe handler to capture the item before removeItem drops it, so Cancel can
         * restore it.
         */
        public Tariff getItem(int position) {
            return items.get(position);
        }
    }

    /**
     * Set only in onCreate when the table has rows; the save handler checks it for null to decide
     * between appending and restarting.
     */
    AddressAdapter adapter;

    /**
     * Indexes into the province list and its cities, set by dropdown clicks. Both fields are
     * pick-only, so the indexes match the text that save reads.
     */
    private int selectedProvinceIndex;

    /**
     * Index into the cities of the province at selectedProvinceIndex. Only a click in the city
     * dropdown sets it, and only the save handler reads it.
     */
    private int selectedCityIndex;

    /**
     * Builds and shows the add form each time it is called. Province and city dropdowns are filled
     * from appConfig.getRegions(), and the save button checks every field before writing a row.
     */
    private void showAddDialog() {
        // initialize
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        // Inflated with no parent because the BottomSheetDialog becomes its container through
        // setContentView.
        final View view = View.inflate(context, R.layout.shipping_address_add_dialog, null);
        final TextInputEditText nameEditText = view.findViewById(R.id.name);
        final TextInputEditText phoneEditText = view.findViewById(R.id.phoneNumber);
        final AutoCompleteTextView provinceEditText = view.findViewById(R.id.provinsi);
        final AutoCompleteTextView cityEditText = view.findViewById(R.id.kota);
        final TextInputEditText postalCodeEditText = view.findViewById(R.id.kodePos);
        final TextInputEditText addressEditText = view.findViewById(R.id.alamat);

        // load provinces
        ArrayList<Catalog> provinces = appConfig.getRegions();
        // Province names in the same order as provinces, so a dropdown position can also index
        // provinces.
        ArrayList<String> provinceNameList = new ArrayList<>();
        // Final and reused: each province pick clears it and refills it with that province's
        // cities, then puts it in a new adapter.
        final ArrayList<String> cityNameList = new ArrayList<>();

        // loop provinces and set province
        for (int i = 0; i < provinces.size(); i++) {
            // get province name
            Catalog province = provinces.get(i);
            String provinceName = province.getName();
            // add province name to list
            provinceNameList.add(provinceName);
        }

        // set province name option to provinceEditText
        provinceEditText.setAdapter(new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                provinceNameList
        ));

        // on click province item
        AdapterView.OnItemClickListener provinceItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // reset city and postal code
                cityEditText.setText("");
                postalCodeEditText.setText("");
                // cleared city name option
                cityNameList.clear();
                // get selected province
                Catalog selectedProvince = provinces.get(position);
                // save selected province index
                selectedProvinceIndex = position;
                // get cities
                ArrayList<City> cities = selectedProvince.getCities();
                // loop cities and set city
                for (int i = 0; i < cities.size(); i++) {
                    // get city name
                    City city = cities.get(i);
                    String cityName = city.getName();
                    // add city name to list
                    cityNameList.add(cityName);
                }
                // set city name option to cityEditText
                cityEditText.setAdapter(new ArrayAdapter<>(
                        context,
                        android.R.layout.simple_spinner_dropdown_item,
                        cityNameList
                ));
            }
        };
        // Picking a province clears the city and postal code so a city from an earlier province
        // cannot be saved with the new one.
        provinceEditText.setOnItemClickListener(provinceItemClickListener);

        // on click city item
        cityEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // save selected city index
                selectedCityIndex = position;
                // reset postal code
                postalCodeEditText.setText("");
            }
        });

        // save address
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get input values
                Editable nameEditable = nameEditText.getText();
                Editable phoneNumberEditable = phoneEditText.getText();
                // Province and city are read as plain text from the dropdown fields; empty text
                // means no pick was made.
                String provinceName = provinceEditText.getText().toString();
                String cityName = cityEditText.getText().toString();
                Editable postalCodeEditable = postalCodeEditText.getText();
                Editable addressEditable = addressEditText.getText();
                // Every check below runs even after one fails, so all invalid fields show their
                // errors together.
                boolean error = false;
                // Clears errors left from an earlier save attempt. Each field's grandparent is
                // taken to be its TextInputLayout, and the same cast is used for every error
                // below.
                for (View field : new View[]{nameEditText, phoneEditText, provinceEditText, cityEditText, postalCodeEditText, addressEditText}) {
                    ((TextInputLayout) field.getParent().getParent()).setErrorEnabled(false);
                }
                // Checks for null as well as empty because getText on an edit text can return
                // null.
                if (nameEditable == null || nameEditable.length() == 0) {
                    error = true;
                    TextInputLayout inputLayout = (TextInputLayout) nameEditText
                            .getParent()
                            .getParent();
                    inputLayout.setError(getString(R.string.error_recipient_name_empty));
                }
                if (phoneNumberEditable == null || phoneNumberEditable.length() == 0) {
                    error = true;
                    TextInputLayout inputLayout = (TextInputLayout) phoneEditText
                            .getParent()
                            .getParent();
                    inputLayout.setError(getString(R.string.error_shipping_phone));
                }
                // Only empty text is rejected; the province text is not checked against the list
                // here.
                if (provinceName.isEmpty()) {
                    error = true;
                    TextInputLayout inputLayout = (TextInputLayout) provinceEditText
                            .getParent()
                            .getParent();
                    inputLayout.setError(getString(R.string.error_shipping_province));
                }
                if (cityName.isEmpty()) {
                    error = true;
                    TextInputLayout inputLayout = (TextInputLayout) cityEditText
                            .getParent()
                            .getParent();
                    inputLayout.setError(getString(R.string.error_shipping_city));
                }
                // The postal code must be exactly five characters, for example 40111 passes while
                // 4011 or 401112 fails.
                if (postalCodeEditable == null || postalCodeEditable.length() != 5) {
                    error = true;
                    TextInputLayout inputLayout = (TextInputLayout) postalCodeEditText
                            .getParent()
                            .getParent();
                    inputLayout.setError(getString(R.string.error_postal_code_length));
                }
                if (addressEditable == null || addressEditable.length() == 0) {
                    error = true;
                    TextInputLayout inputLayout = (TextInputLayout) addressEditText
                            .getParent()
                            .getParent();
                    inputLayout.setError(getString(R.string.error_shipping_address));
                }
                // Past this point name, phone, postal code and address are all non-null, so the
                // toString calls below cannot fail.
                if (!error) {
                    // normalize string
                    String phoneNumberString = phoneNumberEditable.toString();
                    // Keeps only digits and dots. Example: "+62 812-345" becomes "62812345", and
                    // the check below turns it into "08" + "12345" = "0812345".
                    phoneNumberString = phoneNumberString.replaceAll("[^\\d.]", "");
                    // Only a leading "628" is rewritten, so numbers already written as "08..."
                    // pass through as they are.
                    if (phoneNumberString.length() >= 3 && phoneNumberString.startsWith("628"))
                    {
                        // replace 628* with 08*
                        phoneNumberString = "08" + phoneNumberString.substring(3);
                    }
                    // save to database
                    ContentValues contentValues = new ContentValues();
                    // The column names used here must match those read back in onCreate and those
                    // the delete calls use.
                    contentValues.put("name", nameEditable.toString());
                    contentValues.put("phone", phoneNumberString);
                    // The province id and the city id are taken from the region and the City at
                    // the stored indexes, not from the typed text.
                    contentValues.put("province_id", provinces.get(selectedProvinceIndex).getId());
                    contentValues.put("province", provinceName);
                    contentValues.put("city_id", provinces.get(selectedProvinceIndex).getCities().get(selectedCityIndex).getId());
                    contentValues.put("city", cityName);
                    contentValues.put("postal_code", postalCodeEditable.toString());
                    contentValues.put("address", addressEditable.toString());
                    // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails;
                    // that value becomes the id of the new list item.
                    long id = database.insert("shipping_address", null, contentValues);
                    CustomToast
                            .makeToast(
                                    context,
                                    getString(R.string.shipping_address_added),
                                    Toast.LENGTH_SHORT,
                                    CustomToast.TYPE_SUCCESS
                            )
                            .show();
                    // With an adapter the new item is added in place; without one, the list was
                    // never set up because the table was empty at creation.
                    if (adapter != null) {
                        Tariff address = new Tariff();
                        // The id is narrowed to int to fit Tariff; the delete path later uses this
                        // id in its WHERE clause.
                        address.setId((int) id);
                        address.setName(contentValues.getAsString("name"));
                        address.setPhone(contentValues.getAsString("phone"));
                        address.setProvinceId(contentValues.getAsInteger("province_id"));
                        address.setProvince(contentValues.getAsString("province"));
                        address.setCityId(contentValues.getAsInteger("city_id"));
                        address.setCity(contentValues.getAsString("city"));
                        address.setPostalCode(contentValues.getAsString("postal_code"));
                        address.setAddress(contentValues.getAsString("address"));
                        adapter.addItem(address);
                        // The list now has at least one item, so the empty view is hidden.
                        findViewById(R.id.empty).setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                    else {
                        dialog.dismiss();
                        // Restarting with add set to false makes the new onCreate load the row
                        // from the table and build the adapter, and keeps it from opening the add
                        // form again.
                        startActivity(getIntent().putExtra("add", false));
                        finish();
                    }
                }
            }
        };

        // save address
        View saveButton = view.findViewById(R.id.saveAddress);
        // The form is checked only on this button; closing the sheet in any other way saves
        // nothing.
        saveButton.setOnClickListener(onClickListener);

        //expand BottomSheetDialog
        dialog.setContentView(view);
        // Peek height and the close button are set once the sheet is shown, because the view's
        // height is only known after layout.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialog)
            {
                // The sheet container is looked up by the Material library's own id for the bottom
                // sheet.
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);

                // set the peek height to the content height
                if (bottomSheet != null) {
                    // Setting the peek height to the whole form height makes the sheet open fully
                    // instead of half-collapsed.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                // close button
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Lets the user delete an item by swiping it left or right, with the same undo Snackbar and
     * deferred delete as the popup menu.
     */
    private void setupSwipeToDelete(RecyclerView recyclerView) {
        ItemTouchHelper.SimpleCallback swipeCallback;
        // The first argument 0 turns off drag directions, so items can only be swiped, never
        // moved.
        swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false tells ItemTouchHelper that no move took place.
                return false;
            }

            // Runs after a swipe has finished; the item is taken out of the list at once and
            // removed from the table only when the Snackbar closes.
            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read from the adapter at swipe time, so it matches the current
                // list, as in the popup menu.
                final int position = viewHolder.getAdapterPosition();
                // The item is read before removal so the Cancel action below still holds a
                // reference to it.
                final Tariff address = adapter.getItem(position);
                // removeItem also handles the notify calls, so the swiped view leaves the list
                // through the normal remove animation.
                adapter.removeItem(position);
                Snackbar snackbar = Snackbar.make(
                    viewHolder.itemView, R.string.shipping_address_deleted, BaseTransientBottomBar.LENGTH_LONG
                );
                snackbar.setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pendingDeleteId = 0;
                        // Returns the address to the index it had when swiped.
                        adapter.restoreItem(position, address);
                    }
                });
                // Same deferred delete as the popup path: onShown records the id, and onDismissed
                // deletes only while the id is still set.
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Reaches here after any dismissal; a Cancel click has already reset the
                        // id to 0, so the row stays.
                        if (pendingDeleteId != 0) {
                            database.delete(
                                "shipping_address",
                                "id=" + pendingDeleteId,
                                null
                            );
                            // The table count, not the list size, decides whether the empty view
                            // appears.
                            long count = DatabaseUtils.queryNumEntries(database, "shipping_address");
                            if (count == 0) {
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        // remember the id to delete on dismiss
                        pendingDeleteId = address.getId();
                    }
                });
                // show snackbar
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }
            // Called for every frame of the swipe; the decoration is drawn first so it sits under
            // the row that super then moves by dX.
            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // create decoration
                SwipeActionDecoration.Builder decoration;
                // The builder gets the canvas, the holder and the offsets so it can paint the
                // strip the moved row uncovers.
                decoration = new SwipeActionDecoration.Builder(
                    context, canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive
                );
                // A danger-colored background with a delete icon shows that the swipe deletes the
                // item.
                decoration.setBackgroundColor(ContextCompat.getColor(context, R.color.danger));
                decoration.setIconRes(R.drawable.ic_delete_forever_white_24dp);
                decoration.build().draw();
                // move the swiped item
                super.onChildDraw(canvas, recyclerView, holder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        // Attaching the helper is what makes swipes on this RecyclerView reach the callback.
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Asks for confirmation, then deletes every row and reopens the screen so it is rebuilt from
     * the now empty table.
     */
    private void confirmDeleteAll() {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_all)
                .setMessage(getString(R.string.confirm_message_1))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing null as the WHERE clause deletes all rows in shipping_address at
                        // once; this path has no undo.
                        database.delete("shipping_address", null, null);
                        // show success message
                        CustomToast
                                .makeToast(
                                        context,
                                        getString(R.string.shipping_address_deleted),
                                        Toast.LENGTH_SHORT,
                                        CustomToast.TYPE_SUCCESS
                                )
                                .show();
                        // reload this activity
                        startActivity(getIntent());
                        // finish closes the current instance after the restart, so only the
                        // rebuilt screen stays on the back stack.
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Shows a read-only dialog whose close button does nothing beyond dismissing it.
     */
    private void showInfoDialog() {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.informations)
                .setMessage(getString(R.string.shipping_address_info))
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Uses the same fade as onCreate, so the screen fades out as it fades in.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sets up the toolbar, the database, the add button and the list, then opens the add form if
     * the launching intent asks for it with add set to true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the layout is set so the opening transition is a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.shipping_address_activity);
        // replace toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // create or open database
        AppDatabaseHelper helper = new AppDatabaseHelper(context);
        // This connection stays in the field and is used for every write in the activity as well
        // as the reads.
        database = helper.getReadableDatabase();
        // initialize widget
        FloatingActionButton addFloatingActionButton;
        // The add button is wired whether or not the list exists, so the first address can be
        // added from the empty screen.
        addFloatingActionButton = findViewById(R.id.fab);
        addFloatingActionButton.setColorFilter(Color.WHITE);
        // add button click listener
        addFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get database entries count
                long count = DatabaseUtils.queryNumEntries(database, "shipping_address");
                // At most 50 addresses are allowed: at 50 rows the button shows a warning with
                // {MAX} replaced by 50 and does not open the form.
                if (count >= 50) {
                    CustomToast
                            .makeToast(
                                    context,
                                    getString(
                                        R.string.shipping_address_error_max)
                                        .replace("{MAX}", String.valueOf(50)
                                    ),
                                    Toast.LENGTH_SHORT,
                                    CustomToast.TYPE_WARNING
                            ).show();
                    return;
                }
                // show add address dialog
                showAddDialog();
            }
        });
        // check items
        long count = DatabaseUtils.queryNumEntries(database, "shipping_address");
        // With no rows no adapter is created, and the save handler later restarts the activity
        // instead of appending.
        if (count == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
        else {
            // intialize widgets
            RecyclerView recyclerView;
            // The list, its layout manager, its animator and swipe support are set up only when
            // there is data to show.
            recyclerView = findViewById(R.id.recyclerView);
            // set layout manager
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // set recycler item animator
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // set adapter
            recyclerView.setAdapter(adapter = new AddressAdapter());
            // set swipe action
            setupSwipeToDelete(recyclerView);
            // query items
            Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
            // get cursor count
            int cursorCount = cursor.getCount();
            // move cursor to first position
            cursor.moveToFirst();
            // The cursor starts at the first row and moves forward once per loop; rows come newest
            // first because the query orders by id descending.
            for (int i = 0; i < cursorCount; i += 1) {
                // populate shipping address
                Tariff address = new Tariff();
                // Columns are found by name, so the loop does not depend on the column order of
                // select *.
                address.setId(cursor.getInt(cursor.getColumnIndex("id")));
                address.setName(cursor.getString(cursor.getColumnIndex("name")));
                address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                address.setCity(cursor.getString(cursor.getColumnIndex("city")));
                address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                // add items to recycler view
                adapter.addItem(address);
                // move cursor to next
                cursor.moveToNext();
            }
            // The cursor is closed after the copy; the list keeps its own Tariff objects.
            cursor.close();
        }
        // Checked after the list is built so a new address saved from this form can be appended to
        // a ready adapter.
        if (getIntent().getBooleanExtra("add", false)) {
            showAddDialog();
        }
    }

    /**
     * Adds two overflow items in code, with no menu resource: delete all, which asks first, and an
     * info dialog.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SHOW_AS_ACTION_NEVER keeps this item in the overflow menu rather than on the toolbar.
        MenuItem deleteMenu = menu.add(R.string.delete_all);
        deleteMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        deleteMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    confirmDeleteAll();
                    return true;
                }
            });
        // This item also stays in the overflow, where the icon set below does not appear on the
        // toolbar.
        MenuItem infoMenu = menu.add(R.string.informations);
        infoMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        infoMenu.setIcon(R.drawable.ic_delete_forever_white_24dp);
        infoMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showInfoDialog();
                    return true;
                }
            });
        // The base class gets the same menu after both items are added.
        return super.onCreateOptionsMenu(menu);
    }
}
