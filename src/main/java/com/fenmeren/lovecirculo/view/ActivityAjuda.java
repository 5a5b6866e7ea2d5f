/*
 * Help screen whose heading and body text both open the same external web page when tapped.
 */
package com.fenmeren.lovecirculo.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmeren.lovecirculo.R;

public class ActivityAjuda extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajuda);
        TextView tev_saber_mais_cabeca = findViewById(R.id.tev_saber_mais_titulo);
        TextView tev_saber_mais_corpo = findViewById(R.id.tev_saber_mais_corpo);
        // One listener is shared by both text views. ACTION_VIEW with a web URI lets the system
        // pick an app, and startActivity throws if no app handles it.
        View.OnClickListener onClickListener = v -> {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setData(Uri.parse("https://shop.example/blog/realidade-aumentada/"));
            startActivity(it);
        };
        tev_saber_mais_cabeca.setOnClickListener(onClickListener);
        tev_saber_mais_corpo.setOnClickListener(onClickListener);
    }
}
