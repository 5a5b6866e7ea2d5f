/*
 * Hosts the AR camera screen. It reads an EasyAR key from the launching intent, starts the engine,
 * asks for camera permission and then attaches a GLView to the preview frame. The GLView is built
 * with this activity as its UIGeneralController, whose methods setInfoLayerVisibility and
 * openVideo switch the overlay layers and launch the video player. openVideo logs a qr_scan
 * analytics event and starts the player with request code 10. abAbrirQRCode blocks a second player
 * until that result returns, and it is carried across recreation in the saved state.
 */
package com.fenmeren.lovecirculo.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import cn.easyar.Engine;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenmeren.lovecirculo.R;
import com.fenmeren.lovecirculo.model.ARDataFeed;
import com.fenmeren.lovecirculo.model.ARElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera screen for AR tracking. While activityState is LOADING, back is blocked; SEARCH_TARGET
 * shows the direction overlay; NONE hides both layers.
 */
@SuppressLint("UseSparseArrays")
public class ARActivity extends AppCompatActivity implements UIGeneralController {

    /**
     * Name of the intent extra that holds the EasyAR license key; without it, onCreate stops
     * before the GLView is created.
     */
    public static final String EASYAR_KEY = "easyar_key";
    private static final String PREFS = "ra_love_circulo";
    /**
     * Stored flag that stays true until the tip has been shown once; it is read with a default of
     * true, so a fresh install shows it.
     */
    private static final String PREFS_MOSTRAR_TIP = "primeiraAbertura_RA";
    private static final String TAG = "EASYAR";
    private static final String ABRIR_QRCODE = "ABRIR_QRCODE";
    private FrameLayout frameLayout;
    private GLView glView;
    private CardView cvCarregando;
    private ImageView imvOverlay;
    /**
     * Maps each pending permission request code to the callback waiting for its result.
     */
    private final HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();
    /**
     * True between onResume and onPause; the permission success path sets a data feed only while
     * this is true.
     */
    private boolean running = false;
    private boolean mostrarTip = false;
    /**
     * Next request code to hand out; it starts at 0 and goes up by one per request, so pending
     * requests never share a code.
     */
    private int permissionRequestCodeSerial = 0;

    /**
     * Set while a player launched by openVideo is open, so later ids are ignored until result code
     * 10 arrives.
     */
    private final AtomicBoolean abAbrirQRCode = new AtomicBoolean(false);
    @InterfaceState
    private int activityState = InterfaceState.NONE;


    /**
     * Shows the help toast at most once. The in-memory flag is cleared first, so a second timer
     * does nothing, and false is then saved to preferences with apply, which writes
     * asynchronously.
     */
    private void mostrarTip() {
        if (mostrarTip) {
            mostrarTip = false;
            SharedPreferences shar = getSharedPreferences(PREFS, MODE_PRIVATE);
            SharedPreferences.Editor prefs = shar.edit();
            Toast.makeText(this, getString(R.string.toast_ajuda_ra), Toast.LENGTH_LONG).show();
            prefs.putBoolean(PREFS_MOSTRAR_TIP, false);
            prefs.apply();
        }
    }

