package com.ralsator.souratalkahfyasserdosari;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens of activity_000_classes by their labels and opens the one picked.
 */
public class MainActivity extends AndromoActivity {
    private String[] classNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names are relative to the app package; index i in classNames, labels and the list all
        // mean the same screen.
        String[] classes = getParentClassNamesArray();
        classNames = new String[classes.length];
        String[] labels = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            classNames[i] = getPackageName() + "." + classes[i];
            try {
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An activity not found in the manifest shows its short class name.
                labels[i] = classes[i];
            }
        }
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes classNames in the same order as the labels.
                startActivity(new Intent().setClassName(MainActivity.this, classNames[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        // This layout must contain the R.id.screens list that onCreate looks up.
        setContentView(R.layout.launcher_main);
    }
}
