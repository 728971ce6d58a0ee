/*
 * Builds the launcher screen in code: each gallery title is read from resources into a plain
 * ListView, and tapping a row starts the gallery screen at the same position. The two arrays below
 * are parallel, so their order ties each title to its screen.
 */
package com.elvaria.Baby.Knitting.Patterns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the galleries by their titles and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Screens in list order; entry i must match TITLES[i], as the click handler indexes this array
     * with the row position.
     */
    private static final Class<?>[] GALLERIES = {
            Gallery195567_Content.class, Gallery195568_Content.class, Gallery195569_Content.class,
            Gallery195570_Content.class, Gallery195571_Content.class, Gallery195572_Content.class,
            Gallery195573_Content.class, Gallery195574_Content.class, Gallery195575_Content.class,
            Gallery195576_Content.class
    };

    private static final int[] TITLES = {
            R.string.Gallery195567_activity_title, R.string.Gallery195568_activity_title,
            R.string.Gallery195569_activity_title, R.string.Gallery195570_activity_title,
            R.string.Gallery195571_activity_title, R.string.Gallery195572_activity_title,
            R.string.Gallery195573_activity_title, R.string.Gallery195574_activity_title,
            R.string.Gallery195575_activity_title, R.string.Gallery195576_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the array index: row 3 starts Gallery195570_Content, whose
                // title is TITLES[3].
                startActivity(new Intent(MainActivity.this, GALLERIES[position]));
            }
        });
        // The list is the whole content view, with no layout resource; LauncherTest finds it as
        // the first child of android.R.id.content.
        setContentView(list);
    }
}
