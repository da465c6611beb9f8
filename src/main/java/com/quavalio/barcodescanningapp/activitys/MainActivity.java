/*
 * Runs the home screen. onCreate binds the views, wires the menu entries and copies saved settings
 * into the static ApiConfig flags, and onResume redraws the mode, the scan zones, the pending
 * counts and the worker buttons from those flags each time the screen returns. Mode, direction and
 * database choices live in static ApiConfig fields that are shared with other code, not in this
 * activity. In online mode onResume starts a TrabajadoresTask, whose reply comes back through
 * onTrabajadoresResponse or onTrabajadoresError and is drawn on the UI thread. The slide-down menu
 * is animated by hand through its layout params, and menuOpen changes only when an animation ends.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.barcodescanningapp.R;

import app.model.ApiConfig;

import androidx.core.app.ActivityCompat;

import app.callback.TrabajadoresListener;

import app.compat.PermissionChecker;

import app.attendance.AppUtils;
import app.attendance.XmlStore;
import app.attendance.ToastRunnable;
import app.attendance.TrabajadoresTask;

import org.json.JSONObject;

/**
 * Home screen shown after login. It holds the scan buttons, the slide-down menu, the
 * online/offline switch and the site summary. As a TrabajadoresListener it receives the result of the
 * TrabajadoresTask that uploadPendingData starts.
 */
public class MainActivity extends Activity implements TrabajadoresListener {

    private final String offlineModeKey         = "modo_offline";
    private final String delayModeKey           = "modo_delay";
    private String delayModeValue               = delayModeKey;

    private LinearLayout downloadZone, scanZone, menuPanel, aboutButton, settingsButton, pendingRecordsButton, exitButton,
            searchWorkerButton, faqButton, databaseManagementButton, pendingWithLoginNotice, pendingWithoutLoginNotice,
            workersOnSiteNotice, workerDetailButton;
    private LinearLayout menuButtonZone;
    private LinearLayout projectInfoLayout;
    private RelativeLayout projectInfoToggle;
    private ImageView menuButton, onlineOfflineButton, onlineModeImage, projectInfoArrow;

    public  SharedPreferences   preferences;
    private AnimationDrawable   menuAnimation;

    private TextView pendingWithLoginCount, pendingWithoutLoginCount, modeLabel, googlePlayServicesInfo;

    private TextView workersOnSiteText,
                    subcontractsCount,
                    machinesCount,
                    hoursWorkedText,
                    attendingWorkersText,
                    daysWorkedText,
                    daysWithoutAccidentsText;

    /**
     * Built with no Looper argument while the activity is constructed, so it is tied to the main
     * thread. setOfflineMode and logout drop everything queued on it.
     */
    final Handler handler = new Handler();

    /**
     * Set only by the end callbacks of the show and hide animations. During the 600 ms of either
     * animation it still holds the old state, so clickMenu decides from that old state.
     */
    private boolean menuOpen = false;

    /**
     * The workers notice is made visible only by onTrabajadoresResponse. Here it is either handed
     * to the network task or hidden.
     */
    private void updateWorkersNotice(){
        // Both flags must agree: a forced offline session never starts the task, even if
        // onlineMode were true.
        if(!ApiConfig.forcedOfflineMode && ApiConfig.onlineMode) {
            uploadPendingData();
        }else{
            workersOnSiteNotice.setVisibility(View.GONE);
        }
    }

    private void updateWorkerButtons(){

        // Java binds && tighter than ||, so this reads (online and not forced and network up) or
        // useLocalDatabase. With the local database on, the buttons are enabled even offline and
        // without a network.
        if(ApiConfig.onlineMode && !ApiConfig.forcedOfflineMode && AppUtils.isNetworkAvailable(getApplicationContext()) || ApiConfig.useLocalDatabase){
            setWorkerButtonsEnabled(true);
        }else{
            setWorkerButtonsEnabled(false);
        }
    }

