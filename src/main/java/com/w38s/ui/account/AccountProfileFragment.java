/*
 * Fills the rows of an account profile view, one setter per field. Every setter looks up views in
 * rootView, so it must be called after onCreateView. The status, account type and gender setters
 * also swap a row icon when the text equals an exact, case-sensitive value, and the status and
 * account type rows open screens when tapped.
 */
package com.w38s.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.hpulsa.android.R;
import com.w38s.VerificationsActivity;
import com.w38s.model.AppSettings;

public class AccountProfileFragment extends Fragment {
    /**
     * Null until onCreateView first runs; each setter dereferences it.
     */
    private View rootView;

    public void setPhoneNumber(String value) {
        ((TextView)rootView.findViewById(R.id.nomorHP)).setText(value);
    }

    /**
     * Any value other than exactly "Terverifikasi" swaps the icon to the close drawable, and the
     * text is set either way; a null value throws on equals. A later matching call does not
     * restore the original icon.
     */
    public void setVerificationStatus(String value) {
        if (!value.equals("Terverifikasi")) {
            // Without an attached context the icon swap is skipped, but the text below is still
            // set.
            if (getContext() != null) {
                ((ImageView)rootView.findViewById(R.id.statusAkunIkon)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_close_black_24dp));
            }
        }
        ((TextView)rootView.findViewById(R.id.statusAkun)).setText(value);
        // Each call installs a fresh listener in place of the previous one, so the row opens
        // VerificationsActivity only after this setter has run.
        rootView.findViewById(R.id.statusAkunLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                Intent intent = new Intent(getContext(), VerificationsActivity.class);
                startActivity(intent);
            }
        });
    }

    public void setRegistrationDate(String value) {
        ((TextView)rootView.findViewById(R.id.tanggalMendaftar)).setText(value);
    }

    public void setUsername(String value) {
        ((TextView)rootView.findViewById(R.id.username)).setText(value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused afterwards
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.account_profile_fragment, container, false);
        rootView.findViewById(R.id.jenisAkunLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the path to openUrl as is, unlike the account menu, which runs its links
                // through resolveUrl first.
                AppSettings.getInstance(getContext()).openUrl("akun/reseller");
            }
        });

        return rootView;
    }

    public void setAddress(String value) {
        ((TextView)rootView.findViewById(R.id.alamat)).setText(value);
    }

    public void setEmail(String value) {
        ((TextView)rootView.findViewById(R.id.email)).setText(value);
    }

    public void setAccountType(String value) {
        // Only the exact, case-sensitive "Reseller" switches icon6 to the reseller drawable; any
        // other value keeps the layout's icon.
        if (value.equals("Reseller")) {
            if (getContext() != null) {
                ((ImageView)rootView.findViewById(R.id.icon6)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_reseller));
            }
        }

        ((TextView)rootView.findViewById(R.id.jenisAkun)).setText(value);
    }

    public void setGender(String value) {
        // Only exactly "Perempuan" switches the icon to the female drawable; any other value
        // leaves it unchanged.
        if (value.equals("Perempuan")) {
            if (getContext() != null) {
                ((ImageView)rootView.findViewById(R.id.jenisKelaminIkon)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_female));
            }
        }
        ((TextView)rootView.findViewById(R.id.jenisKelamin)).setText(value);
    }

    public void setFullName(String value) {
        ((TextView)rootView.findViewById(R.id.namaLengkap)).setText(value);
    }
}
