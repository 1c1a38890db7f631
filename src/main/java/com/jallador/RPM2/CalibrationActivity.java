package com.jallador.RPM2;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jallador.helper.Rpm2Activity;

/**
 * Hub of the calibrations, reached from the drawer; every calibration chain returns here. Its
 * showTiles also lays out the other hubs (History, Options, Auto Exercise): one tile per screen.
 */
public class CalibrationActivity extends Rpm2Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTiles(this, "Calibration", new String[]{"Cycling", "Force", "Running"},
                CyclingCalibrationWeight.class, ForceCalibration.class, RunCalibrationOptions.class);
    }

    /**
     * Shows the hub layout with the given title and one tile per label; a tile starts its screen
     * on top of the hub, so back returns here.
     */
    static void showTiles(final AppCompatActivity activity, String title, String[] labels, Class<?>... screens) {
        activity.setContentView(R.layout.activity_hub);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        activity.setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        activity.getSupportActionBar().setTitle(title);

        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Teko-Regular.ttf");
        LinearLayout tiles = (LinearLayout) activity.findViewById(R.id.hub_tiles);
        for (int i = 0; i < labels.length; i++) {
            final Class<?> screen = screens[i];
            TextView tile = (TextView) activity.getLayoutInflater().inflate(R.layout.hub_tile, tiles, false);
            tile.setText(labels[i]);
            tile.setTypeface(font);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, screen));
                }
            });
            tiles.addView(tile);
        }
    }
}