    /**
     * Enabled buttons are fully opaque and disabled ones are dimmed to half alpha. The click
     * listeners in onCreate check isEnabled, so this state also decides whether a tap does
     * anything.
     */
    private void setWorkerButtonsEnabled(Boolean isEnabled){
        if(isEnabled){
            searchWorkerButton.setEnabled(true);
            searchWorkerButton.setAlpha(new Float(1.0f));
            workerDetailButton.setEnabled(true);
            workerDetailButton.setAlpha(new Float(1.0f));
        }else{
            searchWorkerButton.setEnabled(false);
            searchWorkerButton.setAlpha(new Float(0.5f));
            workerDetailButton.setEnabled(false);
            workerDetailButton.setAlpha(new Float(0.5f));
        }
    }

    /**
     * The method name speaks of uploading, but what it does here is build the device request and
     * run a TrabajadoresTask with this activity as its listener. The result arrives later through
     * onTrabajadoresResponse or onTrabajadoresError.
     */
    private void uploadPendingData(){
        AppUtils.buildDeviceRequest(getContentResolver());
        // buildDeviceRequest fills ApiConfig.requestJson. If it stays null, no task runs and the
        // workers notice keeps whatever visibility it had.
        if(ApiConfig.requestJson != null){
            TrabajadoresTask trabajadoresTask = new TrabajadoresTask(getApplicationContext(), this);
            trabajadoresTask.execute();
        }
    }

    /**
     * Plays the opening frame animation on the button and grows the panel from zero height to its
     * measured height over 600 ms. The panel is made visible at the start of the animation.
     */
    private void showMenu() {

        // The bitmap is cleared so the AnimationDrawable set as background can be seen.
        menuButton.setImageBitmap(null);
        menuButton.setBackgroundResource(R.drawable.animation_menu);
        // The cast holds only if animation_menu is an animation-list drawable. start() then plays
        // its frames.
        menuAnimation = (AnimationDrawable) menuButton.getBackground();
        menuAnimation.start();

        Animation a = new Animation() {

            int height, top;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuPanel.getLayoutParams();
                // top is always 0, so this keeps the margin at 0 for the whole animation. That
                // undoes the -1100 margin left by hideMenu.
                lp.topMargin =(int) (top * interpolatedTime);
                // The height scales linearly with progress. For an 800 px panel at
                // interpolatedTime 0.25 it is 200 px, and at 1.0 it is back to 800 px.
                lp.height =  (int) (height * interpolatedTime);
                menuPanel.setLayoutParams(lp);
            }

            // The framework calls this with the view's size before the first frame. The height
            // captured here is the full size that the panel grows back to.
            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                this.height = height;
                top = 0;
            }

