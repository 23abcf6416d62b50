/*
 * Lists haircuts loaded from a JSON asset in a RecyclerView, each row showing a name, a drawable
 * looked up by name and a marker for new items. The constructor opens the "haircuts" JSON asset
 * through the application and decodes it with Gson into the list that getItemCount and
 * onBindViewHolder index. Subclasses supply the LayoutInflater used to inflate rows and receive
 * haircutClicked when a row is tapped. The list is set only in the constructor, and no method
 * changes it afterwards.
 */
package com.brisavel.studiopro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brisavel.studiopro.R;
import com.brisavel.studiopro.activity.BaseActivity;
import com.brisavel.studiopro.model.Haircut;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public abstract class ChooseLookAdapter extends RecyclerView.Adapter<ChooseLookAdapter.HaircutHolder> {
    /**
     * Finds its three views once for each row view, so bind can reuse them every time the row is
     * recycled.
     */
    public class HaircutHolder extends RecyclerView.ViewHolder {
        private final TextView text;
        private final ImageView image;
        private final View isNew;

        public HaircutHolder(final View itemView) {
            super(itemView);
            this.text = itemView.findViewById(R.id.text);
            this.image = itemView.findViewById(R.id.image);
            // FIT_XY stretches the picture to fill the view and ignores its aspect ratio.
            this.image.setScaleType(ImageView.ScaleType.FIT_XY);
            this.isNew = itemView.findViewById(R.id.is_new);
        }

        public void bind(final Haircut haircut){
            this.text.setText(haircut.getTvHaircutName());
            // The picture name is lowercased and prefixed so getIdentifier resolves it as a
            // drawable in this package: "Bob" becomes "drawable/bob". getIdentifier returns 0 when
            // no such resource exists.
            final String file = "drawable/"+(haircut.getTvHaircutPic()).toLowerCase();
            final int imageResource = itemView.getResources().getIdentifier(file, null,itemView.getContext().getPackageName());
            this.image.setImageResource(imageResource);
            // A new listener is set on each bind, so a recycled row reports the haircut it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    haircutClicked(haircut);
                }
            });
            // INVISIBLE rather than GONE keeps the marker's space, so new and older rows keep the
            // same layout.
            if(haircut.isNew()){
                isNew.setVisibility(View.VISIBLE);
            }else {
                isNew.setVisibility(View.INVISIBLE);
            }
        }
    }

    private List<Haircut> haircuts;

    public ChooseLookAdapter(final BaseActivity context) {
        InputStreamReader jsonReader = null;
        try{
            final BufferedReader reader = new BufferedReader(new InputStreamReader(context.getSpecificApplication().getAssetInputStream(context.getResources(), "haircuts", ".json")));
            final StringBuilder stringBuilder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line).append("\n");
                line = reader.readLine();
            }
            reader.close();

            final Gson gson = new Gson();
            // Gson reads from a separate stream opened on the same asset, and this reader is the
            // one closed in the finally block.
            jsonReader = new InputStreamReader(context.getSpecificApplication().getAssetInputStream(context.getResources(), "haircuts", ".json"));

            // The anonymous TypeToken carries the List<Haircut> element type, which Gson needs to
            // build a generic list.
            haircuts = gson.fromJson(jsonReader, new TypeToken<List<Haircut>>(){}.getType());

        } catch (IOException e) {
            // On an IOException the stack trace is printed and construction still completes.
            e.printStackTrace();
        }finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from a row's click listener with the haircut that row is showing.
     */
    public abstract void haircutClicked(final Haircut haircut);

    /**
     * Supplied by the subclass and used once for each new row view.
     */
    public abstract LayoutInflater getLayoutInflater();

    @Override
    public HaircutHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // With attachToRoot false the parent only supplies layout parameters, and the RecyclerView
        // attaches the row itself.
        return new HaircutHolder(getLayoutInflater().inflate(R.layout.haircut_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final HaircutHolder holder, final int position) {
        // The adapter position indexes the decoded list directly, in the order the JSON lists the
        // haircuts.
        holder.bind(haircuts.get(position));
    }

    @Override
    public int getItemCount() {
        return haircuts.size();
    }
}
