/*
 * Hosts the home fragment in the content root and answers the fragment's request to change city
 * with a list dialog of names. A picked entry writes the code and name at the same index into the
 * fragment.
 */
package net.taldano.subway;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity implements HomeFragment.FragmentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding another would stack a second home fragment on the same container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment()).commit();
        }
    }

    // 城市列表：选中后保存城市并重新加载地图
    @Override
    public void toCityListPageToChangeCity() {
        final String[] names = getResources().getStringArray(R.array.city_names);
        // Names and codes are paired by index, so the two arrays must have the same order and
        // length.
        final String[] codes = getResources().getStringArray(R.array.city_codes);
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fragment is looked up by the container id it was added under in onCreate.
                HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
                homeFragment.saveCity(codes[which]);
                homeFragment.saveCityName(names[which]);
                homeFragment.webviewLoadUrl();
            }
        }).show();
    }
}
