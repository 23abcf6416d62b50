/*
 * Lists haircuts in a two-column grid, and tapping one opens its detail screen in LookActvity. An
 * anonymous ChooseLookAdapter supplies the click behaviour and the activity's inflater.
 */
package com.brisavel.studiopro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.brisavel.studiopro.R;
import com.brisavel.studiopro.adapter.ChooseLookAdapter;
import com.brisavel.studiopro.model.Haircut;
import com.brisavel.studiopro.view.GridSpacingItemDecoration;

public class LookbookActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, LookbookActivity.class));
    }

    private RecyclerView recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lookbook);
        recycler = findViewById(R.id.recycler);
        // The spacing decoration is added before the adapter and the GridLayoutManager. The layout
        // manager is set last, with the same two columns.
        recycler.addItemDecoration(new GridSpacingItemDecoration(2, 50, true));
        recycler.setAdapter(new ChooseLookAdapter(LookbookActivity.this) {

            @Override
            public void haircutClicked(Haircut model) {
                LookActvity.start(LookbookActivity.this, model);
            }

            @Override
            public LayoutInflater getLayoutInflater() {
                return LookbookActivity.this.getLayoutInflater();
            }
        });
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
    }

    @Override
    public void decorateActionBar() {
        getActionBarDecorator()
                .hideAll()
                .showLeftArrow()
                .showTitle()
                .showBasket(this);
    }
}
