/*
 * Binds the brand picker grid, turning each index of the parallel image-name and title lists into
 * an image and a label. Tapping a cell writes that title to the "brand" child of the user's uid
 * node in Firebase, shows it in the caller's tv_vehicle and dismisses the picker dialog. The
 * lists, dialog and text view are stored as given, so later changes to the lists show through.
 */
package com.eldatro.remoteconnect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class RV_Adapter extends RecyclerView.Adapter<RV_Adapter.MyViewHolder> {
    ArrayList<String> imagesName;
    Context context;
    ArrayList<String> title;
    AlertDialog alert;
    TextView tv_vehicle;
    String uid;

    public RV_Adapter(Context context, ArrayList<String> imagesName, ArrayList<String> title, AlertDialog alert, TextView tv_vehicle) {
        this.context = context;
        this.imagesName = imagesName;
        this.title = title;
        this.alert = alert;
        this.tv_vehicle = tv_vehicle;

        // The uid is read once at construction, from the same preferences file and key that Main
        // uses.
        SharedPreferences pref = context.getSharedPreferences("pref_remoteconnect", Context.MODE_PRIVATE);
        uid = pref.getString("userUid","");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_layout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The name is lowercased and resolved to a drawable id by name, so "brnd_bmw" maps to the
        // drawable named brnd_bmw. getIdentifier returns 0 when no such drawable exists.
        String imageName = imagesName.get(position).toLowerCase();
        int drawableId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        holder.image.setImageResource(drawableId);
        holder.title.setText(title.get(position));


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference myRef = database.getReference(uid);
                // The click handler uses the position captured at bind time to pick the title it
                // writes and shows.
                myRef.child("brand").setValue(title.get(position));
                tv_vehicle.setText(title.get(position));
                alert.dismiss();
            }
        });

    }

    @Override
    public int getItemCount() {
        // The count comes from the image list, so the title list must be at least as long.
        return imagesName.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_image);
            title = itemView.findViewById(R.id.tv_title);
        }
    }
}
