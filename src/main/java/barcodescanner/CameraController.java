/*
 * Opens a camera, shows its preview in the activity's SurfaceView and passes every preview frame
 * through one ZXing reader limited to ten barcode formats. The shared static flag
 * ApiConfig.scanReady gates delivery: the constructor arms it, and onPreviewFrame clears it just
 * before handing a decoded text to the listener, so at most one text goes out per arming. The
 * constructor does all the setup and then registers for the application's activity lifecycle
 * callbacks. Stopping or destroying its own activity calls release, which frees the camera and
 * unregisters those callbacks.
 */
package barcodescanner;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import com.quavalio.barcodescanningapp.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import app.callback.TextListener;
import app.model.ApiConfig;

/**
 * Abre la cámara, muestra la vista previa en R.id.camera_view de la actividad y decodifica cada
 * fotograma. Cada texto leído se entrega al listener (en el hilo de la UI) sólo mientras
 * ApiConfig.scanReady es true; al entregarlo se pone a false hasta que la actividad lo rearme.
 * La cámara se libera cuando la actividad se detiene o se destruye, en pareja con onStart, que la abre.
 */
@SuppressWarnings("deprecation")
public class CameraController implements Camera.PreviewCallback, SurfaceHolder.Callback,
	Application.ActivityLifecycleCallbacks {

	private static final String TAG = "CameraController";

	private final Activity activity;
	private final TextListener listener;
	/**
	 * One reader is reused for every frame, so decode resets it after each attempt. Its hints are
	 * set once, in the constructor.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * This is null when opening failed or after release. surfaceCreated and release both check it
	 * before touching the camera.
	 */
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * This records whether the preview display has been attached to a valid surface. If the
	 * surface did not exist yet in the constructor, surfaceCreated attaches it later.
	 */
	private boolean displaySet = false;
	/**
	 * These are read once, after the parameters are set. If reading fails they stay 0, and decode
	 * then returns null for every frame.
	 */
	private int previewWidth;
	private int previewHeight;

	/**
	 * scanForDetail is only logged. The controller behaves the same either way.
	 */
	public CameraController(Activity activity, TextListener listener, boolean scanForDetail) {
		this.activity = activity;
		this.listener = listener;
		Log.i(TAG, "escaneandoParaDetalle=" + scanForDetail);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Only these ten formats are tried. TRY_HARDER makes ZXing spend more time per frame in
		// exchange for more reads.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
			BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
			BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
			BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		reader.setHints(hints);

		try {
			// Camera.open throws a RuntimeException when the camera cannot be opened, for example
			// when it is in use. Camera.open() with no argument returns null when there is no back
			// camera, which the check below covers.
			camera = openCamera();
		} catch (RuntimeException e) {
			Log.e(TAG, "No se pudo abrir la cámara", e);
			camera = null;
		}
		if (camera == null) {
			// Returning here leaves scanReady untouched and skips the lifecycle registration,
			// because there is no camera to release.
			return;
		}
		// Cada pantalla de escaneo empieza lista para leer, aunque la anterior se cerrara sin rearmar.
		ApiConfig.scanReady = true;

		try {
			Camera.Parameters params = camera.getParameters();
			// getSupportedFlashModes can return null on devices without a flash. The torch is only
			// turned on when flashOn is set and the mode is supported.
			if (ApiConfig.flashOn && params.getSupportedFlashModes() != null
				&& params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}
			camera.setParameters(params);

			// Parameters are read again after setParameters, so the size used for decoding is the
			// one the camera kept.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;

			SurfaceView view = activity.findViewById(R.id.camera_view);
			if (view != null) {
				holder = view.getHolder();
				holder.addCallback(this);
				// The holder's surface may not exist yet at this point. displaySet then stays
				// false, and surfaceCreated repeats the attachment.
				camera.setPreviewDisplay(holder);
				displaySet = holder.getSurface() != null && holder.getSurface().isValid();
			}
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "No se pudo iniciar la vista previa", e);
		}

		// The registration is application-wide, so callbacks arrive for every activity. The
		// handlers compare the activity with their own before acting.
		activity.getApplication().registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Cámara frontal si se ha pedido y existe; si no, la trasera.
	 */
	private Camera openCamera() {
		int wanted = ApiConfig.frontCam ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		int frontId = -1;
		int backId = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The loop keeps the first index found for each facing direction.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontId < 0) {
				frontId = i;
			} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backId < 0) {
				backId = i;
			}
		}

		// For example, if frontCam is true but the only camera is a back camera at index 0, then
		// frontId is -1 and id is 0. If no camera matches either facing, id stays -1 and the
		// default Camera.open() is used.
		int id = (wanted == Camera.CameraInfo.CAMERA_FACING_FRONT && frontId >= 0) ? frontId : backId;
		if (id < 0) {
			return Camera.open();
		}

		return Camera.open(id);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// While the flag is disarmed, frames are dropped without decoding.
		if (!ApiConfig.scanReady || data == null) {
			return;
		}
		final String text = decode(data, previewWidth, previewHeight);
		// The flag is checked again because decoding takes time and the shared flag may have been
		// cleared meanwhile.
		if (text == null || !ApiConfig.scanReady) {
			return;
		}
		// Clearing the flag before posting makes later frames return early until the activity
		// rearms it.
		ApiConfig.scanReady = false;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onText(text);
			}
		});
	}

	/**
	 * Decodifica un fotograma NV21; devuelve null si no hay ningún código legible.
	 */
	private String decode(byte[] data, int width, int height) {
		// An NV21 frame begins with a width*height luminance plane. At 640x480, for example, the
		// buffer must hold at least 307200 bytes.
		if (width <= 0 || height <= 0 || data.length < width * height) {
			return null;
		}
		try {
			// The crop covers the whole frame, and false means the image is not mirrored.
			PlanarYUVLuminanceSource source =
				new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException | RuntimeException e) {
			return null;
		} finally {
			// Because reset runs in finally, state from one frame never carries over to the next.
			reader.reset();
		}
	}

	/**
	 * The preview is stopped and its callback cleared before the camera is released. camera is set
	 * to null even if these calls throw, and unregistering means a stop followed by a destroy
	 * releases only once.
	 */
	private void release() {
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
			} catch (RuntimeException e) {
				Log.e(TAG, "Error al liberar la cámara", e);
			}
			camera = null;
		}
		if (holder != null) {
			holder.removeCallback(this);
		}
		activity.getApplication().unregisterActivityLifecycleCallbacks(this);
	}

	// Si la superficie aún no existía al abrir la cámara, se asigna ahora.
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// The display is attached only once: either in the constructor or here.
		if (camera != null && !displaySet) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				displaySet = true;
			} catch (IOException | RuntimeException e) {
				Log.e(TAG, "No se pudo asignar la vista previa", e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	/**
	 * Pausing does nothing, so the camera keeps running until the activity stops.
	 */
	@Override
	public void onActivityPaused(Activity a) {
	}

	@Override
	public void onActivityDestroyed(Activity a) {
		// The identity check is needed because the callbacks come from every activity in the
		// application.
		if (a == activity) {
			release();
		}
	}

	@Override
	public void onActivityCreated(Activity a, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity a) {
	}

	@Override
	public void onActivityResumed(Activity a) {
	}

	@Override
	public void onActivityStopped(Activity a) {
		// onActivityStarted does nothing, so after a stop the camera stays released. Only a new
		// controller opens it again.
		if (a == activity) {
			release();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle outState) {
	}
}
