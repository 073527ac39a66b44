/*
 * Menu screen whose three buttons each open MainActivity. The "nuevo" extra is 2 for the examina
 * button, 1 for calcula, and absent for the next-unit button.
 */
package com.mx.aldador;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ConsultaRecorridoActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(ConsultaRecorridoActivity.this, MainActivity.class);
        switch (v.getId()) {
            case R.id.boton_examina:
            {
                intent.putExtra("nuevo", 2);
                break;
            }
            case R.id.boton_calcula: {
                intent.putExtra("nuevo", 1);
                break;
            }
            case R.id.boton_prox_unidad: {
                break;
            }

            // Clicks from any other view open nothing.
            default:
                return;
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consulta_recorrido);
        findViewById(R.id.boton_calcula).setOnClickListener(this);
        findViewById(R.id.boton_examina).setOnClickListener(this);
        findViewById(R.id.boton_prox_unidad).setOnClickListener(this);



    }
}
