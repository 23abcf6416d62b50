/*
 * Shows the update_user layout and puts its embedded RegisterPage2 fragment into UPDATE mode, so
 * the second registration page runs in that mode on this screen.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.fragment.register.RegisterPage2;

public class UpdateUserActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_user);
        RegisterPage2 frag = (RegisterPage2)getSupportFragmentManager().findFragmentById(R.id.register);
        // The fragment is declared in the layout, so it exists once setContentView returns, and
        // the mode is set after that.
        frag.setMode(RegisterPage2.Mode.UPDATE);
    }

    public static void start(Context context){
        Intent intent = new Intent(context, UpdateUserActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void decorateActionBar() {
        super.decorateActionBar();
        getActionBarDecorator().hideAll().showTitle().showLeftArrow();
    }
}
