/*
 * Shows a notice whose button opens this app's system settings page so the user can grant storage
 * access. If that page cannot be opened, the general app list is shown instead. Each time the
 * screen resumes it checks WRITE_EXTERNAL_STORAGE and closes itself once it is granted.
 */
package com.mx.aldador;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class notice extends AppCompatActivity {

	private Button configButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notice);
		
		
		configButton = (Button) this.findViewById(R.id.btnConfig);
		configButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					   Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					   // The "package:" URI must match the app's package id to open its own
					   // details page.
					   intent.setData(Uri.parse("package:com.mx.aldador"));
					   startActivityForResult(intent, 0);
					} catch (ActivityNotFoundException e) {

						Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
						startActivityForResult(intent, 0);

					}
			}
		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
	
		// The window takes 80% of the screen width and 60% of its height.
		getWindow().setLayout((int)(width*.8) , (int)(height*.6));
		
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from settings, so granting the permission
		// there dismisses the notice.
		if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			finish();
		}
	}
}
