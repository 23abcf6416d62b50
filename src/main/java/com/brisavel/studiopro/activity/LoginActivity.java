/*
 * Signs a user in with an email and password and closes itself once the server accepts them. A
 * click on the login button checks only that the password is non-empty. It then sends the email
 * and an MD5 hash of the password through UserApi.loginUser. The asynchronous result chooses
 * between three dialogs and a successful finish. Every user-facing string passes through the
 * application's translation object, so dialogs follow the current language.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.brisavel.studiopro.R;
import com.brisavel.studiopro.user.ServerResponse;
import com.brisavel.studiopro.user.UserApi;
import com.brisavel.studiopro.user.UserData;
import com.brisavel.studiopro.utils.EncryptionUtils;

public class LoginActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    private ViewGroup fieldsContainer;
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        fieldsContainer = findViewById(R.id.fields_container);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password stops the request here, and no call is sent. The email field
                // is not checked before sending.
                if (password.getText().length() == 0)
                    new AlertDialog.Builder(LoginActivity.this).setMessage(getSpecificApplication().getTranslationObject().getTranslationFor("Please enter a valid Password")).setNegativeButton(getSpecificApplication().getTranslationObject().getTranslationFor("Dismiss"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                else
                    new UserApi().loginUser(LoginActivity.this, new UserData(email.getText().toString(), EncryptionUtils.md5(password.getText().toString())), new UserApi.GsonListener() {
                        @Override
                        public void onResponse(ServerResponse json) {
                            // A reply counts as failed when its error field is non-null and
                            // non-empty, even if the HTTP call itself succeeded. A null or empty
                            // error is treated as success.
                            if (json.getError() != null && !json.getError().isEmpty()) {
                                Log.e(getClass().getName(), "Status: " + json.getStatus() + "| Error: " + json.getError());
                                new AlertDialog.Builder(LoginActivity.this).setMessage(getSpecificApplication().getTranslationObject().getTranslationFor("You entered invalid credentials. Please check your details.")).setNegativeButton(getSpecificApplication().getTranslationObject().getTranslationFor("Dismiss"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(getSpecificApplication().getTranslationObject().getTranslationFor("Request a new password"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Uses whatever is currently in the email field. The
                                        // outcome of the reset request is only logged, and the
                                        // user gets no confirmation either way.
                                        new UserApi().forgotPassword(LoginActivity.this, email.getText().toString(), new UserApi.GsonListener() {
                                            @Override
                                            public void onResponse(ServerResponse json) {
                                                Log.i(getClass().getName(), json.toString());
                                            }

                                            @Override
                                            public void onFailure(VolleyError error) {
                                                if (error != null) {
                                                    error.printStackTrace();
                                                    Log.i(getClass().getName(), error.toString());
                                                }
                                            }
                                        });
                                        // The dialog is dismissed right after the reset request is
                                        // queued, without waiting for its response.
                                        dialog.dismiss();
                                    }
                                }).show();
                            } else {
                                // Stores the returned user data and session token before finish(),
                                // so the screen the user returns to can read the signed-in state.
                                setUserDetails(json.getUserData(), json.getSessionToken());
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(VolleyError error) {
                            new AlertDialog.Builder(LoginActivity.this).setMessage(getSpecificApplication().getTranslationObject().getTranslationFor("The server could not be reached. Please try again.")).setNegativeButton(getSpecificApplication().getTranslationObject().getTranslationFor("Dismiss"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    });
            }
        });
    }

    @Override
    public void decorateActionBar() {
        // Unlike the other screens here, this one runs the base decoration before hiding
        // everything and showing only the title and back arrow.
        super.decorateActionBar();
        getActionBarDecorator()
                .hideAll()
                .showTitle()
                .showLeftArrow();
    }
}
