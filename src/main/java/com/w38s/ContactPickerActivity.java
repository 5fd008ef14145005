/*
 * Lets an activity fill a phone field from the device contacts, with an in-app consent dialog
 * shown before the system permission prompt. The saved "request_contact" preference drives
 * requestContactAccess: when it is absent the consent dialog appears, when true the runtime
 * permission or the picker follows, and when false the rejected dialog appears. The permission
 * result and the picked contact both come back under contactRequestCode. The number is normalized
 * before it is written into phoneInput, which subclasses register through setPhoneInput.
 */
package com.w38s;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.material.textfield.TextInputEditText;
import com.hpulsa.android.R;
import com.app.network.CustomToast;
import com.w38s.model.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactPickerActivity extends BaseActivity {
    /**
     * One code serves both the permission request and the picker result; subclasses may change it
     * before calling requestContactAccess.
     */
    protected int contactRequestCode = 1;
    protected TextInputEditText phoneInput;

    private void launchContactPicker() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContactIntent, contactRequestCode);
    }

    private void showContactPermissionDialog() {
        // Server config may supply the consent text under the "contact" key; when it is absent or
        // cannot be read, the bundled string is used.
        JSONObject messages = (JSONObject) appConfig.getConfig("permission_request_message", new JSONObject());
        String message;
        try {
            if (messages.has("contact")) {
                message = messages.getString("contact");
            } else {
                message = getString(R.string.request_contact_message);
            }
        } catch (JSONException e) {
            message = getString(R.string.request_contact_message);
        }

        // Not cancelable, so the user must press a button; cancel and next each store a choice
        // that the next requestContactAccess call reads.
        new MaterialAlertDialogBuilder(context).setCancelable(false).setTitle(R.string.request_permission)
                .setMessage(message)
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.getInstance(context)
                                .getPreferences()
                                .edit().putBoolean("request_contact", false).apply();
                    }
                }).setNegativeButton(R.string.privacy_policy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Falls back to "privacy-policy" when no privacy_url is configured; this button
                // stores no choice, so the dialog appears again on the next request.
                AppSettings.getInstance(context).openUrl(appConfig.getConfig("privacy_url", "privacy-policy").toString());
            }
        })
                .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.getInstance(context)
                                .getPreferences()
                                .edit().putBoolean("request_contact", true).apply();
                        // The preference is saved first so that this call takes the saved-true
                        // branch instead of reopening the consent dialog.
                        requestContactAccess();
                    }
                }).show();
    }

    private void showContactRejectedDialog() {
        new MaterialAlertDialogBuilder(context).setTitle(R.string.permission_rejected)
                .setMessage(R.string.request_contact_message_rejected)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.request_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Going back to the consent dialog lets the user turn a stored refusal
                        // into consent.
                        showContactPermissionDialog();
                    }
                }).show();
    }

    public void requestContactAccess() {
        if (AppSettings.getInstance(context).getPreferences().contains("request_contact")) {
            boolean requestSaved = AppSettings.getInstance(context).getPreferences().getBoolean("request_contact", false);
            if (requestSaved) {
                // Runtime permissions exist only from API 23; below that, or when access is
                // already granted, the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, contactRequestCode);
                } else {
                    launchContactPicker();
                }
            } else {
                showContactRejectedDialog();
            }
        } else {
            showContactPermissionDialog();
        }
    }

    /**
     * Keeps only digits and dots, then turns a leading 628 country prefix into the local 08. For
     * example, "+62 812-3456" becomes "628123456" and then "08123456". Empty input is returned
     * unchanged.
     */
    public String normalizePhoneNumber(String number) {
        if (!number.isEmpty()) {
            number = number.replaceAll("[^\\d.]", "");
            if (number.length() >= 3 && number.startsWith("628")) {
                number = "08" + number.substring(3);
            }
        }
        return number;
    }

    public void setPhoneInput(TextInputEditText field) {
        phoneInput = field;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other codes, cancelled picks and a missing phone field are all ignored.
        if (resultCode == RESULT_OK && requestCode == contactRequestCode && phoneInput != null) {
            Uri uri = data.getData();

            if (uri != null) {
                String contactId = uri.getLastPathSegment();
                // The picker URI's last segment is the phone row id, so the query asks the Phone
                // table for that single row's NUMBER column.
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone._ID.concat(" = ?"), new String[]{contactId}, null);
                if (cursor != null) {
                    int phoneNumberCount = cursor.getCount();
                    String phoneNumber;
                    if (phoneNumberCount > 0) {
                        cursor.moveToFirst();
                        int dataColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        phoneNumber = normalizePhoneNumber(cursor.getString(dataColumnIndex));
                        phoneInput.setText(phoneNumber);
                        if (phoneInput.isFocused()) {
                            // The cursor moves to the end only when the field has focus, so the
                            // user can keep typing after the inserted number.
                            phoneInput.setSelection(phoneNumber.length());
                        }
                    }
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == contactRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchContactPicker();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                AppSettings.getInstance(context)
                        .getPreferences()
                        .edit().putBoolean("request_contact", false).apply();
                CustomToast.makeToast(context, getString(R.string.request_contact_message_rejected), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }
        }
    }
}
