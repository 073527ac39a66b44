/*
 * Shows a small rating dialog sized to 80% of the screen width and 40% of its height. Sending
 * stores the star count in preferences and closes the dialog. The comment button opens a feedback
 * web form tagged with the device id from AppState. A status callback also closes the screen.
 */
package com.mx.aldador;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import com.mx.aldador.model.AppState;
import com.mx.aldador.utils.StatusCallback;

public class gradeActivity extends AppCompatActivity implements StatusCallback {
    private Button sendButton;
    private Button btnComentario;
    private RatingBar rBar;
    private AppState appState;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appState = AppState.getInstance();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grade);
        sendButton = (Button) this.findViewById(R.id.btn_enviar);
        btnComentario = (Button) this.findViewById(R.id.btn_comentario);
        rBar = (RatingBar) this.findViewById(R.id.ratingBar);
        rBar.setRating(1);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int rates = (int)rBar.getRating();
                // getRating returns a float, and the cast truncates it, e.g. 3.5 stars becomes 3.
                // Zero is raised to 1, so the stored value is at least 1.
                if(rates==0)rates = 1;
                saveGrade(rates);
                finish();

            }
        });
        btnComentario.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The device id from the shared AppState is appended as the form's query
                // parameter.
                String url = "http://feedback.example/leon/feedbackForm/index.php?device="+appState.deviceId;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivityForResult(i, 0);
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Example: a 1080x1920 screen gives an 864x768 window.
        getWindow().setLayout((int)(width*.8) ,(int) (height*.4));
    }
    private void saveGrade(int value){
        //Realizar funcion de calificacion
        SharedPreferences prefs = gradeActivity.this.getSharedPreferences(
                "gradeResult", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("calif", value);
        // commit writes synchronously, so the value is stored before finish runs.
        editor.commit();
    }
    @Override
    public void onStatusUpdate(int statusType, String message, int value) {
        finish();
    }
}
