/*
 * Second registration form, used both to create an account and to edit the signed-in user's
 * details, depending on the mode. When the button is tapped, it checks that the form fields are
 * filled and copies them into the activity's user data. It then sends that data through UserApi,
 * either as a registration or as an update with the session token. Success stores user details on
 * the activity and finishes it, while a server error or network failure shows a translated dialog.
 * Dates of birth are displayed in the default locale format and stored as yyyyMMdd.
 */
package com.brisavel.studiopro.fragment.register;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brisavel.studiopro.R;
import com.brisavel.studiopro.fragment.BaseFragment;
import com.brisavel.studiopro.model.CountryListGson;
import com.brisavel.studiopro.user.ServerResponse;
import com.brisavel.studiopro.user.UserApi;
import com.brisavel.studiopro.utils.EncryptionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegisterPage2 extends BaseFragment {
    /**
     * REGISTER requires a password and hashes it; UPDATE hides the password field, keeps the
     * stored password and sends the session token.
     */
    public enum Mode {
        REGISTER,
        UPDATE
    }

    private Spinner countrySpinner;

    private EditText dob;
    private EditText firstName, lastName;
    private EditText email, password;
    private TextView signupButt;
    private ViewGroup fieldsContainer;
    /**
     * The focus and click listeners read this when their events fire, so a later setMode changes
     * how they behave.
     */
    private Mode mode = Mode.REGISTER;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container,
            @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.register_page_2, container, false);

            fieldsContainer = v.findViewById(R.id.fields_container);
            countrySpinner = v.findViewById(R.id.country);
            firstName = v.findViewById(R.id.first_name);
            lastName = v.findViewById(R.id.last_name);
            password = v.findViewById(R.id.password);
            dob = v.findViewById(R.id.dob);
            email = v.findViewById(R.id.email);
            // The country list may be null; the spinner then gets no entries and selection index
            // 0.
            CountryListGson countryListGson = getBaseActivity().getSpecificApplication().getCountryList();
            // Initiate country list spinner
            countrySpinner
                    .setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.country_spinner_item, countryListGson == null?new String[0]:countryListGson.getCountries().toArray(new String[countryListGson.getCountries().size()])) {
                // Use a separate layout for the dropdown items
                {
                    // Instance initializer of the anonymous adapter, so the dropdown layout is set
                    // as soon as the adapter exists.
                    setDropDownViewResource(R.layout.country_spinner_dropdown_item);
                }
            });

            countrySpinner.setSelection(countryListGson==null?0:countryListGson.getDefaultCountryIndex());

            dob.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                // Start date for the picker: the current date moved back twenty years, then
                // replaced by each date the user picks.
                private Calendar currentDateOfBirth = Calendar.getInstance();

                {
                    currentDateOfBirth.add(Calendar.YEAR, -20);
                }

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The picker opens when the field gains focus, not on click.
                    if (hasFocus) {
                        // In update mode, start the date picker at the entered date of birth
                        if (mode == Mode.UPDATE) {
                            try {
                                // Parses with the same default-locale format that setMode and
                                // onDateSet write, so either value round-trips; on failure the
                                // previous date is kept.
                                currentDateOfBirth.setTime(SimpleDateFormat.getDateInstance().parse(dob.getText().toString()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                // The picker's month is zero-based like Calendar.MONTH, so it is
                                // passed to set unchanged.
                                calendar.set(year, monthOfYear, dayOfMonth);
                                currentDateOfBirth = calendar;
                                dob.setText(SimpleDateFormat.getDateInstance().format(calendar.getTime()));
                                // Dropping focus lets the next tap focus the field again and
                                // reopen the picker, because the listener only reacts to focus
                                // changes.
                                dob.clearFocus();
                            }
                        }, currentDateOfBirth.get(Calendar.YEAR), currentDateOfBirth.get(Calendar.MONTH), currentDateOfBirth.get(Calendar.DAY_OF_MONTH)).show();
                    }
                }
            });
            signupButt = v.findViewById(R.id.signup_p2);
            signupButt.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // validate form
                    for (int i = 0; i < fieldsContainer.getChildCount()-1; i++) {
                        // Every child except the last is cast to EditText and must carry a tag for
                        // the comparisons below; the last child is never checked.
                        EditText field = (EditText) fieldsContainer.getChildAt(i);
                        // do not validate password if we are in update mode
                        if (field.getText().length() == 0 && (!field.getTag().equals(getString(R.string.password)) || mode == Mode.REGISTER)) {
                            // The tag is matched against string resources to choose a translated
                            // message. An empty field whose tag matches none of them leaves
                            // message null, so no dialog shows, but submission still stops.
                            String message = null;
                            if (field.getTag().toString().equals(getString(R.string.first_name))) {
                                message = getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("Please enter a valid First Name");
                            } else if (field.getTag().toString().equals(getString(R.string.last_name))) {
                                message = getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("Please enter a valid Last Name");
                            } else if (field.getTag().toString().equals(getString(R.string.email))) {
                                message = getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("Please enter a valid Email");
                            } else if (field.getTag().toString().equals(getString(R.string.password))) {
                                message = getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("Please enter a valid Password");

                            }

                            if(message != null) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(message)
                                        .setTitle(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("REGISTER"))
                                        .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                            // Stops at the first empty field, so at most one error shows per tap.
                            return;
                        }
                    }

                    String dobString = null;
                    try {
                        // Converts the displayed default-locale date into the yyyyMMdd form sent
                        // to the server: four-digit year, then two-digit month and day.
                        Date dobDate = SimpleDateFormat.getDateInstance().parse(dob.getText().toString());
                        dobString = new SimpleDateFormat("yyyyMMdd").format(dobDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                    // Copies the form into the activity's user data; the newsletter subscription
                    // is always set to false here.
                    getBaseActivity().getUserData()
                            .setCountry(countrySpinner.getSelectedItem().toString())
                            .setDob(dobString)
                            .setFirstname(firstName.getText().toString())
                            .setLastname(lastName.getText().toString())
                            // the update form hides the password: the stored one is kept
                            .setPassword(mode == Mode.REGISTER ? EncryptionUtils.md5(password.getText().toString()) : getBaseActivity().getUserData().getPassword())
                            .setEmail(email.getText().toString())
                            .setNewsletterSubscription(false);

                    // REGISTER sends the user data without a token; UPDATE also sends the
                    // activity's session token.
                    if (mode == Mode.REGISTER) {
                        new UserApi().registerUser(getActivity(), getBaseActivity().getUserData(), new UserApi.GsonListener() {
                            @Override public void onResponse(ServerResponse response) {
                                // Any non-empty error string is reported as an already-registered
                                // address, and the activity stays open.
                                if (response.getError() != null && ! response.getError().isEmpty()) {
                                    Log.e(getClass().getName(), "Status: " + response.getStatus() + "| Error: " + response.getError());
                                    new AlertDialog.Builder(getActivity())
                                        .setMessage(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("This address has already been registered, please sign in instead."))
                                        .setTitle(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("REGISTER"))
                                        .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                    return;

                                }

                                // On success, the server's user data and session token are stored
                                // on the activity before it finishes.
                                getBaseActivity().setUserDetails(response.getUserData(), response.getSessionToken());
                                getActivity().finish();

                            }

                            @Override public void onFailure(VolleyError error) {
                                // The error may be null; it is logged only when present, and the
                                // dialog shows either way.
                                if (error != null) {
                                    error.printStackTrace();
                                    Log.e(getClass().getName(), String.valueOf(error.getMessage()));
                                }
                                new AlertDialog.Builder(getActivity())
                                    .setMessage(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("The server could not be reached. Please try again."))
                                    .setTitle(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("REGISTER"))
                                    .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            }
                        });

                    } else {
                        new UserApi().updateUser(getActivity(), getBaseActivity().getUserData(), getBaseActivity().getSessionToken(), new UserApi.GsonListener() {
                            @Override public void onResponse(ServerResponse response) {
                                // Any non-empty error gets a generic update message, and the
                                // activity stays open.
                                if (response.getError() != null && !response.getError().isEmpty()) {
                                    Log.e(getClass().getName(), "Status: " + response.getStatus() + "| Error: " + response.getError());
                                    new AlertDialog.Builder(getActivity())
                                        .setMessage(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("Error updating user"))
                                        .setTitle(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("UPDATE"))
                                        .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                                    return;

                                }

                                // The response's user data is not read; the locally edited user
                                // data is stored with the existing session token.
                                getBaseActivity().setUserDetails(getBaseActivity().getUserData(), getBaseActivity().getSessionToken());
                                getActivity().finish();

                            }

                            @Override public void onFailure(VolleyError error) {
                                if (error != null) {
                                    error.printStackTrace();
                                    Log.e(getClass().getName(), String.valueOf(error.getMessage()));
                                }
                                new AlertDialog.Builder(getActivity())
                                    .setMessage(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("The server could not be reached. Please try again."))
                                    .setTitle(getBaseActivity().getSpecificApplication().getTranslationObject().getTranslationFor("UPDATE"))
                                    .setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            }
                        });
                    }


                }
            });

        return v;
    }

    /**
     * Must be called after onCreateView, because it writes to views that are only assigned there.
     */
    public void setMode(Mode mode) {
        this.mode = mode;

        if (mode == Mode.UPDATE) {
            signupButt.setText(R.string.save);
            // Populate fields
            firstName.setText(getBaseActivity().getUserData().getFirstname());
            lastName.setText(getBaseActivity().getUserData().getLastname());

            try {
                // The stored yyyyMMdd value is shown in the default-locale format that the focus
                // listener and the submit handler parse back; a ParseException leaves the field
                // unchanged.
                Date dobDate = new SimpleDateFormat("yyyyMMdd").parse(getBaseActivity().getUserData().getDob());
                dob.setText(SimpleDateFormat.getDateInstance().format(dobDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            email.setText(getBaseActivity().getUserData().getEmail());

            // Selects the first spinner entry equal to the stored country; with no match, the
            // default selection from onCreateView stays.
            for(int i=0; i<countrySpinner.getAdapter().getCount(); i++) {
                if (countrySpinner.getAdapter().getItem(i).toString().equals(getBaseActivity().getUserData().getCountry())) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
            // With the field gone, the click handler skips its empty check and the stored password
            // is sent instead.
            password.setVisibility(View.GONE);

        } else {
            signupButt.setText(R.string.sign_up);
            password.setVisibility(View.VISIBLE);
        }
    }
}
