/*
 * Shows the extra route text passed in the "infoRuta" extra in a window sized to 80% of the screen
 * width and 50% of its height. An empty string shows a fixed fallback message.
 */
package com.mx.aldador;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class info_ruta extends AppCompatActivity {


	public TextView infoText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_ruta);
		
        // The starting Intent must carry extras, otherwise the getString call below throws.
        Bundle extras = getIntent().getExtras(); 
        String msg = extras.getString("infoRuta");
        Log.i("ENTRO_INFO:",""+msg);

        infoText = (TextView) this.findViewById(R.id.infoTxt);
        infoText.setText("".equals(msg) ? "No hay información extra de esta ruta" : msg);
	
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
	
	getWindow().setLayout((int) (width*.8), (int)(height*.5));
	}
	
}
