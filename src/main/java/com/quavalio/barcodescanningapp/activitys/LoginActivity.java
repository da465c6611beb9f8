/*
 * Handles sign-in and routes the user to MainActivity, AvisoPoliticaActivity, or forced offline
 * mode. A manual login validates the fields, then, unless AppState.skipIntegrity is set, submits
 * an app checksum. A valid checksum leads to the credential request, whose access token goes into
 * ApiConfig and is optionally saved encrypted in preferences. At startup, saved credentials no
 * more than 30 whole days old may instead trigger a terminal request with the stored token. Both
 * routes end in the policy request, whose answer picks the next screen, while one progress dialog
 * from showProgress spans the network steps and dismissProgress clears it.
 */
package com.quavalio.barcodescanningapp.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.barcodescanningapp.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.model.ApiConfig;

import app.callback.LoginListener;
import app.callback.CrcListener;
import app.callback.PolicyListener;
import app.callback.TerminalListener;

import app.attendance.AppUtils;
import app.attendance.CrcSubmitTask;
import app.attendance.LoginTask;
import app.attendance.PolicyTask;
import app.attendance.SaltedCipher;
import app.attendance.TerminalTask;
import app.attendance.ToastRunnable;

import state.AppState;

import org.json.JSONException;
import org.json.JSONObject;

// Pantalla (activity) de login. Si es OK entra en la app (MainActivity) o muestra el aviso de politica.
public class LoginActivity extends Activity implements LoginListener, TerminalListener, CrcListener, PolicyListener {

	private LinearLayout loginPanel;
	private RelativeLayout rootLayout;
	private EditText usernameField;
	private EditText passwordField;
	/**
	 * When checked at a successful login, saveCredentials stores the username and token.
	 */
	private CheckBox recordarCheckBox;
	private SharedPreferences preferences;
	/**
	 * Alternative password field; whichever of the two fields is visible holds the text that
	 * checkLogin uses.
	 */
	private EditText passwordFakeField;
	private Button passwordToggleButton;
	private LinearLayout accederButtonLayout;
	
	/**
	 * Stores only the day under caducidad, so the later age check counts from midnight of the
	 * saving day.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Milliseconds in one day (24 h × 60 min × 60 s × 1000 ms); restoreSavedCredentials divides
	 * elapsed time by it to count whole days.
	 */
	private final long expirationMillis = 24*60*60*1000;
	private ProgressDialog progressDialog;
	
