/*
 * Shows the haircuts in a two-column grid and opens the photobooth with whichever one is tapped;
 * the adapter supplies the items, and this activity supplies the click action and its own layout
 * inflater.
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

/**
 * @brief Lets the user choose a haircut to try on in the photobooth
 *
 */
public class ChooseLookActivity extends BaseActivity {
    private RecyclerView recycler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.try_look_choose);

        recycler = findViewById(R.id.recycler);

        // The decoration receives the column count separately from the layout manager, so these
        // must stay equal to the grid's 2 columns set below.
        int spanCount = 2; // 2 columns
        int spacing = 50; // 50px
        boolean includeEdge = true;
        recycler.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        // An anonymous subclass fills in the click handling and hands over this activity's
        // inflater.
        recycler.setAdapter(new ChooseLookAdapter(this) {
            @Override
            public void haircutClicked(Haircut h) {
                PhotoboothActivity.start(ChooseLookActivity.this, h);
            }

            @Override
            public LayoutInflater getLayoutInflater() {
                return ChooseLookActivity.this.getLayoutInflater();
            }
        });
        // Uses the same column count as spanCount above.
        recycler.setLayoutManager(new GridLayoutManager(this, 2));
    }

    @Override
    public void decorateActionBar() {
        // Unlike BuyActivity, this screen always shows the basket.
        getActionBarDecorator()
                .hideAll()
                .showLeftArrow()
                .showTitle()
                .showBasket(this);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ChooseLookActivity.class);
        context.startActivity(intent);
    }
}
