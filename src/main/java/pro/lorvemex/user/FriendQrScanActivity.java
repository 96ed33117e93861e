/*
 * Lets the user add a friend by reading a friend QR code, either from a live back-camera preview
 * or from a picked image, and returns the friend's id and the owner id as an OK result. Camera
 * frames are requested one at a time through one-shot preview callbacks and decoded on a single
 * background executor. Each result comes back to the main thread, where accept() either finishes
 * the activity or a short delay schedules the next frame. The flags active, surfaceReady,
 * choosing, reading and done gate start(), and every release() bumps an epoch counter so callbacks
 * from an older camera session drop themselves.
 */
package pro.lorvemex.user;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FriendQrScanActivity extends Activity implements SurfaceHolder.Callback {
  /**
   * Request codes that route the permission result and the document-picker result back to their
   * matching callbacks.
   */
  private static final int CAMERA_PERMISSION = 41;
  private static final int PHOTO = 42;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so frame decodes and photo reads run one at a time off the main thread; once
   * it is shut down in onDestroy, frame callbacks stop queuing work.
   */
  private final ExecutorService decoder = Executors.newSingleThreadExecutor();
  /**
   * Parsed id of the scanning user; a scan that decodes to this same id is rejected.
   */
  private String owner;
  private Camera camera;
  /**
   * asked records that the permission dialog was shown once; permissionPrompt blocks a second
   * request while the dialog is open; done is set only when a friend code is accepted and then
   * stops every later start and frame.
   */
  private boolean active, choosing, reading, done, surfaceReady, asked, permissionPrompt;
  /**
   * epoch grows on every release(), so a frame loop started with cycle 3 ends as soon as a release
   * moves epoch to 4.
   */
  private int previewAngle, epoch;
  /**
   * Preview size the camera actually applied, in sensor orientation, used both to scale the view
   * and to wrap NV21 frames.
   */
  private int width, height;
  private TextView hint;
  private Button album, retry;
  private SurfaceView preview;
  private FrameLayout previewBox;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // A missing or unparseable owner ends the activity at once, and onResume checks owner so it
    // then does nothing.
    owner = FriendQrCode.parse(getIntent().getStringExtra(FriendQr.OWNER));
    if (owner == null) { finish(); return; }
    // Restoring these flags after recreation makes onResume show the fallback instead of prompting
    // again, and keeps the camera off while the picker is still open.
    asked = state != null && state.getBoolean("asked");
    choosing = state != null && state.getBoolean("choosing");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(33, 29, 25));
    setContentView(root);
    // Pads the root by the system window insets, so the header and the buttons stay clear of the
    // system bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    root.requestApplyInsets();
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(4), dp(12), dp(4));
    root.addView(header);
    header.addView(text("扫码加好友", 22), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    header.addView(button("取消", this::finish));

    previewBox = new FrameLayout(this);
    previewBox.setBackgroundColor(Color.BLACK);
    // Zero height with weight 1 gives the preview box all the space between the header and the
    // bottom controls.
    root.addView(previewBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    preview.setImportantForAccessibility(SurfaceView.IMPORTANT_FOR_ACCESSIBILITY_NO);
    previewBox.addView(preview, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    // Every layout change of the box rescales the surface so it keeps the camera's aspect ratio.
    previewBox.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitPreview());

    LinearLayout bottom = new LinearLayout(this);
    bottom.setOrientation(LinearLayout.VERTICAL);
    bottom.setPadding(dp(16), dp(10), dp(16), dp(8));
    root.addView(bottom);
    hint = text("将朋友的好友码放在镜头中央", 16);
    hint.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
    bottom.addView(hint);
    LinearLayout actions = new LinearLayout(this);
    bottom.addView(actions);
    retry = button("使用相机", this::requestCamera);
    actions.addView(retry, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // Stays hidden until camera access fails or is refused.
    retry.setVisibility(View.GONE);
    album = button("从相册识别", this::pick);
    actions.addView(album, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  }

  @Override public void onSaveInstanceState(Bundle out) {
    out.putBoolean("asked", asked);
    out.putBoolean("choosing", choosing);
    super.onSaveInstanceState(out);
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.WHITE);
    return view;
  }

  private Button button(String label, Runnable action) {
    Button view = new Button(this);
    view.setText(label);
    view.setAllCaps(false);
    view.setMinHeight(dp(48));
    view.setOnClickListener(clicked -> action.run());
    return view;
  }

  private void report(String value) {
    // Only changed text is set, so the polite live region is not updated with a repeated message.
    if (!value.contentEquals(hint.getText())) hint.setText(value);
  }

  private boolean allowed() {
    return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  private void requestCamera() {
    if (allowed()) { start(); return; }
    if (permissionPrompt) return;
    // After one request, if the system no longer offers a rationale, the button opens the app's
    // system settings page instead of asking again; if no activity handles that intent, the hint
    // points to settings or the album.
    if (asked && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
      try {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getPackageName(), null)));
      } catch (ActivityNotFoundException ignored) {
        report("请到系统设置开启相机，或从相册选图");
      }
      return;
    }
    asked = true;
    permissionPrompt = true;
    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Results for other request codes are ignored; clearing permissionPrompt lets the retry button
    // ask again.
    if (requestCode != CAMERA_PERMISSION) return;
    permissionPrompt = false;
    if (allowed()) start();
    else noCamera();
  }

  private void noCamera() {
    retry.setVisibility(View.VISIBLE);
    // The label shows whether a tap will open settings, using the same test as requestCamera.
    retry.setText(asked && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ? "相机设置" : "使用相机");
    report("未开启相机。你也可以从相册选一张好友码。");
  }

  @Override public void onResume() {
    super.onResume();
    active = true;
    if (owner == null) return;
    if (allowed()) start();
    else if (asked || choosing) noCamera();
    else requestCamera();
  }

  @Override public void onPause() {
    // active is cleared before release, so pending frame results and start calls cannot reopen the
    // camera while the activity is paused.
    active = false;
    release();
    super.onPause();
  }

  @Override public void onDestroy() {
    release();
    // shutdownNow interrupts a running photo read, which readPhoto checks in its copy loop;
    // clearing the handler drops posted results and delayed next() retries.
    decoder.shutdownNow();
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
    // Repeated calls are harmless because start returns while a camera is open.
    start();
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int widthPx, int heightPx) {
    start();
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    // The camera is released before the surface it draws to goes away.
    release();
  }

  private void release() {
    // epoch is bumped even when no camera is open, so frame callbacks and queued retries from the
    // last session are still invalidated.
    epoch++;
    Camera released = camera;
    camera = null;
    if (released == null) return;
    try {
      released.setOneShotPreviewCallback(null);
      released.stopPreview();
    } catch (RuntimeException ignored) {}
    // Each step is caught on its own, so a failing stopPreview still lets release run.
    try {
      released.release();
    } catch (RuntimeException ignored) {}
  }

  /**
   * Turns the display rotation constant into degrees for the orientation math in start.
   */
  private int rotationDegrees() {
    Display display = getWindowManager().getDefaultDisplay();
    switch (display.getRotation()) {
      case Surface.ROTATION_90: return 90;
      case Surface.ROTATION_180: return 180;
      case Surface.ROTATION_270: return 270;
      default: return 0;
    }
  }

  private void start() {
    // Every guard must pass; the camera != null check makes the repeated calls from surface and
    // resume callbacks do nothing.
    if (!active || done || choosing || reading || !surfaceReady || !allowed()
        || camera != null || isFinishing()) return;
    try {
      int index = -1;
      int count = Camera.getNumberOfCameras();
      Camera.CameraInfo info = new Camera.CameraInfo();
      // Takes the first back-facing camera and falls back to camera 0 when none faces back; info
      // keeps the chosen camera's data for the angle math.
      for (int i = 0; i < count; i++) {
        Camera.getCameraInfo(i, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          index = i;
          break;
        }
      }
      if (index < 0 && count > 0) {
        index = 0;
        Camera.getCameraInfo(0, info);
      }
      // With no camera at all, the thrown exception reaches the catch, which shows the retry
      // button.
      if (index < 0) throw new IOException("no camera");
      Camera opened = Camera.open(index);
      camera = opened;
      Camera.Parameters parameters = opened.getParameters();
      List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
      Camera.Size best = null;
      // Takes the largest supported size whose longer side is at most 1280: 1280x720 beats
      // 640x480, and 1920x1080 is skipped. If none fits, the camera's default stays.
      if (sizes != null) for (Camera.Size candidate : sizes) {
        int pixels = candidate.width * candidate.height;
        if (Math.max(candidate.width, candidate.height) <= 1280 && (best == null || pixels > best.width * best.height)) {
          best = candidate;
        }
      }
      if (best != null) parameters.setPreviewSize(best.width, best.height);
      List<String> focus = parameters.getSupportedFocusModes();
      // Continuous picture focus is preferred, then continuous video; otherwise the default focus
      // mode is kept.
      if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      } else if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      }
      // NV21 starts with a full-resolution luminance plane of width*height bytes, which is the
      // part PlanarYUVLuminanceSource reads.
      parameters.setPreviewFormat(ImageFormat.NV21);
      opened.setParameters(parameters);
      // Reads back the size the camera actually applied.
      Camera.Size size = opened.getParameters().getPreviewSize();
      width = size.width;
      height = size.height;
      int deviceTurn = rotationDegrees();
      // A back camera with orientation 90 on a display turned 90 gives (90-90+360)%360 = 0; a
      // front camera with orientation 270 at rotation 0 gives (360-270)%360 = 90.
      previewAngle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
          ? (360 - (info.orientation + deviceTurn) % 360) % 360
          : (info.orientation - deviceTurn + 360) % 360;
      opened.setDisplayOrientation(previewAngle);
      // Sizes the surface before the preview starts, because the layout listener fires only when
      // the box changes.
      fitPreview();
      opened.setPreviewDisplay(preview.getHolder());
      opened.startPreview();
      retry.setVisibility(View.GONE);
      report("将朋友的好友码放在镜头中央");
      next(epoch);
    } catch (Exception ignored) {
      release();
      retry.setVisibility(View.VISIBLE);
      retry.setText("重试相机");
      report("相机暂不可用，可重试或从相册选图");
    }
  }

  private void fitPreview() {
    Camera current = camera;
    if (current == null || width <= 0 || height <= 0) return;
    int boxWidth = previewBox.getWidth();
    int boxHeight = previewBox.getHeight();
    if (boxWidth <= 0 || boxHeight <= 0) return;
    // At 90 or 270 degrees the frame's width and height swap on screen.
    int contentWidth = previewAngle % 180 == 0 ? width : height;
    int contentHeight = previewAngle % 180 == 0 ? height : width;
    // Fit-inside scaling: a 1280x720 frame at 90 degrees is 720x1280; in a 1080x1500 box the scale
    // is min(1.5, 1.171875), which gives an 844x1500 surface, centered.
    float scale = Math.min(boxWidth / (float) contentWidth, boxHeight / (float) contentHeight);
    int nextWidth = Math.max(1, Math.round(contentWidth * scale));
    int nextHeight = Math.max(1, Math.round(contentHeight * scale));
    ViewGroup.LayoutParams params = preview.getLayoutParams();
    // Layout params are replaced only when the size changes, which avoids needless relayouts.
    if (params.width != nextWidth || params.height != nextHeight) {
      preview.setLayoutParams(new FrameLayout.LayoutParams(nextWidth, nextHeight, Gravity.CENTER));
    }
  }

  /**
   * Each call asks for exactly one frame; the loop goes on only when a miss posts next again with
   * the same cycle.
   */
  private void next(int cycle) {
    Camera current = camera;
    if (cycle != epoch || current == null || done) return;
    try {
      current.setOneShotPreviewCallback((data, cameraUsed) -> {
        // The frame is dropped if the session changed, the camera was swapped, a code was
        // accepted, or the executor is shut down.
        if (cycle != epoch || cameraUsed != camera || done || decoder.isShutdown()) return;
        // Width and height are copied now, because a later start may change them before the
        // background task runs.
        final int frameWidth = width;
        final int frameHeight = height;
        decoder.execute(() -> {
          String answer = null;
          // A buffer shorter than width*height cannot hold the luminance plane; reader exceptions
          // count as no code found.
          if (data != null && data.length >= (long) frameWidth * frameHeight) {
            try {
              answer = FriendQrCode.read(new PlanarYUVLuminanceSource(data,
                  frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false));
            } catch (RuntimeException ignored) {}
          }
          String found = answer;
          main.post(() -> {
            // On the main thread the result is discarded if a newer session started or the
            // activity is paused or ending.
            if (cycle != epoch || !active || isDestroyed() || isFinishing()) return;
            // A miss or a rejected code retries after 150 ms, so the hint from accept stays
            // visible while scanning goes on.
            if (found == null || !accept(found)) main.postDelayed(() -> next(cycle), 150);
          });
        });
      });
    } catch (RuntimeException error) {
      release();
      retry.setVisibility(View.VISIBLE);
      retry.setText("重试相机");
      report("相机已中断，可重试或从相册选图");
    }
  }

  /**
   * Returns true only after finishing with a result; on false, the hint says why the code was
   * refused.
   */
  private boolean accept(String value) {
    String friend = FriendQrCode.parse(value);
    if (friend == null) {
      report("这不是猫屿狗好友码，请重新选择或扫描");
      return false;
    }
    if (friend.equals(owner)) {
      report("这是你自己的好友码，请扫描朋友的码");
      return false;
    }
    // done is set before release and finish, so no pending frame or start can reopen the camera.
    done = true;
    release();
    setResult(Activity.RESULT_OK, new Intent().putExtra(FriendQr.PUBLIC_ID, friend)
        .putExtra(FriendQr.OWNER, owner));
    finish();
    return true;
  }

  private void pick() {
    if (done || reading || choosing) return;
    Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    // choosing is set before release, so start stays blocked while the picker is shown, including
    // after recreation.
    choosing = true;
    release();
    try {
      startActivityForResult(open, PHOTO);
    } catch (ActivityNotFoundException ignored) {
      choosing = false;
      start();
      report("没有可用的图片选择器，请使用相机扫码");
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != PHOTO) return;
    choosing = false;
    // A cancelled or empty pick just resumes the camera.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) {
      start();
      return;
    }
    Uri image = data.getData();
    // Only content URIs are read; any other scheme resumes the camera with an error hint.
    if (!"content".equals(image.getScheme())) {
      start();
      report("无法读取图片，请重新选择");
      return;
    }
    // reading blocks start and pick while the photo is decoded, and the album button is disabled
    // to match.
    reading = true;
    release();
    album.setEnabled(false);
    report("正在识别图片…");
    decoder.execute(() -> {
      String recognized;
      boolean loaded = true;
      try {
        recognized = readPhoto(image);
      } catch (Exception error) {
        recognized = null;
        loaded = false;
      }
      String answer = recognized;
      boolean ready = loaded;
      main.post(() -> {
        if (isDestroyed() || isFinishing()) return;
        reading = false;
        album.setEnabled(true);
        // A valid friend code from someone else is accepted without restarting the camera.
        if (answer != null && FriendQrCode.parse(answer) != null
            && !owner.equals(FriendQrCode.parse(answer))) {
          accept(answer);
        } else {
          // Otherwise the camera restarts first; decoded text that is no friend code, or is the
          // user's own, then goes to accept only for its hint.
          start();
          if (answer != null) {
            accept(answer);
          } else {
            report(ready ? "图片里没有找到二维码，请选一张清晰的好友码"
                : "无法读取这张图片，请换一张");
          }
        }
      });
    });
  }

  private String readPhoto(Uri image) throws IOException {
    byte[] bytes;
    try (InputStream input = getContentResolver().openInputStream(image);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      if (input == null) throw new IOException();
      byte[] buffer = new byte[8 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Copying stops on interruption or when the total would pass 12 MiB; with 12 MiB minus 4
        // KiB already copied, an 8 KiB read is refused.
        if (Thread.currentThread().isInterrupted()
            || read > 12 * 1024 * 1024 - output.size()) throw new IOException();
        output.write(buffer, 0, read);
      }
      bytes = output.toByteArray();
    }
    // A bounds-only decode reads the dimensions without allocating pixels; unreadable data or a
    // side over 65535 is refused.
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
    if (bounds.outWidth > 65535 || bounds.outHeight > 65535) throw new IOException();
    int scale = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / scale > 1750) scale *= 2;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = scale;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (bitmap == null) throw new IOException();
    try {
      int bitmapWidth = bitmap.getWidth();
      int bitmapHeight = bitmap.getHeight();
      // Refuses bitmaps over 3.2 million pixels before allocating an int array of that length.
      if ((long) bitmapWidth * bitmapHeight > 3_200_000L) throw new IOException();
      int[] pixels = new int[bitmapWidth * bitmapHeight];
      bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
      return FriendQrCode.read(new RGBLuminanceSource(bitmapWidth, bitmapHeight, pixels));
    } finally {
      // The bitmap is recycled whether decoding succeeds or throws.
      bitmap.recycle();
    }
  }
}
