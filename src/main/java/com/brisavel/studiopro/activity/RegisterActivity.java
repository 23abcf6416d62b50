/*
 * Runs the first sign-up page: an underlined terms link that opens InfoActivity, three consent
 * checkboxes and a button that moves on to the second page. Moving on needs the terms box to be
 * ticked. It then swaps the two page views and stores a new UserData holding the newsletter and
 * data-sharing choices.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.user.UserData;

public class RegisterActivity extends BaseActivity {

    private View page1;
    private View page2;
    private TextView tandc;
    private CheckBox personalDataCB;
    private CheckBox newsletterCB;
    private CheckBox acceptTermsCB;

    public static void start(Context context) {
    	Intent intent = new Intent(context, RegisterActivity.class);
    	context.startActivity(intent);
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    private ViewGroup fieldsContainer;
    
    private EditText firstName;
    private EditText lastName;
    private EditText password;
    private EditText email;
    private EditText dob;
    private Spinner countrySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        page1 = findViewById(R.id.page_1);
        page2 = findViewById(R.id.page_2);
        // Page 2 starts hidden but keeps its layout space until the signup button swaps the two
        // pages.
        page2.setVisibility(View.INVISIBLE);
        tandc = findViewById(R.id.terms_and_conds);
        tandc.setPaintFlags(tandc.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        tandc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoActivity.start(RegisterActivity.this);
            }
        });

        personalDataCB = findViewById(R.id.personal_data);
        newsletterCB = findViewById(R.id.newsletter);
        acceptTermsCB = findViewById(R.id.accept_terms);

        findViewById(R.id.signup_p1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (acceptTermsCB.isChecked()) {

                    page1.setVisibility(View.INVISIBLE);
                    page2.setVisibility(View.VISIBLE);
                    // Each successful press passes a new UserData to setUserDetails, then sets the
                    // two consent flags through getUserData with chained setters, taking each
                    // value from its checkbox's current state.
                    setUserDetails(new UserData());
                    getUserData()
                            .setSpecialOffers(newsletterCB.isChecked())
                            .setCanShareData(personalDataCB.isChecked());
                }else {
                    // With the terms box unticked, the pages stay as they are and only a short
                    // toast appears.
                    Toast.makeText(RegisterActivity.this, "Please accept terms and conditions", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void decorateActionBar() {
        super.decorateActionBar();
        getActionBarDecorator().hideAll().showTitle().showLeftArrow();
    }
}