            // Returning true tells the framework this animation changes layout bounds, not only a
            // drawing transform.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuPanel.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // menuOpen becomes true only here, after the full 600 ms.
                menuOpen = true;
            }
        });

        a.setDuration(600);
        menuPanel.startAnimation(a);
    }

    /**
     * Static, so it can be used with any Activity. onCreate calls it only on API 23 and above,
     * where camera access needs a runtime grant.
     */
    public static void requestCameraPermission(Activity activity){
        int permissionCheck = PermissionChecker.checkOwnPermission(activity, android.Manifest.permission.CAMERA);

        // A refusal of request code 50 is not asked again at once: onRequestPermissionsResult ends
        // there, and the check runs again the next time this screen is created.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(  activity,
                                new String[]{android.Manifest.permission.CAMERA},
                                50);
    }

    /**
     * Shows the offline look: the label text, a short toast, and the offline images on the toggle
     * button and in the menu. It changes no flags; setOfflineMode and onResume decide when to call
     * it.
     */
    private void showOfflineModeActivated(){

        final Resources resources = this.getResources();
        // Drawables are looked up by name. getIdentifier gives 0 for a missing name, and
        // getDrawable(0) would then throw inside the runnable.
        final int modeOffId = this.getResources()   .getIdentifier("modooffline",
                                                                    "drawable", MainActivity.this  .getPackageName());
        final int modeOffMenuId = this.getResources().getIdentifier("modo_offline_menu",
                "drawable", MainActivity.this  .getPackageName());

        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                modeLabel.setText(R.string.modo_offline);
                Toast.makeText(getApplicationContext(), getString(R.string.modo_offline_activado), Toast.LENGTH_SHORT).show();
                Drawable modoOff = resources.getDrawable(modeOffId);
                Drawable modoOffMenu = resources.getDrawable(modeOffMenuId);

                onlineOfflineButton .setImageDrawable(modoOff);
                onlineModeImage     .setImageDrawable(modoOffMenu);
            }
        });
    }

    /**
     * Each count comes from the size of a shared ApiConfig list. With 3 records pending without
     * login, the notice is shown with "3 " followed by the localized label. At 0 the notice is
     * hidden and its text cleared.
     */
    private void updatePendingRecordsCount(){

        int count = ApiConfig.pendingNoSession.size();

        if(count > 0) {
            pendingWithoutLoginNotice .setVisibility(View.VISIBLE);
            pendingWithoutLoginCount    .setText(count + " " + getString(R.string.txt_registros_pendientes_sin_login));
        }
        else {
            pendingWithoutLoginNotice .setVisibility(View.GONE);
            pendingWithoutLoginCount    .setText("");
        }

        count = ApiConfig.pendingWithSession.size();

        if(count > 0) {
            pendingWithLoginNotice .setVisibility(View.VISIBLE);
            pendingWithLoginCount.setText(count + " " + getString(R.string.txt_registros_pendientes_con_login));
        }
        else {
            pendingWithLoginNotice .setVisibility(View.GONE);
            pendingWithLoginCount.setText("");
        }
    }

    /**
     * Public and posted to the UI thread, so any code path can call it. It animates only when the
     * panel's top margin is 0 or more, meaning the panel is shown.
     */
    public void hideMenu(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                RelativeLayout.LayoutParams          lp = (RelativeLayout.LayoutParams) menuPanel.getLayoutParams();

                // After a finished close the margin is -1100, so calling this on a closed menu
                // does nothing and leaves menuOpen unchanged.
                if (lp.topMargin > -1) {

                    menuButton.setImageBitmap(null);
                    menuButton.setBackgroundResource(R.drawable.animation_menu_close);
                    menuAnimation = (AnimationDrawable) menuButton.getBackground();
                    menuAnimation.start();

                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) menuPanel.getLayoutParams();
                            // The margin slides linearly from 0 to -1100 regardless of where it
                            // started. At interpolatedTime 0.5 it is -550. The height is left as
                            // is; showMenu rebuilds it.
                            lp.topMargin = (int) (-1100 * interpolatedTime);
                            menuPanel.setLayoutParams(lp);
                        }
                    };

                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            menuOpen = false;
                            // Hiding the panel after the slide keeps the off-screen panel from
                            // taking touches or layout space.
                            menuPanel.setVisibility(View.GONE);
                        }
                    });
                    a.setDuration(600);
                    menuPanel.startAnimation(a);
                }
            }
        });
    }

    /**
     * The dialog names the mode the user would switch to. When onlineMode is true it asks about
     * offline, for example "<quiere_cambiar> <modo_offline>?".
     */
    public void cambiarModoOnlineConfirmacion(View v){

        String modo = getString(R.string.modo_online);

        if (ApiConfig.onlineMode){
            modo = getString(R.string.modo_offline);
        }

        String msjForzarModoOffline = "";

        // In a forced offline session the message gets an extra notice, and the yes button below
        // logs out instead of switching modes.
        if(ApiConfig.forcedOfflineMode){
            msjForzarModoOffline = " " + getString(R.string.msj_modo_offline_forzado);
        }

        new AlertDialog.Builder(this)
            .setMessage(getString(R.string.quiere_cambiar)+" "+modo+"?" +msjForzarModoOffline)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    if(ApiConfig.forcedOfflineMode){
                        logout();
                    }else{
                        intercambiarModoOnline(null);
                    }
                }
            })
            .setNegativeButton( getString(R.string.no), null)
            .show();
    }

    /**
     * Toggles from menuOpen, which still shows the old state while an animation is running.
     */
    public void clickMenu(View v) {

        if (menuOpen) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Opens the scanner. Whether the scan is an entry or an exit is carried by the static
     * ApiConfig.entrada set by the callers, not by an intent extra.
     */
    public void clickScan(View view){

        Intent intent = new Intent(this, com.quavalio.barcodescanningapp.activitys.ScanActivity.class);
        startActivity(intent);
    }

    /**
     * Unlike clickMenu, this only ever closes the menu, so it can be bound to taps outside the
     * panel.
     */
    public void closeMenu(View v) {
        if (menuOpen) {
            hideMenu();
        }
    }

    /**
     * Closes the menu first, then opens the worker search screen with origen set to
     * "MainActivity".
     */
    public void goToDetalleTrabajador(View v){
        hideMenu();
        Intent intent = new Intent(this, com.quavalio.barcodescanningapp.activitys.BuscarTrabajadorActivity.class);
        intent.putExtra("origen", "MainActivity");
        startActivity(intent);
    }

    /**
     * Bound to the download zone, which updateScanButtons shows when AppUtils.isGmsInstalled
     * returns false. ACTION_VIEW hands the store page to whatever app handles it.
     */
    public void goToDownloadGooglePlayServices(View view) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=es"));
        startActivity(intent);
    }

    /**
     * The flag is set before the scan screen starts, so anything that reads ApiConfig.entrada
     * there sees true for an entry.
     */
    public void goToFicharEntrada(View v){
        ApiConfig.entrada = true;
        clickScan(null);
    }

    /**
     * Same as goToFicharEntrada, but sets entrada to false so the scan is taken as an exit.
     */
    public void goToFicharSalida(View v){
        ApiConfig.entrada = false;
        clickScan(null);
    }

    /**
     * The "conLogin" list is refused with a toast during a forced offline session. onCreate also
     * dims the menu's pending-records button in that case.
     */
    public void goToRegistrosPendientesConLogin(View view) {

        if(!ApiConfig.forcedOfflineMode) {

            Intent intent = new Intent(this, com.quavalio.barcodescanningapp.activitys.RegistroPendienteActivity.class);
            intent.putExtra("mostrar", "conLogin");
            startActivity(intent);
        }else{
            Toast.makeText(  getApplicationContext(),
                             getString(R.string.solo_disponible_iniciando_sesion),
                             Toast.LENGTH_SHORT
                            ).show();
        }
    }

    /**
     * The "sinLogin" list has no mode check and opens in any session.
     */
    public void goToRegistrosPendientesSinLogin(View v){

        Intent intent = new Intent(this, com.quavalio.barcodescanningapp.activitys.RegistroPendienteActivity.class);
        intent.putExtra("mostrar", "sinLogin");
        startActivity(intent);
    }

    /**
     * Switches to whichever mode is not current, with no confirmation.
     * cambiarModoOnlineConfirmacion calls it after the user says yes.
     */
    public void intercambiarModoOnline(View view){

        if (ApiConfig.onlineMode)
            setOfflineMode();
        else
            setOnlineMode();
    }

    /**
     * Back never closes the screen directly. It asks whether to end the session, and only "yes"
     * leaves, through logout.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.desea_cerrar_la_sesion))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        logout();
                    }
                })
                .setNegativeButton( getString(R.string.no), null)
                .show();
    }

    /**
     * onCreate wires the views once; the mode-dependent drawing is repeated in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        downloadZone                        = findViewById(R.id.zonaBtnDescarga);
        scanZone                            = findViewById(R.id.zonaBtnScan);
        googlePlayServicesInfo              = findViewById(R.id.infoGooglePlayServices);
        menuButtonZone                      = findViewById(R.id.zonaButtonMenu);
        menuButton                          = findViewById(R.id.buttonMenu);
        menuPanel                           = findViewById(R.id.appmenu);
        aboutButton                         = findViewById(R.id.appacercade);
        settingsButton                      = findViewById(R.id.appconfiguracion);
        pendingRecordsButton                = findViewById(R.id.appregistropendiente);
        exitButton                          = findViewById(R.id.appsalir);
        searchWorkerButton                  = findViewById(R.id.txtBuscarTrabajador);
        faqButton                           = findViewById(R.id.appPreguntas);
        databaseManagementButton            = findViewById(R.id.appGestionBB);
        workerDetailButton                  = findViewById(R.id.circuloBtnDetalleTrabajador);
        pendingWithLoginNotice              = findViewById(R.id.notiRegistrosPendientesConLogin);
        pendingWithoutLoginNotice           = findViewById(R.id.notiRegistrosPendientesSinLogin);
        pendingWithLoginCount               = findViewById(R.id.txtRegistrosPendientesOfflineConLogin);
        pendingWithoutLoginCount            = findViewById(R.id.txtRegistrosPendientesOfflineSinLogin);

        // Every menu entry except FAQ closes the menu before starting its screen.
        databaseManagementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                Intent intent = new Intent(MainActivity.this, GestionBBDDofflineActivity.class);
                startActivity(intent);
            }
        });

        pendingRecordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();

                Intent intent = new Intent(MainActivity.this, RegistroPendienteActivity.class);
                startActivity(intent);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();

                Intent intent = new Intent(MainActivity.this, ConfiguracionActivity.class);
                startActivity(intent);
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();

                Intent intent = new Intent(MainActivity.this, AcercaDeActivity.class);
                startActivity(intent);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                logout();
            }
        });

        searchWorkerButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // This check keeps a tap inert whenever setWorkerButtonsEnabled has disabled the
                // button.
                if(searchWorkerButton.isEnabled()) {
                    hideMenu();
                    Intent intent = new Intent(MainActivity.this, BuscarTrabajadorActivity.class);
                    startActivity(intent);
                }
            }
        });

        workerDetailButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(workerDetailButton.isEnabled())
                    goToDetalleTrabajador(null);
            }
        });

        // Opens the FAQ page in an external viewer and, unlike the other menu entries, leaves the
        // menu open.
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.siteapp.example/media/publi/abierto/app/faq.htm"));
                startActivity(intent);
            }
        });

        onlineModeImage             = findViewById(R.id.img_modoonline);
        onlineOfflineButton         = findViewById(R.id.btnOnlineOffline);
        modeLabel                   = findViewById(R.id.appmodoonline);
        workersOnSiteNotice         = findViewById(R.id.notiTrabajadoresEnObra);
        workersOnSiteText           = findViewById(R.id.txtNotiTrabajadoresEnObra);
        projectInfoLayout           = findViewById(R.id.infoProyecto);
        projectInfoToggle           = findViewById(R.id.openInfoProyecto);
        projectInfoArrow            = findViewById(R.id.openInfoProyectoImg);
        subcontractsCount           = findViewById(R.id.txtNumSubcontratasProyecto);
        machinesCount               = findViewById(R.id.txtNumMaquinasProyecto);
        hoursWorkedText             = findViewById(R.id.txtNumHorasTrabajadas);
        attendingWorkersText        = findViewById(R.id.txtTrabajadoresAsistentesDia);
        daysWorkedText              = findViewById(R.id.txtNumDiasTrabajados);
        daysWithoutAccidentsText    = findViewById(R.id.txtNumDiasSinAccidentes);

        // Stored as a public field; other code reading preferences before onCreate would find it
        // null.
        preferences = getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);

        // A forced offline session is put offline before the first resume. The pending-records
        // menu entry is disabled and dimmed.
        if( ApiConfig.forcedOfflineMode ){
            setOfflineMode();
            pendingRecordsButton.setEnabled(false);
            pendingRecordsButton.setAlpha(new Float(0.5f));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestCameraPermission(this);

        // This first count uses whatever the ApiConfig lists held before this screen; onResume
        // reloads them and counts again.
        updatePendingRecordsCount();

        // The three settings default to false when never saved. They are loaded here, before
        // onResume, so updateWorkerButtons in onResume sees the saved useLocalDatabase value.
        ApiConfig.frontCam = preferences.getBoolean("frontalCam",                  false);
        ApiConfig.useLocalDatabase = preferences.getBoolean("usarBaseDatosLocal",     false);
        ApiConfig.flashOn = preferences.getBoolean("flashActivo",                false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 and 50 (the camera request) are ignored. Any other code re-runs the camera check,
        // which prompts only if the permission is still missing.
        switch (requestCode) {
            case 1:
            case 50:
                break;
            default:
                requestCameraPermission(this);
        }
    }

    /**
     * Runs on every return to the screen, so changes made on other screens are redrawn here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Forced offline goes through setOfflineMode, which also resets onlineMode and the
        // buttons. Plain offline only redraws the offline look.
        if( ApiConfig.forcedOfflineMode ){
            setOfflineMode();
        }else if(!ApiConfig.onlineMode){
            showOfflineModeActivated();
        }

        // Loads the stored pending records before they are counted, so updatePendingRecordsCount
        // reads the lists after this load.
        XmlStore.loadPendingRecords(getApplicationContext());

        updateScanButtons();
        updatePendingRecordsCount();
        // In online mode this starts the network task. The notice is shown or an error is reported
        // later, through onTrabajadoresResponse or onTrabajadoresError.
        updateWorkersNotice();
        // Runs after the mode branch above, so it uses the onlineMode value that branch may have
        // changed.
        updateWorkerButtons();
    }

    /**
     * Toggles the project summary and flips the arrow to match: shown gives an up arrow, hidden
     * gives a down arrow.
     */
    public void openInfoProyecto(View v){
        // Both arrow drawables are looked up by name on every tap. A missing name gives id 0, and
        // getDrawable would then throw.
        int drawable_down = this.getResources().getIdentifier("arrow_down_white",
                "drawable", MainActivity.this  .getPackageName());
        int drawable_up = this.getResources().getIdentifier("arrow_up_white",
                "drawable", MainActivity.this  .getPackageName());

        final Resources resources = this.getResources();
        final Drawable arrowDown  = resources.getDrawable(drawable_down);
        final Drawable arrowUp    = resources.getDrawable(drawable_up);

        if(projectInfoLayout.getVisibility() == View.VISIBLE){
            projectInfoLayout.setVisibility(View.GONE);
            projectInfoArrow.setImageDrawable(arrowDown);
        }else{
            projectInfoLayout.setVisibility(View.VISIBLE);
            projectInfoArrow.setImageDrawable(arrowUp);
        }

    }

    /**
     * Clears onlineMode first, so updateWorkerButtons at the end sees offline. It also closes the
     * menu and drops anything queued on handler.
     */
    public void setOfflineMode(){
        ApiConfig.onlineMode = false;
        showOfflineModeActivated();

        hideMenu();

        handler.removeCallbacksAndMessages(null);
        updateWorkerButtons();
    }

    /**
     * Sets the flag before updateWorkerButtons for the same reason. Unlike setOfflineMode, it
     * leaves handler's queue alone.
     */
    public void setOnlineMode(){
        ApiConfig.onlineMode = true;
        showOnlineModeActivated();
        updateWorkerButtons();

        hideMenu();
    }

    /**
     * Mirror of showOfflineModeActivated, with the online label, toast and images.
     */
    public void showOnlineModeActivated(){

        final Resources resources  = this.getResources();
        final int modeOnId         = this.getResources()    .getIdentifier("modoonline",
                                                                            "drawable", MainActivity.this  .getPackageName());
        final int modeOnMenuId     = this.getResources()    .getIdentifier("modo_online_menu",
                                                                            "drawable", MainActivity.this  .getPackageName());

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                modeLabel.setText(R.string.modo_online);
                Toast.makeText(getApplicationContext(), getString(R.string.modo_online_activado), Toast.LENGTH_SHORT).show();
                Drawable modoOn     = resources.getDrawable(modeOnId);
                Drawable modoOnMenu = resources.getDrawable(modeOnMenuId);
                onlineOfflineButton .setImageDrawable(modoOn);
                onlineModeImage     .setImageDrawable(modoOnMenu);
            }
        });
    }

    /**
     * Exactly one of the two zones is visible: scanning when AppUtils.isGmsInstalled is true, the
     * download prompt otherwise.
     */
    public void updateScanButtons(){
        if( AppUtils.isGmsInstalled(getBaseContext())){
            downloadZone.setVisibility(View.GONE);
            scanZone    .setVisibility(View.VISIBLE);

        }else{
            downloadZone.setVisibility(View.VISIBLE);
            scanZone    .setVisibility(View.GONE);
        }
    }

    /**
     * Clears the stored credentials and cancels queued work on handler, then opens the login
     * screen. finish() removes this screen, so back on the login screen does not return here.
     */
    public void logout(){

        AppUtils.clearCredentials(getApplicationContext());
        handler.removeCallbacksAndMessages(null);

        Intent i;

        i = new Intent(this, com.quavalio.barcodescanningapp.activitys.LoginActivity.class);
        i.putExtra("origen", "MainActivity");

        startActivity(i);
        finish();
    }

    /**
     * Runs on whatever thread the task calls back on. Parsing happens there, and only the view
     * updates are posted to the UI thread.
     */
    @Override
    public void onTrabajadoresResponse(String response) {

        // getInt throws if a key is missing or its value is not convertible to an int. The catch
        // below then reports through onTrabajadoresError("") and leaves the views untouched.
        try {

            JSONObject  responseObject                  = new JSONObject(response);

            final int   diasSinAccidentes               = responseObject.getInt("diasSinAccidentes");
            final int   numContratasProyecto            = responseObject.getInt("numContratasProyecto");
            final int   numDiasTrabajados               = responseObject.getInt("numDiasTrabajados");
            final int   numHorasTrabajadas              = responseObject.getInt("numHorasTrabajadas");
            final int   numMaquinasProyecto             = responseObject.getInt("numMaquinasProyecto");
            final int   numTrabajadoresAsistentesDia    = responseObject.getInt("numTrabajadoresAsistentesDia");
            // The on-site figure comes from the numTrabajadoresConEntradaSinSalida key, not from a
            // key with a matching name.
            final int   numTrabajadoresEnObra           = responseObject.getInt("numTrabajadoresConEntradaSinSalida");

            // Each line is the localized label, ": ", and the number. For example
            // numHorasTrabajadas 120 shows as "<num_horas_trabajadas>: 120".
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    workersOnSiteNotice.setVisibility(View.VISIBLE);

                    subcontractsCount.setText(
                            getString(R.string.num_sub_contratas_proyecto) + ": " + numContratasProyecto);

                    machinesCount.setText(
                            getString(R.string.num_maquinas_proyecto) + ": "+numMaquinasProyecto);

                    hoursWorkedText.setText(
                            getString(R.string.num_horas_trabajadas)+": "+numHorasTrabajadas);

                    attendingWorkersText.setText(
                            getString(R.string.trabajadores_asistentes_dia)+": "+
                                    numTrabajadoresAsistentesDia);

                    daysWorkedText.setText(
                            getString(R.string.num_dias_trabajados)+": "+numDiasTrabajados);

                    daysWithoutAccidentsText.setText(
                            getString(R.string.dias_sin_accidentes)+": "+diasSinAccidentes);

                    workersOnSiteText.setText(
                            getString(R.string.trab_proyecto_con_entrada_sin_salida)+": "+numTrabajadoresEnObra);
                }
            });
        } catch(Exception ex){ex.printStackTrace(); onTrabajadoresError("");}
    }

    /**
     * Reached from the task and from a failed parse in onTrabajadoresResponse. The view fields
     * stay as they were.
     */
    @Override
    public void onTrabajadoresError(String response) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ToastRunnable is built on the UI thread with the fixed error text. The
                // response argument does not affect the message.
                new ToastRunnable(getApplicationContext(),
                                  getString(R.string.error_trabajadores_en_obra));
            }
        });
    }
}