    private void requestCameraPermission(PermissionCallback callback) {
        // Below API 23 the camera permission is granted at install time, so the callback succeeds
        // at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                final int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial += 1;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            } else {
                // The permission is already granted, so onSuccess runs synchronously inside this
                // call.
                callback.onSuccess();
            }
        } else {
            callback.onSuccess();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 10 is the request code openVideo uses for the player; its return lets the next id
            // open a player again. The flag stays set if glView is null.
            case 10:
                if (glView != null)
                    abAbrirQRCode.set(false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored only while loading, showing a wait message instead.
        if (activityState != InterfaceState.LOADING) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.aguarde_carregando, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.activity_custom_toolbar);
        setSupportActionBar(toolbar);
        System.out.println("Densidade da tela -> " + getResources().getDisplayMetrics().density);
        cvCarregando = findViewById(R.id.cv_carregando);
        imvOverlay = findViewById(R.id.img_marcador_direcao);
        SharedPreferences shar = getSharedPreferences(PREFS, MODE_PRIVATE);
        mostrarTip = shar.getBoolean(PREFS_MOSTRAR_TIP, true);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        String key = getIntent().getStringExtra(EASYAR_KEY);
        // A missing or empty key, or a failed engine start, returns early and leaves glView and
        // frameLayout null; the null checks on glView elsewhere cover this case.
        if (key == null || key.isEmpty()) {
            Log.v(TAG, "onCreate: Chave da API não foi especificada!");
            return;
        }
        if (!Engine.initialize(this, key)) {
            Log.e("FlutterVideoAR", "Initialization Failed.");
            return;
        }
        glView = new GLView(this, this);
        frameLayout = findViewById(R.id.preview);
        // The loading state is set before the permission request, so back stays blocked until
        // another state is set.
        setInfoLayerVisibility(InterfaceState.LOADING);
        requestCameraPermission(new PermissionCallback() {
            @Override
            public void onSuccess() {
                // When permission was already granted, this runs during onCreate and before
                // onResume, so running is still false and no feed is set here.
                frameLayout.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (glView != null) {
                    if (running) {
                        glView.setDataFeed(new ARDataFeed(new ArrayList<ARElement>()));
                    }
                }
            }

            @Override
            public void onFailure() {
                // Without the camera nothing loads, so the loading card goes and back works again.
                setInfoLayerVisibility(InterfaceState.NONE);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ite_ajuda) {
            Intent it = new Intent(this, ActivityAjuda.class);
            startActivity(it);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Cleared before the GLView pauses, so the permission success path no longer sets a feed.
        running = false;
        if (glView != null) {
            glView.onPause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is cleared before inflating because this runs every time the menu is about to
        // show; without the clear, items would repeat.
        menu.clear();
        menuInflater.inflate(R.menu.menu_camera, menu);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Each code is used once: the callback is removed before being called. onFailure can be
        // called once per denied result, and onSuccess only when none was denied. An interrupted
        // request has no results and counts as one denial.
        if (permissionCallbacks.containsKey(requestCode)) {
            PermissionCallback callback = permissionCallbacks.get(requestCode);
            permissionCallbacks.remove(requestCode);
            // Starts as true when the result array is empty, which is the interrupted-request
            // case.
            boolean havePermissionDenied = grantResults.length == 0;
            if (havePermissionDenied && callback != null) {
                callback.onFailure();
            }
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    havePermissionDenied = true;
                }
            }
            if (!havePermissionDenied && callback != null) {
                callback.onSuccess();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the player-open flag, saved as 1 or 0, so a recreated activity still ignores
        // ids while the player is open.
        abAbrirQRCode.set(savedInstanceState.getInt(ABRIR_QRCODE) == 1);
    }


    @Override
    public void onResume() {
        super.onResume();
        running = true;
        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ABRIR_QRCODE, abAbrirQRCode.get() ? 1 : 0);
    }

    @Override
    public synchronized void openVideo(long singleId) {
        Log.i(TAG, "openVideo: " + singleId);
        try {
            // The decimal id is split from the right: the last two digits are a sequence (logged
            // plus one), the nine digits before them (seven when the id has 11 digits or fewer) a
            // product code, and the rest a catalogue code. Example: 1234567890123 has 13 digits
            // and gives sequence 23 logged as 24, product 345678901 and catalogue 12.
            String singleIdStr = String.valueOf(singleId);
            int singleIdLen = singleIdStr.length();
            int length = singleIdLen > 11 ? 9 : 7;
            String sequence = singleIdStr.substring(singleIdLen - 2);
            String productCode = singleIdStr.substring(singleIdLen - (length + 2), singleIdLen - 2);
            // With 9 digits or fewer the catalogue part is empty or out of range, so this or the
            // parse throws; the catch only logs it, and the player still opens below.
            String catalogCode = singleIdStr.substring(0, singleIdLen - (length + 2));

            int sequenceCode = Integer.parseInt(sequence) + 1;
            int produtoCode = Integer.parseInt(productCode);
            int catalogCod = Integer.parseInt(catalogCode);

            Bundle bundle = new Bundle();

            Log.i(TAG, "CatalogCode ->" + catalogCod
                    + "ProductCode -> " + produtoCode + ", Sequence -> " + sequenceCode);

            bundle.putString("tipo", "QR-Code");
            bundle.putInt("catalogo", catalogCod);
            bundle.putInt("produto", produtoCode);
            bundle.putInt("sequencia", sequenceCode);
            bundle.putString("recurso", singleIdStr);

            // The event carries the parsed parts and the full id string.
            FirebaseAnalytics.getInstance(this).logEvent("qr_scan", bundle);
            Log.i(TAG, "openVideo: qr_scan { recurso: " + singleIdStr + " }");
        } catch (Exception e) {
            Log.e(TAG, "openVideo: ", e);
        }
        if (!abAbrirQRCode.get()) {
            // The flag is set before the launch is handed to runOnUiThread, so a call arriving
            // before the activity starts already sees it.
            abAbrirQRCode.set(true);
            runOnUiThread(() -> {
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.putExtra(VideoPlayerActivity.CD_SINGE, singleId);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // onActivityResult checks for code 10 to clear the flag.
                startActivityForResult(intent, 10);
            });
        }
        System.out.println("openVideo ::: Liberar lock");
    }

    @Override
    public synchronized void setInfoLayerVisibility(@InterfaceState int state) {
        runOnUiThread(() -> {
            activityState = state;
            switch (state) {
                case InterfaceState.NONE:
                    if (imvOverlay != null)
                        imvOverlay.setVisibility(View.INVISIBLE);
                    if (cvCarregando != null)
                        cvCarregando.setVisibility(View.INVISIBLE);
                    break;
                case InterfaceState.LOADING:
                    if (imvOverlay != null)
                        imvOverlay.setVisibility(View.INVISIBLE);
                    if (cvCarregando != null)
                        cvCarregando.setVisibility(View.VISIBLE);
                    break;
                case InterfaceState.SEARCH_TARGET:
                    if (imvOverlay != null)
                        imvOverlay.setVisibility(View.VISIBLE);
                    if (cvCarregando != null)
                        cvCarregando.setVisibility(View.INVISIBLE);
                    if (mostrarTip) {
                        // In SEARCH_TARGET, the one-time tip appears after one second; mostrarTip()
                        // clears the flag and stores false, so it shows only once per install.
                        new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                mostrarTip();
                            }
                        }.start();
                    }
                    break;
            }
        });
    }


    /**
     * Result of requestCameraPermission. Either method may run synchronously during the request or
     * later from onRequestPermissionsResult.
     */
    public interface PermissionCallback {
        void onSuccess();

        void onFailure();
    }
}