	private Boolean online = true;
	/**
	 * The same instance encrypts in saveCredentials and decrypts in restoreSavedCredentials.
	 */
	private SaltedCipher crypto = SaltedCipher.create(ApiConfig.cipherSecret, "Salt", new byte[16]);
	
	
	/**
	 * Sends the checksum only when a network is available and skipIntegrity is false; otherwise it
	 * just closes the dialog and no login follows. An IOException while reading the checksum ends
	 * the attempt with a server-error toast, and the answer arrives in onCrcResponse, onCrcError
	 * or onCrcUnreachable.
	 */
	private void startServerLogin () {
		if(AppUtils.isNetworkAvailable(this.getApplicationContext()) && !AppState.skipIntegrity) {
			try {
				final String theCrc = AppUtils.getDexChecksum(this.getApplicationContext());
	
				new CrcSubmitTask(this.getApplicationContext(), this, theCrc).execute();
			} catch(IOException e) {
				dismissProgress();
				e.printStackTrace();
				
				runOnUiThread(new Runnable() {
					public void run() {
						new ToastRunnable(getApplicationContext(),
							getString(R.string.error_servidor));
					}
				});
			}
		} else {
			dismissProgress();
		}
	}
	
	
	/**
	 * Sends the policy request; onPolicyResponse or onPolicyError decides the next screen.
	 */
	private void launchIntegrityCheck() {
		new PolicyTask(this.getApplicationContext(), this).execute();
	}
	
	
	/**
	 * Marks the session online, then finishes so back does not return to login.
	 */
	private void goToMain() {
		ApiConfig.forcedOfflineMode = Boolean.FALSE;
		ApiConfig.onlineMode = Boolean.TRUE;
		dismissProgress();
		
		startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
		finish();
	}
	
	
	/**
	 * Sets the same online flags as goToMain but does not finish, so leaving the policy screen
	 * returns here.
	 */
	private void goToPrivacyPolicy() {
		ApiConfig.forcedOfflineMode = Boolean.FALSE;
		ApiConfig.onlineMode = Boolean.TRUE;
		dismissProgress();
		
		startActivity(new Intent(this.getApplicationContext(), AvisoPoliticaActivity.class));
	}
	
	
	/**
	 * Does nothing without a saved caducidad date. Age in whole days is (now − saved midnight) /
	 * expirationMillis: saved 30 days ago gives 30 and the credentials are kept, while 31 days
	 * gives 31 and they are cleared. Decryption errors are only logged, and an unparseable date
	 * clears the credentials.
	 */
	private void restoreSavedCredentials() {
		final String tokenDate = preferences.getString("caducidad", null);
		
		if(tokenDate != null) {
			try {
				final Date now = new Date();
				final Date expiration = dateFormat.parse(tokenDate);
				
				long diff = (now.getTime() - expiration.getTime()) / expirationMillis;
				if(diff > 30) {
					AppUtils.clearCredentials(this.getApplicationContext());
					return;
				}
				
				try {
					final String userId = crypto.decrypt(preferences.getString("username", ""));
					final String token = crypto.decrypt(preferences.getString("token", ""));
					
					usernameField.setText(userId);
					ApiConfig.setToken(token);
					
					// A non-empty decrypted token starts loginWithToken without the user pressing
					// the access button.
					if(!"".equals(ApiConfig.getToken())) {
						loginWithToken();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// The box is checked whenever a username is now in the field, even if the token
				// was empty.
				if(usernameField.getText().toString().length() > 0) {
					recordarCheckBox.setChecked(true);
				}				
			} catch(ParseException e) {
				e.printStackTrace();
				AppUtils.clearCredentials(getApplicationContext());
			}
		}
	}
	
	
	// Muestra el panel de login y el boton de acceso.
	private void showLoginPanel() {
		loginPanel.setVisibility(View.VISIBLE);
		accederButtonLayout.setVisibility(View.VISIBLE);
	}
	
	
	// Esconde el panel de login y el boton de acceso.
	private void hideLoginPanel() {
		loginPanel.setVisibility(View.GONE);
		accederButtonLayout.setVisibility(View.GONE);
	}
	
	
	/**
	 * Writes nothing when the username is empty. If encryption throws, the caducidad date is still
	 * committed without new username or token values.
	 */
	private void saveCredentials() {
		if(usernameField.getText().toString().length() > 0) {
			final SharedPreferences.Editor prefsEditor = this.preferences.edit();
			
			try {
				final String encodedUsername = crypto.encrypt(usernameField.getText().toString());
				final String encodedToken = crypto.encrypt(ApiConfig.getToken());

				prefsEditor.putString("username", encodedUsername);
				prefsEditor.putString("token", encodedToken);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			final Date theDate = new Date();
			prefsEditor.putString("caducidad", dateFormat.format(theDate));
			prefsEditor.commit();
		}
	}


	/**
	 * Starts the terminal request only if ApiConfig.requestJson is non-null after
	 * buildDeviceRequest; otherwise no progress is shown.
	 */
	private void loginWithToken() {
		AppUtils.buildDeviceRequest(
			this.getContentResolver());
		
		if (ApiConfig.requestJson != null) {
			showProgress();
			new TerminalTask(this.getApplicationContext(), this, "LOGIN").execute();
		}
	}
	
	
	/**
	 * Builds the login request from the device and sends the credentials; the answer arrives in
	 * onLoginResponse.
	 */
	private void checkPolicyIntegrity() {
		AppUtils.buildLoginRequest(
			this.getContentResolver());
		
		new LoginTask(this.getApplicationContext(), this).execute();
	}
	
	
	/**
	 * Any response containing the text false anywhere goes to MainActivity; every other response
	 * opens AvisoPoliticaActivity.
	 */
	@Override
	public void onPolicyResponse(String response) {
		if(response.contains("false")) {
			goToMain();
		} else {
			goToPrivacyPolicy();
		}
	}
	
	
	// Recibe la respuesta del login con el access_token.
	@Override
	public void onLoginResponse(String response) {
		// A null body, non-JSON text, a missing access_token or an empty token all end in a
		// server-error message; only a non-empty token continues to the policy request.
		// onLoginError dismisses the dialog again, and the null check makes that second call do
		// nothing.
		if(response != null) {
			try {
				final JSONObject json = new JSONObject(response);
				
				if(json.getString("access_token") != null &&
						!"".equals(json.getString("access_token"))) {
					ApiConfig.setToken(json.getString("access_token"));
					
					// Credentials are saved only after a token arrives, so a failed login leaves
					// the stored ones untouched.
					if(this.recordarCheckBox.isChecked()) {
						saveCredentials();
					}
					
					launchIntegrityCheck();
					return;
				}
				
				dismissProgress();
				onLoginError(getString(R.string.error_servidor));
				return;
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		
		dismissProgress();
		onLoginError(getString(R.string.error_servidor));
	}
	
	
	/**
	 * A failed policy request does not block entry: after the toast it still goes to MainActivity.
	 */
	@Override
	public void onPolicyError(String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), getString(R.string.error_get_politica));
				goToMain();
			}
		});
	}
	
	
	// Funcion ejecutada al hacer click en el boton de acceso.
	// Comprueba que el usuario y la clave no esten vacios e inicia el login.
	public void checkLogin(View view) {
		final EditText passwordView;
		
		// Rejects an empty username, or a password that is empty in both fields; a username with
		// text only in the fake field passes.
		if(usernameField.getText().toString().length() <= 0 ||
				(passwordField.getText().toString().length() <= 0 &&
				passwordFakeField.getText().toString().length() <= 0)) {
			this.runOnUiThread(new Runnable() {
				public void run() {
			         new ToastRunnable(getApplicationContext(), getString(R.string.error_usuario_o_clave));
				}
			});
			return;
		}
		
		// Spaces anywhere are removed, so "ab c" becomes "abc".
		ApiConfig.userName = usernameField.getText().toString().replaceAll(" ", "");
		passwordView = (passwordFakeField.getVisibility() == View.VISIBLE) ?
				passwordFakeField : passwordField;
		
		ApiConfig.password = passwordView.getText().toString().replaceAll(" ", "");
		showProgress();
		
		// With skipIntegrity set, the checksum step is skipped and credentials are sent directly.
		if(!AppState.skipIntegrity) {
			startServerLogin();
		} else {
			checkPolicyIntegrity();
		}
	}
	
	
	/**
	 * Any toggle of the remember box, on or off, clears the stored credentials immediately.
	 */
	public void clickFlipRecordar(View view) {
		AppUtils.clearCredentials(this.getApplicationContext());
	}
	
	
	/**
	 * Does not dismiss the progress dialog; onCrcResponse calls dismissProgress itself after using
	 * this.
	 */
	@Override
	public void onCrcError(String message) {
		ApiConfig.integrityChecked = Boolean.FALSE;
		
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), getString(R.string.error_integridad));
			}
		});
	}
	
	
	@Override
	public void onLoginError(final String message) {
		dismissProgress();
		
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(), message);
			}
		});
	}
	
	
	/**
	 * Sets integrityChecked to true and hides the login panel and access button, so a credential
	 * login cannot start from them.
	 */
	@Override
	public void onCrcUnreachable() {
		ApiConfig.integrityChecked = Boolean.TRUE;
		dismissProgress();
		
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(),
					getString(R.string.error_servidor_no_disponible));
				hideLoginPanel();
			}
		});
	}


	/**
	 * The response body is not examined; reaching this callback is enough to mark the session
	 * online and request the policy.
	 */
	@Override
	public void onTerminalResponse(String response) {
		ApiConfig.forcedOfflineMode = Boolean.FALSE;
		ApiConfig.onlineMode = Boolean.TRUE;
		launchIntegrityCheck();
	}
	
	
	// Pasa a la siguiente pantalla (MainActivity) en modo offline forzado.
	public void goToModoOfflineForzado(View view) {
		ApiConfig.forcedOfflineMode = Boolean.TRUE;
		ApiConfig.onlineMode = Boolean.FALSE;
		dismissProgress();
		
		startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
		finish();
	}


	/**
	 * Invalid JSON, a missing crcValido or a non-boolean value goes to onCrcError with an empty
	 * message, then dismissProgress. False shows an integrity toast and stops. True continues with
	 * the credential request while the dialog stays up.
	 */
	@Override
	public void onCrcResponse(String response) {
		try {
			ApiConfig.integrityChecked = Boolean.FALSE;
			final JSONObject json = new JSONObject(response);	
			
			if(json.getBoolean("crcValido")) {
				checkPolicyIntegrity();
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						new ToastRunnable(getApplicationContext(),
							getString(R.string.error_integridad_crc_incorrecto));
					}
				});
				
				dismissProgress();
			}
		} catch(Exception e) {
			e.printStackTrace();
			onCrcError("");
			dismissProgress();
		}
	}


	/**
	 * Closes the progress dialog and clears stored credentials through AppUtils when the
	 * saved-token login is refused.
	 */
	@Override
	public void onTerminalError(String response) {
		dismissProgress();
		AppUtils.clearCredentials(this.getApplicationContext());
	}
	
	
	/**
	 * Closes this activity and the ones below it with the same affinity instead of returning to a
	 * previous screen.
	 */
	@Override
	public void onBackPressed() {
		finishAffinity();
	}


	/**
	 * CRCFailOcurrence is reset to no on each creation. Without a network, the login panel is
	 * hidden and saved credentials are not restored, leaving the offline route.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		accederButtonLayout = findViewById(R.id.btn_acceder);	
		loginPanel = findViewById(R.id.panelLogin);
		
		usernameField = findViewById(R.id.username);
		passwordField = findViewById(R.id.password);
		// Runs checkLogin on Enter or the keyboard's Done action and returns false so the default
		// handling still happens.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
		            (actionId == EditorInfo.IME_ACTION_DONE) ) {
		        	checkLogin(null);
		        }
		        
		        return false;
		    }
		});
		
		recordarCheckBox = findViewById(R.id.recordar);
		passwordFakeField = findViewById(R.id.passwordFake);
		passwordToggleButton = findViewById(R.id.buttonPassword);
		
		passwordFakeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
		            (actionId == EditorInfo.IME_ACTION_DONE) ) {
		        	checkLogin(null);
		        }
		        
		        return false;
		    }
		});
		
		preferences = this.getSharedPreferences("PreferenciasQuavalio", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = preferences.edit();
		
		prefsEditor.putString("CRCFailOcurrence", "no");
		prefsEditor.commit();
		
		if(!AppUtils.isNetworkAvailable(this.getApplicationContext())) {			
			runOnUiThread(new Runnable() {
				public void run() {
					new ToastRunnable(getApplicationContext(),
						getString(R.string.noInternetConnection) + ". " +
						getString(R.string.solo_modo_offline_disponible));
				}
			});

			hideLoginPanel();
		} else {
			showLoginPanel();
			restoreSavedCredentials();
		}
		
		// Tapping the background hides the soft keyboard.
		rootLayout = findViewById(R.id.relativeLayout);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final InputMethodManager inputManager = 
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}
	
	
	/**
	 * The null check lets every error path call this even when no dialog is open.
	 */
	public void dismissProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog != null) {
					progressDialog.hide();
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}
	
	
	/**
	 * Alterna entre el campo de contrasena oculto y el campo visible,
	 * cambiando el icono del boton.
	 */
	public void showHidePassword(View view) {
		if(passwordFakeField.getVisibility() == View.VISIBLE) {
			passwordField.setVisibility(EditText.VISIBLE);
			passwordFakeField.setVisibility(EditText.GONE);
			
			passwordField.requestFocus();
			passwordFakeField.clearFocus();
			
			// Copies only non-empty text, so switching back from an empty fake field keeps what is
			// already in passwordField.
			if(!"".equals(passwordFakeField.getText().toString())) {
				passwordField.setText(passwordFakeField.getText());
			}
			
			passwordToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eye, 0, 0, 0);
		} else {
			passwordFakeField.setText(passwordField.getText());
			passwordField.setVisibility(EditText.GONE);
			passwordFakeField.setVisibility(EditText.VISIBLE);
			
			passwordField.clearFocus();
			passwordToggleButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.eye_hide, 0, 0, 0);
		}		
	}
	
	
	// Muestra un aviso con informacion sobre la opcion de recordar.
	public void showInfoRecordar(View view){
		runOnUiThread(new Runnable() {
			public void run() {
				new ToastRunnable(getApplicationContext(),
					getString(R.string.texto_recordar));
			}
		});
	}
	
	
	/**
	 * One-way switch to the fake field that carries the current text over; showHidePassword is
	 * what switches back.
	 */
	public void showPassword(View view) {
		passwordField.setVisibility(View.GONE);
		passwordFakeField.setText(passwordField.getText());
		passwordFakeField.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Unlike the download screen's dialog, this one can be cancelled. Its Cancel button sets the
	 * field to null, so the next showProgress call builds a new dialog.
	 */
	public void showProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog == null) {
					progressDialog = new ProgressDialog(LoginActivity.this);
					
					progressDialog.setMessage(getString(R.string.conectando_servidor) + "...");
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.cancelar),
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								progressDialog = null;
								
								Toast.makeText(getApplicationContext(),
									getString(R.string.error_cancelacion),
									Toast.LENGTH_SHORT).show();
							}
						}
					); 

					progressDialog.show();
				}
			}
		});
	}
}
